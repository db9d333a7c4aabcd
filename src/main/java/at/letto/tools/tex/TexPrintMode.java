package at.letto.tools.tex;

import lombok.Getter;
import lombok.Setter;

/** Druckart, newPage: neue Seite je Testversuch, line: Linie zwischen den Fragen */
@Getter @Setter
public class TexPrintMode {
    private Tex.PRINTMODE printmode;
    private boolean newPage;
    private boolean line;

    public TexPrintMode(Tex.PRINTMODE printmode, int[] arg2, boolean arg3, boolean newPage, boolean line) {
        this.printmode = printmode;
        this.newPage = newPage;
        this.line = line;
    }
}
