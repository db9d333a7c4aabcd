/*
 * Integration tests for printing test attempts and exporting results. A student handler fills in
 * and submits an attempt. A teacher-licensed handler then sets up a PdfTestVersuch and prints it
 * as PDF, TeX or ZIP, and each test reads the output back from the shared download buffer. Each
 * test gets its own temporary TeX directory, set before it runs and cleared after. The tests also
 * cover a failing LaTeX run, CSV export and statistics charts.
 */
package letto.dialoge;

import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.tests.dto.TestDetailDto;
import daten.database.TestVersuch;
import letto.TestBasis;
import letto.login.Login;
import makeLettoWeb.dialoge.ConfigBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class DruckTest extends TestBasis {

    @TempDir
    Path tmp;
    /**
     * Holds the teacher handler created by pdfTest or by a test itself, so later calls to
     * showResults or printTest go to the same session.
     */
    TestRunningHandler h;

    @BeforeEach
    void pfad() {
        // Generated TeX files end up below this directory; the printTest check reads
        // lehrer/Schularbeit.tex from it.
        System.setProperty("pathTex", tmp + "/");
    }

    @AfterEach
    void pfadWeg() {
        System.clearProperty("pathTex");
        // Only the failing-LaTeX test sets pdflatex, and clearing it here keeps its stub script
        // away from the other tests.
        System.clearProperty("pdflatex");
    }

    /** anna schreibt "Wien" in jede Eingabe und gibt ab */
    private int schreiben(int idTest) {
        TestRunningHandler s = handler("anna");
        s.loadTest(idTest);
        s.setPasswortTest("geheim");
        s.startTest();
        // Only the details of the first section get answers.
        for (TestDetailDto td : s.getTestVersuch().getBereiche().get(0).getTestDetails()) {
            s.selQuestion(td);
            s.getInputQuestion().getSubQuestions().forEach(sq -> sq.setAnswerTextSubQuest("Wien"));
        }
        s.storeAnswer();
        // The id is read before closeTestVersuch so the caller can print this attempt afterwards.
        int id = s.getTestVersuch().getId();
        s.closeTestVersuch();
        return id;
    }

    private PdfTestVersuch pdfTest(int idVersuch, int idUser, boolean alle) {
        h = handlerMitLizenz("lehrer");
        PdfTestVersuch p = new PdfTestVersuch();
        p.setConfig(new ConfigBean());
        p.setEm(em);
        p.setLogin((Login) beans.get("login"));
        // The tests call this with an existing attempt id, with id 0 and a user id (which creates
        // that user's attempt), or with 0, 0 and all users.
        p.printInfos(1, idVersuch, idUser, alle);
        return p;
    }

    private String drucke(PdfTestVersuch p, int typ, int art) {
        p.setAusgTyp(typ);
        p.setAusgArt(art);
        p.print();
        // In the tests, type 0 gives a PDF, type 1 gives TeX (a ZIP when printing all users), and
        // type 2 gives a ZIP of PDFs.
        return inhalt();
    }

    private String inhalt() {
        String s = download.toString(StandardCharsets.UTF_8);
        // Resetting the buffer leaves it empty for the next print.
        download.reset();
        return s;
    }

    @Test
    void einVersuchAlsPdfInJederArtAlsTexUndAlsZip() throws Exception {
        PdfTestVersuch p = pdfTest(schreiben(1), 3, false);
        for (int art = 0; art <= 4; art++) assertTrue(drucke(p, 0, art).startsWith("%PDF"));
        p.setLine(true);
        String tex = drucke(p, 1, 3);
        assertTrue(tex.contains("\\section*{Schularbeit}\nName: Berger Anna"));
        assertTrue(tex.contains("Antwort: Wien") && tex.contains("Lösung: ") && tex.contains("\\hrule"));
        // Art 0 prints no answers, while art 3 with lines adds answers, solutions and rules.
        assertFalse(drucke(p, 1, 0).contains("Antwort:"));
        assertTrue(drucke(p, 2, 0).matches("(?s)PK.*Schularbeit-Berger-Anna\\.pdf.*"));
    }

    @Test
    void alleVersucheDerKlasseAlsPdfZipUndTexZip() throws Exception {
        schreiben(1);
        PdfTestVersuch p = pdfTest(0, 0, true);
        p.setNewPage(true);
        assertTrue(drucke(p, 0, 0).startsWith("%PDF"));
        // Besides Anna's submitted attempt there is one more, and the archives below also hold
        // Ben's file.
        assertEquals(2, em.createQuery("select v from TestVersuch v", TestVersuch.class).getResultList().size());
        assertTrue(drucke(p, 1, 0).matches("(?s)PK.*Schularbeit-Berger-Anna\\.tex.*Schularbeit-Auer-Ben\\.tex.*"));
        // With art 2 the entries come in the opposite order to the TeX archive above.
        assertTrue(drucke(p, 2, 2).matches("(?s)PK.*Schularbeit-Auer-Ben\\.pdf.*Schularbeit-Berger-Anna\\.pdf.*"));
    }

    @Test
    void printInfosLegtDenVersuchAnUndPrintTestDrucktDieFragen() throws Exception {
        PdfTestVersuch p = pdfTest(0, 4, false);
        assertEquals("ben", em.find(TestVersuch.class, p.getIdTestVersuch()).getUser().getName());
        h.showResults(1, false);
        h.printTest();
        assertTrue(inhalt().startsWith("%PDF"));
        String tex = Files.readString(tmp.resolve("lehrer/Schularbeit.tex"));
        assertTrue(tex.contains("Schularbeit - Gruppe B") && tex.contains("$\\bigcirc$ 7") && tex.contains("$\\Omega$"));
    }

    @Test
    void misslungenesLatexGibtDenFehlerAlsDownload() throws Exception {
        // The stub writes a LaTeX error into the .log file that matches its third argument and
        // exits with 1, so the print returns that log text.
        Path skript = Files.writeString(tmp.resolve("latex.sh"), "#!/bin/sh\necho '! Undefined control sequence.' > \"${3%.tex}.log\"\nexit 1\n");
        skript.toFile().setExecutable(true);
        System.setProperty("pdflatex", skript.toString());
        PdfTestVersuch p = pdfTest(schreiben(1), 3, false);
        assertEquals("Fehler beim Drucken\n\n! Undefined control sequence.", drucke(p, 0, 0));
        p.setAllUsers(true);
        // With all users, the same failing command gives a load error instead.
        assertEquals("Fehler beim Laden der Datei null", drucke(p, 0, 0));
    }

    @Test
    void exportResultsMitBestemOderLetztemVersuch() {
        schreiben(2);
        TestRunningHandler a = handler("anna");
        a.loadTest(2);
        a.setPasswortTest("geheim");
        a.startTest();
        a.closeTestVersuch();
        h = handlerMitLizenz("lehrer");
        h.showResults(2, false);
        h.exportResults();
        assertEquals("Name;Punkte;Prozent;Note;Ohmsches Gesetz;Hauptstadt;Primzahl;Hauptstädte;Aufsatz;Sonnensystem\n"
                + "Auer Ben;0;;\nBerger Anna;2;15,38;-;0;1;0;1;0;0\n", inhalt());
        h.setExportMode("last");
        h.setOnlyStarted(true);
        h.exportResults();
        // In last mode with onlyStarted, only Anna is left, scored by her empty second attempt.
        assertTrue(inhalt().endsWith("Sonnensystem\nBerger Anna;0;0;-;0;0;0;0;0;0\n"));
    }

    @Test
    void statistikBalkenUndFragenauswertung() {
        schreiben(1);
        h = handlerMitLizenz("lehrer");
        h.showResults(1, false);
        h.showStatistik();
        Map<Object, Number> prozent = h.getProzentAuswertung().getSeries().get(0).getData();
        // One attempt spread over the percentage buckets adds up to 1.
        assertEquals(1, prozent.values().stream().mapToInt(Number::intValue).sum());
        assertEquals(1, h.getNotenAuswertung().getSeries().get(0).getData().get("Nicht genügend"));
        h.showFragenStatistik();
        assertEquals("testsDto/fragenAuswertung", ((letto.moodle) beans.get("moodle")).getViewName());
        List<InputQuestion> erg = h.getErg();
        assertEquals("Aufsatz", erg.get(3).getAngabe().getName());
        // The essay answer is counted as NotScored, while the question at index 7 has no counts at
        // all.
        assertEquals(Map.of("NotScored", 1), erg.get(3).getErgebnis().getAnzahl());
        assertEquals(Map.of(), erg.get(7).getErgebnis().getAnzahl());
    }
}
