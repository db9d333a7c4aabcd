/*
 * Turns test attempts, or all questions of a test, into LaTeX documents and compiles them to PDF
 * with an external pdflatex. Each public entry builds the text in a StringBuilder that starts with
 * kopf and ends with \end{document}, going through versuch for an attempt, frage for a question
 * and teilfrage for a subquestion. The print mode chosen by TexPrintMode decides which parts
 * appear: blanks, student input, solutions, points or feedback. pdf writes the .tex into a
 * per-name folder under pathTex, runs pdflatex there and returns the PDF path or throws
 * MoodleException. Text coming from questions and answers passes through text for escaping.
 */
package at.letto.tools.tex;

import at.letto.dto.ObjAndMsg;
import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testfrage.dto.SubQuestionDTO;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.ZipFileWriter;
import daten.database.Test;
import daten.database.TestBereich;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import daten.database.User;
import daten.moodle.MoodleException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import letto.config.application.ConfigApplication;
import letto.dialoge.TexAlleTestversuche;
import net.objecthunter.exp4j.ExpressionBuilder;

import static at.letto.tools.tex.Tex.PRINTMODE.*;

/** LaTeX-Ausdruck von Testversuchen, PDF über pdflatex */
public class Tex {
    /**
     * As used below: PRINTFRAGE prints blanks to fill in, PRINTERGEBNIS solutions, PRINTANTWORT
     * the student's input, PRINTANTWORTERGEBNIS input, solutions and points, PRINTEINSICHTNAHME
     * input, points and feedback, PRINTFORMEL solution formulas with values, PRINTINFO only each
     * attempt's header.
     */
    public enum PRINTMODE { PRINTFRAGE, PRINTERGEBNIS, PRINTANTWORT, PRINTANTWORTERGEBNIS, PRINTEINSICHTNAHME, PRINTFORMEL, PRINTINFO }

    /** alle Versuche in einem PDF, null wenn pdflatex scheitert */
    public static String generatePDF(TexAlleTestversuche versuche, String name, TexPrintMode mode, LettoConfigDto conf, User user) {
        List<TestVersuch> l = versuche.getTestversuche();
        try {
            // The PDF is named after the first attempt, or "Test" when there are none; a pdflatex
            // failure comes back as null instead of an exception.
            return pdf(ordner(name), l.isEmpty() ? "Test" : Cmd.renameFile(l.get(0).getName()), dokument(l, mode));
        } catch (MoodleException e) {
            return null;
        }
    }

    /**
     * Unlike the list variant, this one lets a MoodleException from pdflatex reach the caller.
     */
    public static String generatePDF(TestVersuch versuch, String name, TexPrintMode mode, LettoConfigDto conf, User user) throws MoodleException {
        // Example: attempt "Test 1" of user Müller Anna gives "Test 1-Müller-Anna", which
        // renameFile turns into "Test_1-Mueller-Anna".
        String datei = versuch.getName() + (versuch.getUser() == null ? "" : "-" + versuch.getUser().getNachname() + "-" + versuch.getUser().getVorname());
        return pdf(ordner(name), Cmd.renameFile(datei), dokument(Collections.singletonList(versuch), mode));
    }

    /** schreibt filename.tex */
    public static void generateTex(TestVersuch versuch, String filename, TexPrintMode mode, LettoConfigDto conf, User user) throws IOException {
        // Writes only the .tex file; pdflatex is not run here.
        schreiben(new File(filename + ".tex"), dokument(Collections.singletonList(versuch), mode));
    }

    public static void generateTexToZip(TestVersuch versuch, String name, TexPrintMode mode, LettoConfigDto conf, User user,
                                        ZipFileWriter zip, String entryPath) throws IOException {
        // The .tex goes into the folder named after the user (user must not be null) under the
        // sanitized entryPath, so any "/" in it becomes "_" and the file lands flat there, while
        // the zip entry keeps entryPath as given.
        String filename = ordner(user.getName()) + Cmd.renameFile(entryPath);
        generateTex(versuch, filename, mode, conf, user);
        zip.addFile(new File(filename + ".tex"), entryPath + ".tex");
    }

