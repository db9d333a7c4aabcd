/*
 * Session bean that decides whether the client is a mobile device by looking for "Mobi" in the
 * User-Agent header, and lets that result be overridden through setMobile.
 */
package letto.login;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import java.io.Serializable;

/** erkennt mobile Geräte am User-Agent */
@Named
@SessionScoped
public class UserAgentProcessor implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean mobile;

    /** true: Zuordnungsfragen per Klick statt per Drag and Drop */
    public boolean isMatchMobile() {
        // Null means not yet checked: the header is read on the first call only, and later calls
        // return the cached answer.
        if (mobile == null) {
            String agent = FacesContext.getCurrentInstance().getExternalContext().getRequestHeaderMap().get("User-Agent");
            mobile = agent != null && agent.contains("Mobi");
        }
        return mobile;
    }

    public void setMobile(boolean mobile) {
        this.mobile = mobile;
    }
}
