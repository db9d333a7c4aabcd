/*
 * Holds the settings for one TeX print job. The constructor keeps only the name, and getZipziel
 * builds the path of the zip file from that name and zielDateiname.
 */
package at.letto.tools.tex;

import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import daten.database.TestVersuch;
import daten.database.User;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TexPrintContext {
    private boolean zip;
    private String zielDateiname;
    private String name;

    public TexPrintContext(TestVersuch versuch, String name, TexPrintMode mode, LettoConfigDto conf, User user) {
        this.name = name;
    }

    /** Zip-Datei im Druckordner des Benutzers */
    public String getZipziel() {
        // Tex.ordner(name) gives the folder. The file name goes through Cmd.renameFile and gets
        // ".zip" appended. zielDateiname comes only from its Lombok setter, not from the
        // constructor.
        return Tex.ordner(name) + Cmd.renameFile(zielDateiname) + ".zip";
    }
}
