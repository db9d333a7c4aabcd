/*
 * Holds two shared date formats, date with minutes and time with seconds.
 */
package at.letto.tools;

import java.text.SimpleDateFormat;

public class Datum {
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    public static SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");
}
