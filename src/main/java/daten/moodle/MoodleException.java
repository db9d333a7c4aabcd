/*
 * Checked exception that carries an info string along with the message. The info is set once and
 * read back through getInfo.
 */
package daten.moodle;

public class MoodleException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String info;

    public MoodleException(String message, String info) {
        super(message);
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