    /** Fragen aller Gruppen eines Tests */
    public static String generatePDF(Test test, String name, LettoConfigDto conf) throws MoodleException {
        // One unnumbered section per group, with question numbers restarting at 1 in each group
        // and the test question's points as maximum.
        StringBuilder sb = new StringBuilder(kopf());
        for (TestGruppe g : test.getGruppen()) {
            sb.append("\\section*{").append(text(test.getName() + " - Gruppe " + g.getName())).append("}\n");
            int nr = 1;
            for (TestBereich b : g.getBereiche())
                for (TestFrage f : b.getFragen()) {
                    // Only the question id is set on the fresh detail; ist is null, so each
                    // heading shows just the maximum points.
                    TestDetailDto td = new TestDetailDto();
                    td.setIdQuestion(f.getQuestion().getId());
                    frage(sb, ConfigApplication.services.tdService.loadTestQuestion(td, -1, true, conf), nr++, f.getPunkte(), null, PRINTFRAGE);
                }
        }
        return pdf(ordner(name), Cmd.renameFile(test.getName()), sb.append("\\end{document}\n").toString());
    }

    /** Druckordner eines Benutzers unter pathTex */
    static String ordner(String name) {
        // pathTex is joined directly, so it must end with a path separator; e.g. name "Anna
        // Müller" gives pathTex + "Anna_Mueller/".
        return ConfigApplication.leTToProperties.propertyString("pathTex") + Cmd.renameFile(name) + "/";
    }

    private static String kopf() {
        // utf8 input encoding lets text leave Latin-1 characters unescaped.
        return "\\documentclass[a4paper,11pt]{article}\n\\usepackage[utf8]{inputenc}\n\\usepackage[T1]{fontenc}\n\\begin{document}\n";
    }

    private static String dokument(List<TestVersuch> versuche, TexPrintMode mode) {
        StringBuilder sb = new StringBuilder(kopf());
        for (TestVersuch v : versuche) {
            // Attempts are separated by a page break, but not before the first one, which is found
            // by identity.
            if (mode.isNewPage() && v != versuche.get(0)) sb.append("\\newpage\n");
            versuch(sb, v, mode);
        }
        return sb.append("\\end{document}\n").toString();
    }

    private static void versuch(StringBuilder sb, TestVersuch v, TexPrintMode mode) {
        PRINTMODE pm = mode.getPrintmode();
        // Achieved points appear only in the two modes that show results to the student.
        boolean punkte = pm == PRINTANTWORTERGEBNIS || pm == PRINTEINSICHTNAHME;
        sb.append("\\section*{").append(text(v.getName())).append("}\nName: ").append(v.getUser() == null ? "" : text(v.getUser().getFullName2()));
        if (v.getStartdatum() != null) sb.append(" \\hfill Datum: ").append(Datum.simpleDateFormat.format(v.getStartdatum()));
        if (punkte) sb.append("\\\\\nPunkte: ").append(zahl(v.getPunkteIst())).append(" / ").append(zahl(v.getPunkteSoll()));
        sb.append("\n\n");
        // PRINTINFO stops after name, date and points.
        if (pm == PRINTINFO) return;
        int nr = 1;
        for (TestDetail d : v.getTestDetails()) {
            // With the line option a rule separates consecutive questions, never above the first
            // one.
            if (mode.isLine() && nr > 1) sb.append("\\medskip\\hrule\n");
            // Achieved points come from the last entry of the detail's answers; with none, or
            // outside the point modes, ist is null and only the maximum is printed.
            Double ist = punkte && !d.getAntworten().isEmpty() ? d.getAntworten().get(d.getAntworten().size() - 1).getPoints() : null;
            frage(sb, ConfigApplication.services.tdService.loadTestQuestion(d.getId()), nr++, d.getPoints(), ist, pm);
        }
    }

    private static void frage(StringBuilder sb, ObjAndMsg<InputQuestion> r, int nr, double max, Double ist, PRINTMODE pm) {
        // If loading failed there is no question: the heading has no name and the loader's message
        // is printed in place of the question.
        QuestionDTO a = r.isOk() ? r.object.getAngabe() : null;
        sb.append("\\subsection*{").append(nr).append(". ").append(a == null ? "" : text(a.getName())).append(" \\hfill ")
                .append(ist == null ? "" : zahl(ist) + " / ").append(zahl(max)).append(" Punkte}\n");
        if (a == null) {
            sb.append(text(r.getMsg())).append("\n\n");
            return;
        }
        TestDetailDto td = r.object.getTestDetail();
        // The first Moodle text is the question body; text has escaped its braces, so a
        // placeholder "{a}" appears as "\{a\}" and is replaced by a bold "(a)".
        String t = a.getMoodleTexte().isEmpty() ? "" : text(a.getMoodleTexte().get(0).getText());
        StringBuilder items = new StringBuilder();
        for (InputSubQuestion sq : r.object.getSubQuestions()) {
            String n = text(sq.getAngabe().getName());
            t = t.replace("\\{" + n + "\\}", "\\textbf{(" + n + ")}");
            items.append("\\item[(").append(n).append(")] ").append(teilfrage(sq, pm)).append("\n");
        }
        sb.append(t).append("\n");
        // The itemize list only appears when the question has subquestions, since LaTeX rejects an
        // empty one.
        if (items.length() > 0) sb.append("\\begin{itemize}\n").append(items).append("\\end{itemize}\n");
        if (pm == PRINTEINSICHTNAHME) {
            // The individual feedback from the test detail comes before the question's general
            // feedback.
            if (!Cmd.isEmpty(td.getIndividualFeedback())) sb.append("Feedback: ").append(text(td.getIndividualFeedback())).append("\n\n");
            if (!Cmd.isEmpty(a.getFeedback())) sb.append(text(a.getFeedback())).append("\n\n");
        }
    }

