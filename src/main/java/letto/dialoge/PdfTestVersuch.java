/*
 * Prints test attempts as PDF, TeX or ZIP downloads from a view-scoped web bean. printInfos
 * records the test, attempt, user and all-users flag, creating an attempt through the test-running
 * handler when only a user is known. print then reads those fields together with ausgTyp, ausgArt,
 * newPage and line to pick a print mode and an output path. With allUsers it gathers the attempts
 * of the test's class and writes one combined PDF, a ZIP of TeX entries or a ZIP of per-attempt
 * PDFs; otherwise it loads the single attempt by idTestVersuch. printVersuch and printVersuchById
 * print one given attempt as a student-answer PDF.
 */
package letto.dialoge;

import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.ZipFileWriter;
import at.letto.tools.tex.Tex;
import at.letto.tools.tex.TexPrintContext;
import at.letto.tools.tex.TexPrintMode;

import daten.database.Klasse;
import daten.database.Test;
import daten.database.TestVersuch;
import daten.moodle.MoodleException;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.faces.view.ViewScoped;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.moodle;

import lombok.Getter;
import lombok.Setter;

import makeLettoWeb.dialoge.ConfigBean;

/**
 * Registered under the EL name pdfTest and view-scoped, so the values that printInfos and the
 * setters store survive between requests of the same view, which print depends on.
 */
@Named("pdfTest")
@ViewScoped
public class PdfTestVersuch implements Serializable {
    /**
     * Source of the maximaPath and moodle.mac entries that every print method casts to String for
     * its LettoConfigDto.
     */
    @Setter
    @Getter
    @Inject private ConfigBean config;
    /**
     * Used only for the query that lists the class's attempts when print does not create missing
     * attempts first.
     */
    @Getter @Setter @PersistenceContext private EntityManager em;
    @Setter
    @Getter @Resource private UserTransaction utx;
    /**
     * Test whose class attempts are printed in all-users mode; set by printInfos or its setter.
     */
    @Getter @Setter private int idTest;
    /**
     * Attempt printed in single mode; printInfos may replace it with a newly created attempt id.
     */
    @Getter @Setter private int idTestVersuch;
    @Getter @Setter private int idUser;
    /**
     * Supplies the licence, the user name used in file names, and the user object passed to every
     * print context.
     */
    @Getter @Setter @Inject private Login login;
    private static final long serialVersionUID = -1L;

    /**
     * Output type codes compared against ausgTyp in print: 0 gives a PDF, 1 TeX, 2 a ZIP of PDFs;
     * the default is PDF.
     */
    private static final int ausgPdf=0;
    private static final int ausgTex=1;
    private static final int ausgZip=2;
    @Getter @Setter private int ausgTyp = ausgPdf;
    /**
     * Ausgart: 0=Aufgabenstellung, 1=Ergebnismodus, 2=Schülerantwort, 3=Schülerantwort mit Ergebnis, 4=Einsichtnahme
     */
    @Getter @Setter private int ausgArt = 0;
    /**
     * Both flags are handed unchanged into every TexPrintMode that this bean builds.
     */
    @Getter @Setter private boolean newPage = false;
    @Getter @Setter private boolean line = false;
    /**
     * Switches print between the whole class of the test and the single attempt idTestVersuch.
     */
    @Getter @Setter private boolean allUsers = false;

    @PostConstruct
    public void init() {
    }

    /**
     * Stores the print target and, when no attempt exists yet but a user is given, creates one so
     * that a later print call has an attempt id to load.
     */
    public void printInfos( int idTest, int idTestVersuch, int idUser, boolean allUsers) {
        this.idTest = idTest;
        this.idTestVersuch = idTestVersuch;
        this.idUser = idUser;
        this.allUsers = allUsers;
        if (idTestVersuch == 0 && idUser>0) {
            // idTestVersuch erzeugen
            TestRunningHandler trApi = moodle.findBean("trApi");
            // If the handler bean is missing, an error message is shown, and the ids already
            // assigned above stay in place with idTestVersuch still 0.
            if (trApi == null) {
                Msg.err("Testhandler konnte nicht geladen werden", "");
                return;
            } else {
                // The new attempt id overwrites the 0 that was stored just before.
                this.idTestVersuch = trApi.createTestVersuch(idUser, idTest);
            }
        }
    }

