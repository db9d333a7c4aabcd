/*
 * Success is decided only by whether a message is set. error leaves object null, and getMsg
 * returns an empty string when isOk is true.
 */
package at.letto.dto;

/** Ergebnis eines Service-Aufrufes: das Objekt oder eine Fehlermeldung */
public class ObjAndMsg<T> {
    public T object;
    public MeldungDto msg;

    public ObjAndMsg(T object) {
        this.object = object;
    }

    public static <T> ObjAndMsg<T> error(String meldung) {
        ObjAndMsg<T> ret = new ObjAndMsg<>(null);
        ret.msg = new MeldungDto(meldung);
        return ret;
    }

    public boolean isOk() {
        return msg == null;
    }

    public String getMsg() {
        return msg == null ? "" : msg.getMeldung();
    }
}
