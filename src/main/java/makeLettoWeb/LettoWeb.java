/*
 * Session bean holding preview and editor settings; edit stores the question id in the session
 * before redirecting, so the editor page can read it from this bean.
 */
package makeLettoWeb;

import letto.login.Login;
import lombok.Getter;
import lombok.Setter;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import java.io.Serializable;

@Named("moodleweb")
@SessionScoped
@Getter @Setter
public class LettoWeb implements Serializable {

    private static final long serialVersionUID = 1L;

    //Feedback in der Vorschau anzeigen
    private boolean feedback = true;
    private int dsNr;
    private boolean editMode;
    private int idTestFrage;

    /** öffnet den Editor auf der Testfrage */
    public void edit(int idTestFrage) {
        this.idTestFrage = idTestFrage;
        Login.redirect("makeLetto/edit.jsf");
    }
}