    private static boolean in(PRINTMODE pm, PRINTMODE... l) {
        return Arrays.asList(l).contains(pm);
    }

    private static String teilfrage(InputSubQuestion sq, PRINTMODE pm) {
        SubQuestionDTO a = sq.getAngabe();
        String mode = a.getMode();
        List<String> teile = new ArrayList<>(), l = new ArrayList<>(), rechts = new ArrayList<>();
        // Solution lines: matching lists every left-to-right pair and collects the right sides;
        // other modes list only answers with fraction at least 1; num shows the evaluated value
        // with its unit, prefixed by the formula in PRINTFORMEL, e.g. "2*3" with unit "m" gives
        // "2*3 = 6 m", otherwise "6 m".
        for (AnswerDTO x : a.getAnswers()) {
            if (mode.equals("matching")) {
                l.add(text(x.getText()) + " $\\rightarrow$ " + text(x.getAnswer()));
                rechts.add(text(x.getAnswer()));
            } else if (x.getFraction() >= 1)
                l.add(!mode.equals("num") ? text(x.getText()) : (pm == PRINTFORMEL ? text(x.getAnswer()) + " = " : "")
                        + wert(x.getAnswer()) + (x.getEinheit() == null ? "" : " " + text(x.getEinheit())));
        }
        // Blank form: mc options each with a circle, matching left sides with a line to fill plus
        // the right sides sorted alphabetically as a pool, any other mode a single 6 cm line.
        if (pm == PRINTFRAGE) {
            Collections.sort(rechts);
            teile.add(mode.equals("mc") ? a.getAnswers().stream().map(x -> "$\\bigcirc$ " + text(x.getText())).collect(Collectors.joining("\\quad "))
                    : mode.equals("matching") ? a.getAnswers().stream().map(x -> text(x.getText()) + " $\\rightarrow$ \\underline{\\hspace{3cm}}")
                    .collect(Collectors.joining("\\quad ")) + " \\\\ Zuordnungen: " + String.join(", ", rechts) : "\\underline{\\hspace{6cm}}");
        }
        if (in(pm, PRINTANTWORT, PRINTANTWORTERGEBNIS, PRINTEINSICHTNAHME)) teile.add("Antwort: " + eingabe(sq));
        if (in(pm, PRINTERGEBNIS, PRINTANTWORTERGEBNIS, PRINTFORMEL) && !l.isEmpty())
            teile.add((pm == PRINTFORMEL ? "Formel: " : "Lösung: ") + String.join(", ", l));
        // Subquestion points come from ist on the input and are left out when it is null, as for
        // unscored answers.
        if (in(pm, PRINTANTWORTERGEBNIS, PRINTEINSICHTNAHME) && sq.getInput().getIst() != null) teile.add("Punkte: " + zahl(sq.getInput().getIst()));
        if (pm == PRINTEINSICHTNAHME && !Cmd.isEmpty(a.getFeedback())) teile.add(text(a.getFeedback()));
        // The parts are joined with LaTeX line breaks, so an empty list gives an empty item.
        return String.join(" \\\\\n", teile);
    }

    private static String eingabe(InputSubQuestion sq) {
        // Matching shows each expected answer next to what the student assigned, skipping entries
        // without input.
        if (sq.getAngabe().getMode().equals("matching"))
            return sq.getAnswers().stream().filter(x -> x.getInput() != null)
                    .map(x -> text(x.getAnswer()) + " $\\rightarrow$ " + text(x.getInput().getInput())).collect(Collectors.joining(", "));
        String s = sq.getInput().getFirstAnswer().getInput();
        // A null input prints nothing, and an input starting with "data:" is printed as "(Bild)"
        // instead of its contents.
        return s == null ? "" : s.startsWith("data:") ? "(Bild)" : text(s);
    }

