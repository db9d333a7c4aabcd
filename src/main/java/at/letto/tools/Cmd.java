/*
 * Static string helpers for blank checks and for turning names into safe file names and
 * extensions.
 */
package at.letto.tools;

public class Cmd {
    public static boolean isEmpty(String s) {
        // Null and whitespace-only strings both count as empty.
        return s == null || s.trim().isEmpty();
    }

    /** Dateiname nur aus Buchstaben, Ziffern, Punkt, Minus und Unterstrich */
    public static String renameFile(String name) {
        // Umlauts are spelled out first so they survive, e.g. "Prüfung 1.tex" becomes
        // "Pruefung_1.tex".
        return removeUmlaute(name).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Dateiendung in Kleinbuchstaben */
    public static String getFileTyp(String filename) {
        int pos = filename.lastIndexOf('.');
        // Takes the text after the last dot, lowercased: "Bild.PNG" gives "png", a name without a
        // dot gives "".
        return pos < 0 ? "" : filename.substring(pos + 1).toLowerCase();
    }

    public static String removeUmlaute(String s) {
        return s.replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss")
                .replace("Ä", "Ae").replace("Ö", "Oe").replace("Ü", "Ue");
    }
}