    /**
     * Maps ausgArt to a print mode and then builds the download according to allUsers and ausgTyp.
     */
    public void print() {
        // ausgArt 0, and any value outside 1 to 4, keeps the question-only mode.
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTFRAGE;
        LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
        if (ausgArt==1) { printmode = Tex.PRINTMODE.PRINTERGEBNIS; }
        if (ausgArt==2) { printmode = Tex.PRINTMODE.PRINTANTWORT; }
        if (ausgArt==3) { printmode = Tex.PRINTMODE.PRINTANTWORTERGEBNIS; }
        if (ausgArt==4) { printmode = Tex.PRINTMODE.PRINTEINSICHTNAHME; }
        if (allUsers) {
            // Alle Testversuch eines Tests einer Klasse drucken
            Test t = ConfigApplication.repos.testsRepository.findTestById(idTest).orElse(null);
            // An unknown test id ends the call silently, with no download.
            if (t==null) return;
            List<TestVersuch> versuche = new ArrayList<>();
            // The class is taken from the test's activity through its teacher-class link; the
            // later query uses it to filter attempts.
            Klasse k = t.getActivity().getLehrerKlasse().getKlasse();
            TexAlleTestversuche texAlleTestversuche = new TexAlleTestversuche();
            TestRunningHandler trApi = moodle.findBean("trApi");
            // Attempts are created for every student only in question mode, when the handler
            // exists and is not restricted to started attempts; a missing handler falls through to
            // the query branch.
            if (printmode == Tex.PRINTMODE.PRINTFRAGE && trApi != null && !trApi.isOnlyStarted()) {
                // Fragenansicht -> auch die nicht gestarteten Anzeigen
                // -> Notwendige Testversuche aller Schüler anlegen
                // Liste aller Versuche des Tests
                HashSet<Integer> testIDs = new HashSet<>();
                testIDs.add(idTest);
                // Inserting the required student attempts first makes the following reload include
                // them in the printout.
                ConfigApplication.services.testsServiceDatabase.insertNotwendigeSchuelerVersuche(testIDs);
                versuche = ConfigApplication.repos.testsRepository.findTestVersucheEntities(idTest);
                texAlleTestversuche.setTestversuche(versuche);
            } else {
                // Liste der gestarteten Versuche holen
                List<TestVersuch> vers = em.createQuery("select v from TestVersuch v join v.user u "+
                        "join u.schuelerKlasses sk "+
                        "join sk.klasse k "+
                        "join v.test t "+
                        "where t = :test and k = :klasse "+
                        "order by u.nachname, u.vorname, v.startdatum", TestVersuch.class)
                        .setParameter("klasse", k)
                        .setParameter("test", t)
                        .getResultList();
                texAlleTestversuche.setTestversuche(vers);
            }
            {
                // TeX output collects every attempt as a TeX entry inside one ZIP file.
                if (ausgTyp == ausgTex) {
                    // alle Versuche in Tex-Dateien -> zippen und senden
                    if (texAlleTestversuche.getTestversuche().size() > 0) {
                        try {
                            // The last attempt serves only to derive the ZIP target name through a
                            // TexPrintContext set to ZIP mode.
                            TestVersuch tv = texAlleTestversuche.getTestversuche().get(texAlleTestversuche.getTestversuche().size() - 1);
                            String filename = tv.getName();
                            TexPrintMode mode = new TexPrintMode(printmode, new int[0], false, newPage,line);
                            TexPrintContext context = new TexPrintContext(tv, login.getUser().getName(), mode, lettoConfigDto,login.getUser());
                            context.setZip(true);
                            context.setZielDateiname(filename);

                            filename = context.getZipziel();
                            ZipFileWriter zipFileWriter = new ZipFileWriter(filename);

                            // Suffix for the internal file names that reflects the print mode; the
                            // question mode adds none.
                            String bezeichner = "";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTERGEBNIS) bezeichner += "-korrekt";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTANTWORT) bezeichner += "-schuelerantwort";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTANTWORTERGEBNIS) bezeichner += "-schuelerantwort-korrekt";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTEINSICHTNAHME) bezeichner += "-einsichtnahme";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTFORMEL) bezeichner += "-loesung";
                            if (mode.getPrintmode()== Tex.PRINTMODE.PRINTINFO) bezeichner += "-info";

                            HashSet<String> files = new HashSet<>();
                            for (TestVersuch testVersuch : texAlleTestversuche.getTestversuche()) {
                                try {
                                    // Interner Filename
                                    String pfad = testVersuch.getName()+"-"+
                                            testVersuch.getUser().getNachname()+"-"+
                                            testVersuch.getUser().getVorname()+bezeichner;
                                    // Duplicate names get a counter between surname and first
                                    // name, for example "T-Muster-Anna-korrekt" then
                                    // "T-Muster-2-Anna-korrekt", then "T-Muster-3-Anna-korrekt".
                                    int n = 2;
                                    while (files.contains(pfad)) {
                                        pfad = testVersuch.getName()+"-"+
                                                testVersuch.getUser().getNachname()+"-"+
                                                n+"-"+
                                                testVersuch.getUser().getVorname()+bezeichner;
                                        n++;
                                    }
                                    files.add(pfad);

                                    // Each attempt gets its own TexPrintMode and is written into
                                    // the shared ZIP under the unique name just reserved.
                                    Tex.generateTexToZip(testVersuch, testVersuch.getName(),
                                            new TexPrintMode(printmode, new int[0], false, newPage, line),
                                            lettoConfigDto, login.getUser(), zipFileWriter, pfad);
                                } catch (Exception ex) {
                                    System.out.println("Exception beim Testdruck als Zip von " + testVersuch.getName() + " :");
                                    ex.printStackTrace();
                                }
                            }

                            // The ZIP is closed before it is offered for download, so the download
                            // covers every entry written.
                            zipFileWriter.close();
                            Tools.downloadZIP(filename);
                        } catch (Exception ex) {
                            // Errors from building the context or the ZIP are logged with the
                            // class name and reported to the browser as a download error.
                            System.out.println("Exception beim Testdruck als Zip von " + t.getActivity().getLehrerKlasse().getBezeichnung().toString() + " :");
                            ex.printStackTrace();
                            Tools.downloadError("Fehler beim Drucken\n\n" + ex.getMessage());
                        }
                    }
                }
                // Unlike the ZIP branches, the combined PDF is generated without first checking
                // for an empty attempt list.
                if (ausgTyp == ausgPdf) {  // Alle Versuche in eine gemeinsame Pdf-Datei schreiben und senden
                    String filename = Tex.generatePDF(texAlleTestversuche, login.getUser().getName(),
                            new TexPrintMode(printmode, new int[0], false, newPage,line),
                            lettoConfigDto, login.getUser());
                    Tools.downloadPDF(filename);
                }
                if (ausgTyp == ausgZip) {  // alle Versuche in Pdf-Dateien -> zippen und senden
                    if (texAlleTestversuche.getTestversuche().size() > 0) {
                        try {
                            // As in the TeX branch, the last attempt only supplies the ZIP target
                            // name.
                            TestVersuch tv = texAlleTestversuche.getTestversuche().get(texAlleTestversuche.getTestversuche().size() - 1);
                            String filename = tv.getName();
                            TexPrintMode mode = new TexPrintMode(printmode, new int[0], false, newPage,line);
                            TexPrintContext context = new TexPrintContext(tv, login.getUser().getName(), mode, lettoConfigDto,login.getUser());
                            context.setZip(true);
                            context.setZielDateiname(filename);

                            filename = context.getZipziel();
                            ZipFileWriter zipFileWriter = new ZipFileWriter(filename);

                            HashSet<String> files = new HashSet<>();
                            for (TestVersuch testVersuch : texAlleTestversuche.getTestversuche()) {
                                try {
                                    // Das PDF holen, dann den internen Namen mit erweiterung als zip-Eintrag ablegen
                                    String pdffilename = Tex.generatePDF(testVersuch, login.getUser().getName(), mode, lettoConfigDto, login.getUser());
                                    File f = new File(pdffilename);
                                    pdffilename = f.getName();
                                    if (files.contains(pdffilename)) {
                                        // existiert schon Name -> umbenennen
                                        String name = pdffilename;
                                        String extension = "";
                                        Matcher m;
                                        // The pattern splits at the last dot, so "Test.pdf"
                                        // becomes "Test" and ".pdf", and repeats become
                                        // "Test2.pdf", "Test3.pdf"; a name with no dot keeps it
                                        // whole with an empty extension.
                                        if ((m = Pattern.compile("^(.*)(\\.[^\\.]*)$").matcher(pdffilename)).find()) {
                                            name = m.group(1);
                                            extension = m.group(2);
                                        }
                                        int n = 2;
                                        while (files.contains(pdffilename = name+n+extension)) n++;
                                    }
                                    files.add(pdffilename);
                                    // The PDF file is stored in the ZIP under the possibly renamed
                                    // entry name, so no two entries share a name.
                                    zipFileWriter.addFile(f,pdffilename);
                                } catch (Exception ex) {
                                    System.out.println("Exception beim Testdruck als Zip von " + testVersuch.getName() + " :");
                                    ex.printStackTrace();
                                }
                            }

                            zipFileWriter.close();
                            Tools.downloadZIP(filename);
                        } catch (Exception ex) {
                            System.out.println("Exception beim Testdruck als Zip von " + t.getActivity().getLehrerKlasse().getBezeichnung().toString() + " :");
                            ex.printStackTrace();
                            Tools.downloadError("Fehler beim Drucken\n\n" + ex.getMessage());
                        }
                    }
                }
            }
        } else {
            // nur einen Versuch drucken
            try  {
                // Single mode loads the attempt by idTestVersuch; if none is found, nothing is
                // downloaded and no error is shown.
                TestVersuch v = ConfigApplication.repos.testsRepository.findTestVersuchById(idTestVersuch).orElse(null);
                if (v != null) {
                    if (ausgTyp == ausgTex) {
                        // The TeX path is the pathTex property followed by "Test-" and the user
                        // name; ".tex" is appended only when the file is downloaded.
                        String filename = ConfigApplication.leTToProperties.propertyString("pathTex")+"Test-" + login.getUser().getName();
                        Tex.generateTex(v, filename, new TexPrintMode(printmode, new int[0], false, newPage,line), lettoConfigDto, login.getUser());
                        Tools.downloadFile(filename + ".tex", "text/plain");
                    }
                    if (ausgTyp == ausgPdf) {
                        String filename = Tex.generatePDF(v, login.getUser().getName(),
                                new TexPrintMode(printmode, new int[0], false, newPage,line),
                                lettoConfigDto, login.getUser());
                        Tools.downloadPDF(filename);
                    }
                    if (ausgTyp == ausgZip) {
                        String filename = Tex.generatePDF(v, login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage,line), lettoConfigDto, login.getUser());
                        // The single PDF is wrapped in a ZIP named after the PDF path with ".zip"
                        // appended.
                        ZipFileWriter zipFileWriter = new ZipFileWriter(filename+".zip");
                        zipFileWriter.addFile(filename);
                        zipFileWriter.close();
                        Tools.downloadZIP(filename+".zip");
                    }
                }

            } catch (Exception e) {
                // A MoodleException reports its info text, while any other exception reports its
                // stack trace as the error download.
                if (e instanceof MoodleException) Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException) e).getInfo());
                else Tools.downloadError("Fehler beim Drucken\n\n" + Arrays.toString(e.getStackTrace()));
            }
        }
    }

    /**
     * Always uses the student-answer mode as a PDF, ignoring ausgArt and ausgTyp, while still
     * applying newPage and line.
     */
    public void printVersuch(TestVersuch v) {
        Tex.PRINTMODE printmode = Tex.PRINTMODE.PRINTANTWORT;
        LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(),(String)config.get("maximaPath"),(String)config.get("moodle.mac"));
        try  {
            String filename = Tex.generatePDF(v, login.getUser().getName(), new TexPrintMode(printmode, new int[0], false, newPage,line), lettoConfigDto, login.getUser());
            Tools.downloadPDF(filename);
        } catch (Exception e) {
            if (e instanceof MoodleException) Tools.downloadError("Fehler beim Drucken\n\n" + ((MoodleException) e).getInfo());
            else Tools.downloadError("Fehler beim Drucken\n\n" + Arrays.toString(e.getStackTrace()));
        }
    }

    public void printVersuchById(int idTestversuch) {
        // An unknown id leaves the call without any download or message.
        ConfigApplication.repos.testsRepository.findTestVersuchById(idTestversuch).ifPresent(v->printVersuch(v));
    }

}