    /** Wert einer Formel, deren Datensatz schon eingesetzt ist */
    private static String wert(String formel) {
        // Evaluates the formula with exp4j; if that fails the formula itself is printed as escaped
        // text.
        if (formel == null) return "";
        try {
            return zahl(new ExpressionBuilder(formel).build().evaluate());
        } catch (Exception e) {
            return text(formel);
        }
    }

    private static String zahl(double d) {
        // Six significant digits without trailing zeros in plain notation: 3.14159265 gives
        // "3.14159", 1200.0 gives "1200"; NaN and infinities give "".
        return Double.isFinite(d) ? BigDecimal.valueOf(d).round(new MathContext(6)).stripTrailingZeros().toPlainString() : "";
    }

    //griechische Buchstaben, die LaTeX als Befehl kennt
    private static final String GRIECHISCH = "alpha|beta|gamma|delta|epsilon|zeta|eta|theta|iota|kappa|lambda|mu|nu|xi|pi|rho|sigma|tau|upsilon|phi|chi|psi|omega"
            + "|Gamma|Delta|Theta|Lambda|Xi|Pi|Sigma|Upsilon|Phi|Psi|Omega";

    /** HTML -> TeX-Text: Tags weg, Sonderzeichen maskiert */
    static String text(String html) {
        // Converts HTML to LaTeX text: line breaks and paragraph ends become blank lines, other
        // tags are dropped, LaTeX special characters are escaped, and characters above Latin-1
        // become Greek commands or "?".
        if (html == null) return "";
        StringBuilder sb = new StringBuilder();
        // br and </p> are turned into blank lines before the general tag removal, which would
        // otherwise delete them without a trace.
        for (char c : html.replaceAll("(?i)<br\\s*/?>|</p>", "\n\n").replaceAll("<[^>]*>", "").toCharArray()) {
            int i = "\\{}$#^_%~".indexOf(c);
            // Each of the nine characters in the list maps to the escape at the same index, e.g.
            // "_" to "\_"; characters up to 0xFF pass unchanged; a Greek letter is named from its
            // Unicode name, capitalised for capitals, so α becomes "$\alpha$" and Γ "$\Gamma$";
            // anything else, including capital letters LaTeX has no command for, becomes "?".
            String n = Character.getName(c), g = n == null ? "" : n.substring(n.lastIndexOf(' ') + 1).toLowerCase();
            if (i >= 0) sb.append(new String[]{"\\textbackslash{}", "\\{", "\\}", "\\$", "\\#", "\\^{}", "\\_", "\\%", "\\~{}"}[i]);
            else if (c <= 0xFF) sb.append(c);
            else if (n != null && n.startsWith("GREEK ") && (g = n.contains("CAPITAL") ? g.substring(0, 1).toUpperCase() + g.substring(1) : g).matches(GRIECHISCH))
                sb.append("$\\").append(g).append("$");
            else sb.append('?');
        }
        // Entities are handled after escaping, since their letters and semicolons contain nothing
        // to escape; named entities come before the last rule, which turns any remaining "&", with
        // or without "amp;", into "\&".
        return sb.toString().replace("&nbsp;", "~").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replaceAll("&([aouAOU])uml;", "\\\\\"$1").replace("&szlig;", "\\ss{}")
                .replaceAll("&(" + GRIECHISCH + ");", "\\$\\\\$1\\$")
                .replaceAll("&(amp;)?", "\\\\&");
    }

    private static String pdf(String ordner, String datei, String tex) throws MoodleException {
        File dir = new File(ordner);
        try {
            schreiben(new File(dir, datei + ".tex"), tex);
            // pdflatex runs inside the target folder so log and PDF land next to the .tex; its
            // output is discarded so the process never waits on an unread pipe.
            Process p = new ProcessBuilder(ConfigApplication.leTToProperties.propertyString("pdflatex"),
                    "-interaction=nonstopmode", "-halt-on-error", datei + ".tex")
                    .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Exit code 0 means success and the PDF path is returned.
            if (p.waitFor() == 0) return new File(dir, datei + ".pdf").getPath();
            File log = new File(dir, datei + ".log");
            // The log is read as ISO-8859-1, which accepts any byte, and at most its last 20 lines
            // become the exception detail.
            List<String> l = log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.ISO_8859_1) : new ArrayList<>();
            throw new MoodleException("pdflatex Fehler", String.join("\n", l.subList(Math.max(0, l.size() - 20), l.size())));
        } catch (IOException | InterruptedException e) {
            // I/O errors and interruption are rethrown as MoodleException carrying their message.
            throw new MoodleException(e.getMessage(), e.getMessage());
        }
    }

    private static void schreiben(File f, String text) throws IOException {
        // Missing parent folders are created first; the text is written as UTF-8 to match the utf8
        // input encoding in kopf.
        Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
