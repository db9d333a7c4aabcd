/*
 * Adds messages to the current JSF context at error, warn or info severity. handleObjAndMsg
 * reports a failed ObjAndMsg as an error and returns the object it carries.
 */
package letto.components;

import at.letto.dto.ObjAndMsg;

import javax.faces.application.FacesMessage;
import javax.faces.context.FacesContext;

/** Meldungen an die JSF-Oberfläche */
public class Msg {

    private static void add(FacesMessage.Severity severity, String summary, String detail) {
        // A null client id makes the message global, not tied to any component.
        FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(severity, summary, detail));
    }

    public static void err(String summary, String detail) { add(FacesMessage.SEVERITY_ERROR, summary, detail); }

    public static void warn(String summary, String detail) { add(FacesMessage.SEVERITY_WARN, summary, detail); }

    public static void info(String summary, String detail) { add(FacesMessage.SEVERITY_INFO, summary, detail); }

    /** zeigt die Meldung eines Fehlers und liefert das Objekt */
    public static <T> T handleObjAndMsg(ObjAndMsg<T> ret) {
        // A null result yields null without any message.
        if (ret == null) return null;
        // The message text becomes the summary, with an empty detail.
        if (!ret.isOk()) err(ret.getMsg(), "");
        // The object is returned even when isOk is false.
        return ret.object;
    }
}
