/*
 * Loads, renders, scores and stores test answers through db, and turns Moodle XML into questions
 * that can be rendered. render is the shared path: it fills the dataset, maps the Question entity
 * to a QuestionDTO, substitutes dataset values, cuts the question text at each subquestion
 * placeholder and binds the answer through InputQuestionService. Scoring goes to ScoreService with
 * points from the detail or the question. Each write method runs its changes inside db.write.
 */
package at.letto.testquestion.service;

import at.letto.dto.CycleAvoidingMappingContext;
import at.letto.dto.ObjAndMsg;
import at.letto.dto.enums.AnswerMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.Score;
import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.MoodleDatasetDefinitionDTO;
import at.letto.testfrage.dto.MoodleTextDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testfrage.dto.SubQuestionDTO;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.ErgebnisDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.html.HtmlQuestionResult;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tests.dto.TestEigenschaftsDto;
import at.letto.tests.service.ScoreService;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import daten.database.MoodleDatasetDefinition;
import daten.database.Question;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.xml.parsers.DocumentBuilderFactory;
import letto.config.application.ConfigApplication;
import letto.config.application.Datenbank;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TestDetailServiceDatabase {

    private final Datenbank db;
    private LettoConfigDto lettoConfigDto;

    //Modus der Subquestion je Moodle-Fragetyp
    private static final Map<String, String> MODI = Map.of("shortanswer", "text", "numerical", "num", "calculated", "num",
            "multichoice", "mc", "matching", "matching", "essay", "essay", "cloze", "");
    /**
     * Cloze field {grade:TYPE:options}: group 1 holds the optional grade digits, group 2 the type
     * word and group 3 the options up to the closing brace.
     */
    private static final Pattern cloze = Pattern.compile("\\{(\\d*):(\\w+):([^}]*)}");
    /**
     * One cloze option: = gives fraction 1, %50% gives 0.5 and no prefix gives 0. Group 3 is the
     * body and group 5 the feedback after #.
     */
    private static final Pattern clozeAntwort = Pattern.compile("(=|%(-?[\\d.]+)%)?([^#]*)(#(.*))?");

    public TestDetailServiceDatabase(Datenbank db) {
        this.db = db;
    }

    public void setLettoConfigDto(LettoConfigDto lettoConfigDto) { this.lettoConfigDto = lettoConfigDto; }

    /** Datensatz name=wert;name=wert zum Selektor sel (0..39) */
    public static String datasetString(List<MoodleDatasetDefinition> defs, int sel) {
        if (defs == null) return "";
        return defs.stream().map(d -> {
            String[] items = Cmd.isEmpty(d.getItems()) ? new String[0] : d.getItems().split(";");
            // Null definitions give an empty string. With items, a definition takes item sel
            // modulo their count, so items 2;4;6 with sel 4 give 4. Without items, min 1, max 40
            // and sel 13 give 1 + 39 * 13 / 39 = 14, rounded half up to decimals places. Results
            // are joined like a=14;b=4.
            return d.getName() + "=" + (items.length > 0 ? items[sel % items.length].trim() : BigDecimal.valueOf(d.getMinimum() + (d.getMaximum() - d.getMinimum()) * sel / 39)
                    .setScale(d.getDecimals(), RoundingMode.HALF_UP).toPlainString());
        }).collect(Collectors.joining(";"));
    }

    private static String ersetze(String text, String ds) {
        // Each name=value entry replaces {name} with the text after the first =. Entries without =
        // are skipped, and null text stays null. With a=14;b=4, {a}*{b} becomes 14*4.
        if (text != null) for (String x : ds.split(";"))
            if (x.contains("=")) text = text.replace("{" + x.substring(0, x.indexOf('=')) + "}", x.substring(x.indexOf('=') + 1));
        return text;
    }

    private static String besteAntwort(SubQuestionDTO sq, boolean feedback) {
        // Returns the feedback or the text of the answer with the highest fraction. It gives null
        // when there are no answers or that value is null.
        return sq.getAnswers().stream().max(Comparator.comparingDouble(AnswerDTO::getFraction)).map(a -> feedback ? a.getFeedback() : a.getText()).orElse(null);
    }

    private ObjAndMsg<InputQuestion> render(Question q, TestDetailDto td) {
        // render reports an error only for a null question.
        if (q == null) return ObjAndMsg.error("Die Frage wurde nicht gefunden!");
        // The dataset is computed from the selektor only when the detail has none. It is kept on
        // the DTO, so later renders reuse the same values.
        if (Cmd.isEmpty(td.getDataset())) td.setDataset(datasetString(q.getDatasetDefinitions(), td.getSelektor()));
        String ds = td.getDataset();
        QuestionDTO angabe = new QuestionMapperImpl().mapDto(q, new CycleAvoidingMappingContext());
        // Text 0 is the question text and text 1 the general feedback, the order that xmlQuestion
        // also creates.
        angabe.getMoodleTexte().forEach(t -> t.setText(ersetze(t.getText(), ds)));
        String text = angabe.getMoodleTexte().isEmpty() ? "" : angabe.getMoodleTexte().get(0).getText();
        if (angabe.getMoodleTexte().size() > 1) angabe.setFeedback(angabe.getMoodleTexte().get(1).getText());
        InputQuestion iq = new InputQuestion();
        iq.setSubQuestions(new ArrayList<>());
        int pos = 0;
        for (SubQuestionDTO sq : angabe.getSubQuestions()) {
            sq.getAnswers().forEach(a -> {
                a.setAnswer(ersetze(a.getAnswer(), ds));
                a.setText(ersetze(a.getText(), ds));
                a.setFeedback(ersetze(a.getFeedback(), ds));
            });
            // Each subquestion takes the text from pos up to its {name} placeholder, and pos then
            // moves past the name plus two braces. A {c1} B {c2} C gives A, B and an htmlEnde of
            // C, spaces kept. A placeholder that is not found takes all remaining text, leaving
            // later pieces empty.
            int i = text.indexOf("{" + sq.getName() + "}", pos);
            sq.setHtmlText(text.substring(pos, i < 0 ? text.length() : i));
            pos = i < 0 ? text.length() : i + sq.getName().length() + 2;
            sq.setFeedback(besteAntwort(sq, true));
            InputSubQuestion isq = new InputSubQuestion();
            isq.setAngabe(sq);
            iq.getSubQuestions().add(isq);
        }
        iq.setHtmlEnde(text.substring(pos));
        iq.setAngabe(angabe);
        iq.setTestDetail(td);
        iq.setIdTestDetail(td.getId());
        iq.setErgebnis(new ErgebnisDto());
        iq.getErgebnis().setPunkte(q.getPunkte());
        if (q.getQuestionType() == QuestionType.MoodleCloze)
            iq.setAnswerTexte(angabe.getSubQuestions().stream().filter(sq -> "text".equals(sq.getMode())).map(sq -> besteAntwort(sq, false)).sorted().collect(Collectors.toList()));
        TestAntwortDto alt = td.getTestAntwort();
        TestAntwortDto a = alt;
        // Without a stored answer, a blank one marked NotScored and tied to the detail id is used.
        if (a == null) {
            a = new TestAntwortDto();
            a.setIdTestDetail(td.getId());
            a.setBewertung(Score.NotScored);
        }
        InputQuestionService.addAnswerToQuestion(iq, a);
        // addAnswerToQuestion put the answer on the detail; restoring alt keeps a blank answer off
        // it. inputOld stays null when nothing was stored.
        td.setTestAntwort(alt);
        iq.setInputOld(alt);
        return new ObjAndMsg<>(iq);
    }

    private static String txt(Element e, String tag) {
        // Takes the first descendant with that tag in document order, so nested elements count
        // too. Its inner text element is used when present, otherwise the element itself; the
        // result is trimmed, and null when the tag is absent.
        NodeList l = e.getElementsByTagName(tag);
        if (l.getLength() == 0) return null;
        NodeList t = ((Element) l.item(0)).getElementsByTagName("text");
        return (t.getLength() > 0 ? t.item(0) : l.item(0)).getTextContent().trim();
    }

    private static double zahl(Element e, String tag, double standard) {
        String s = txt(e, tag);
        // An absent or empty value gives standard. Any other non-number throws
        // NumberFormatException, which loadTestQuestionFromXml reports as an error.
        return Cmd.isEmpty(s) ? standard : Double.parseDouble(s);
    }

    private static SubQuestionDTO sq(QuestionDTO q, String name, String mode) {
        // The new subquestion has grade 1 and an empty answer list, and is already appended to q.
        SubQuestionDTO sq = new SubQuestionDTO();
        sq.setName(name);
        sq.setMode(mode);
        sq.setGrade(1);
        sq.setAnswers(new ArrayList<>());
        q.getSubQuestions().add(sq);
        return sq;
    }

    private static AnswerDTO answer(SubQuestionDTO sq, String text, String answer, double fraction) {
        AnswerDTO a = new AnswerDTO();
        a.setText(text);
        a.setAnswer(answer);
        a.setFraction(fraction);
        sq.getAnswers().add(a);
        return a;
    }

    /** Moodle-XML einer Frage als QuestionDTO, null bei einem anderen Fragetyp */
    private static QuestionDTO xmlQuestion(Element e) {
        String typ = e.getAttribute("type"), mode = MODI.get(typ);
        // Types not in MODI give null.
        if (mode == null) return null;
        QuestionDTO q = new QuestionDTO();
        q.setName(txt(e, "name"));
        // Each MODI key, capitalized after Moodle, names an existing QuestionType constant:
        // multichoice gives MoodleMultichoice.
        q.setQuestionType(QuestionType.valueOf("Moodle" + typ.substring(0, 1).toUpperCase() + typ.substring(1)));
        q.setPunkte(zahl(e, "defaultgrade", 1));
        q.setUnitPenalty(zahl(e, "unitpenalty", 0));
        q.setSubQuestions(new ArrayList<>());
        q.setDatasetDefinitions(new ArrayList<>());
        q.setMoodleTexte(new ArrayList<>());
        String text = txt(e, "questiontext");
        for (String x : new String[]{text, txt(e, "generalfeedback")}) {
            MoodleTextDTO t = new MoodleTextDTO();
            t.setText(x);
            q.getMoodleTexte().add(t);
        }
        NodeList l = e.getElementsByTagName("dataset_definition");
        for (int i = 0; i < l.getLength(); i++) {
            Element d = (Element) l.item(i);
            MoodleDatasetDefinitionDTO ds = new MoodleDatasetDefinitionDTO();
            ds.setName(txt(d, "name"));
            ds.setMinimum(zahl(d, "minimum", 0));
            ds.setMaximum(zahl(d, "maximum", 0));
            ds.setDecimals((int) zahl(d, "decimals", 0));
            StringJoiner items = new StringJoiner(";");
            NodeList v = d.getElementsByTagName("value");
            // The items are every value element of the definition, joined with ; for datasetString
            // to split. The decimals cast drops any fraction.
            for (int j = 0; j < v.getLength(); j++) items.add(v.item(j).getTextContent().trim());
            ds.setItems(items.toString());
            q.getDatasetDefinitions().add(ds);
        }
        if (mode.isEmpty()) {
            Matcher m = cloze.matcher(text);
            StringBuffer sb = new StringBuffer();
            // Each cloze field becomes subquestion c1, c2 and so on. A type starting with N is
            // num, one starting with M other than MW is mc, and any other type is text.
            for (int n = 1; m.find(); n++) {
                String t = m.group(2).toUpperCase();
                SubQuestionDTO sq = sq(q, "c" + n, t.startsWith("N") ? "num" : t.startsWith("M") && !t.equals("MW") ? "mc" : "text");
                if (!m.group(1).isEmpty()) sq.setGrade(Integer.parseInt(m.group(1)));
                for (String o : m.group(3).split("~")) {
                    Matcher f = clozeAntwort.matcher(o);
                    f.matches();
                    // {2:NUMERICAL:=3.5:0.1#gut} gives grade 2, text 3.5:0.1, answer 3.5, fraction
                    // 1, tolerance 0.1 and feedback gut.
                    String[] w = f.group(3).trim().split(":");
                    AnswerDTO a = answer(sq, f.group(3).trim(), w[0], f.group(1) == null ? 0 : f.group(2) == null ? 1 : Double.parseDouble(f.group(2)) / 100);
                    if (sq.getMode().equals("num") && w.length > 1) a.setTolerance(Double.parseDouble(w[1]));
                    a.setFeedback(f.group(5));
                }
                // The field becomes {cN}, quoted so that $ and backslash stay literal; render
                // later splits the text at these placeholders.
                m.appendReplacement(sb, Matcher.quoteReplacement("{" + sq.getName() + "}"));
            }
            m.appendTail(sb);
            q.getMoodleTexte().get(0).setText(sb.toString());
            return q;
        }
        SubQuestionDTO sq = sq(q, "a", mode);
        boolean matching = mode.equals("matching");
        // Matching reads subquestion elements and other types read answer elements; essay ends the
        // loop at once and gets no answers.
        l = e.getElementsByTagName(matching ? "subquestion" : "answer");
        for (int i = 0; i < l.getLength() && !mode.equals("essay"); i++) {
            Element x = (Element) l.item(i);
            String t = txt(x, "text");
            // Matching pairs term with answer text at fraction 1. Other types use the text for
            // both and take the fraction attribute / 100, so 50 gives 0.5 and an absent attribute
            // throws.
            AnswerDTO a = matching ? answer(sq, t, txt(x, "answer"), 1) : answer(sq, t, t, Double.parseDouble(x.getAttribute("fraction")) / 100);
            a.setTolerance(zahl(x, "tolerance", 0));
            a.setFeedback(txt(x, "feedback"));
            // The unit comes from the whole question, so every answer gets the first unit_name.
            if (mode.equals("num")) a.setEinheit(txt(e, "unit_name"));
        }
        return q;
    }

    public ObjAndMsg<InputQuestion> loadTestQuestionFromXml(String xml, LettoConfigDto conf) {
        try {
            // Only the first question element in the document is used.
            Element e = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                    .getElementsByTagName("question").item(0);
            if (e == null) return ObjAndMsg.error("Im XML wurde keine Frage gefunden!");
            QuestionDTO q = xmlQuestion(e);
            if (q == null) return ObjAndMsg.error("Der Fragetyp " + e.getAttribute("type") + " wird nicht unterstützt!");
            // Mapped to an entity and rendered with a blank TestDetailDto; nothing is written to
            // the database.
            return render(new QuestionMapperImpl().map(q, new CycleAvoidingMappingContext()), new TestDetailDto());
        } catch (Exception ex) {
            return ObjAndMsg.error("Fehler im Moodle-XML: " + ex.getMessage());
        }
    }

    public ObjAndMsg<InputQuestion> loadTestQuestion(int idTestDetail) {
        TestDetail d = db.getEm().find(TestDetail.class, idTestDetail);
        if (d == null) return ObjAndMsg.error("Die Testfrage wurde nicht gefunden!");
        return render(d.getFrage().getQuestion(), TestsService.toDto(d));
    }

    public ObjAndMsg<InputQuestion> loadTestQuestion(TestDetailDto detail, int arg2, boolean arg3, LettoConfigDto conf) {
        // A question that is not found reaches render as null and comes back as an error.
        return render(db.getEm().find(Question.class, (int) detail.getIdQuestion()), detail);
    }

    public HtmlQuestionResult loadHtmlQuestion(int idQuestion, LettoConfigDto conf) {
        HtmlQuestionResult r = new HtmlQuestionResult();
        Question q = db.getEm().find(Question.class, idQuestion);
        if (q == null) return r;
        QuestionHtmlDTO h = new QuestionHtmlDTO();
        h.setName(q.getName());
        // The text is text 0 after dataset substitution, still holding the {name} subquestion
        // placeholders.
        h.setHtml(render(q, new TestDetailDto()).object.getAngabe().getMoodleTexte().stream().findFirst().map(MoodleTextDTO::getText).orElse(""));
        r.setHtmlDto(h);
        return r;
    }

    private TestAntwortDto score(AnswerMode mode, InputQuestion iq, TestAntwortDto a, boolean clearLehrerBeurteilung) {
        // Uses the detail's points when positive, otherwise the question's points set on ergebnis
        // by render. With 0 on the detail and 2 on the question, 2 is used.
        double punkte = iq.getTestDetail().getPoints() > 0 ? iq.getTestDetail().getPoints() : iq.getErgebnis().getPunkte();
        return ScoreService.score(iq.getAngabe(), a, punkte, mode, clearLehrerBeurteilung);
    }

    public TestAntwortDto score(AnswerMode mode, InputQuestion inputQuestion, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        return score(mode, inputQuestion, inputQuestion.getInput(), clearLehrerBeurteilung);
    }

    /***
     * bewertet eine Antwort zum TestDetail answer.idTestDetail, ohne zu speichern
     * @param clearLehrerBeurteilung false: eine Lehrerbeurteilung (manuellScored) bleibt bei reScore erhalten
     */
    public ObjAndMsg<TestAntwortDto> score(AnswerMode mode, TestAntwortDto answer, long idUser, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        // Scores the given answer itself, not the copy made while loading; a load error is passed
        // on.
        ObjAndMsg<InputQuestion> ret = loadTestQuestion(answer.getIdTestDetail());
        if (!ret.isOk()) return ObjAndMsg.error(ret.getMsg());
        return new ObjAndMsg<>(score(mode, ret.object, answer, clearLehrerBeurteilung));
    }

    /** außer bei reScore eine neue Antwort (id 0), speichern mit saveStudentAnswerToDB */
    public ObjAndMsg<TestAntwortDto> saveAnswer(AnswerMode mode, TestAntwortDto answer, boolean clearLehrerBeurteilung, TestEigenschaftsDto t) {
        // Id 0 makes saveStudentAnswerToDB insert a new row, while reScore keeps the id so the row
        // is updated. Nothing is stored here.
        if (mode != AnswerMode.reScore) {
            answer.setId(0);
            answer.setDatum(new Date());
        }
        return score(mode, answer, -1L, clearLehrerBeurteilung, t);
    }

    /** speichert die Antwort: id 0 als neue TestAntwort, sonst wird die bestehende geändert */
    public void saveStudentAnswerToDB(TestAntwortDto answer) {
        TestAntwort e = db.write(em -> {
            // An id above 0 that is not found also leads to a new row, which takes the DTO date or
            // now. An updated row keeps its date.
            TestAntwort a = answer.getId() > 0 ? em.find(TestAntwort.class, answer.getId()) : null;
            if (a == null) {
                a = new TestAntwort();
                TestDetail d = em.find(TestDetail.class, answer.getIdTestDetail());
                a.setTestDetail(d);
                a.setDatum(answer.getDatum() == null ? new Date() : answer.getDatum());
                if (d.getAntworten() == null) d.setAntworten(new ArrayList<>());
                // The new answer also joins the detail's list, created when null, so the loaded
                // collection includes it.
                d.getAntworten().add(a);
                em.persist(a);
            }
            a.setSqJson(JSON.objToJson(answer.getSqAntworten()));
            a.setPoints(answer.getPoints());
            a.setBewertung(answer.getBewertung());
            a.setManuellScored(answer.isManuellScored());
            a.setUserReScore(answer.getUserReScore());
            return a;
        });
        // Writing back the id and date makes the next save of this DTO an update.
        answer.setId(e.getId());
        answer.setDatum(e.getDatum());
    }

    private void detail(int idTestDetail, Consumer<TestDetail> c) {
        db.write(em -> {
            TestDetail d = em.find(TestDetail.class, idTestDetail);
            // An unknown id changes nothing and raises no error.
            if (d != null) c.accept(d);
            return d;
        });
    }

    public void saveTestDetailFeedback(int idTestDetail, String individualFeedback) {
        detail(idTestDetail, d -> d.setIndividualFeedback(individualFeedback));
    }

    public void saveTestDetailFilePath(TestDetailDto testDetail) {
        // Duplicate paths are dropped in first-seen order: a, b, a gives a and b on separate
        // lines.
        detail(testDetail.getId(), d -> d.setFiles(testDetail.getFiles().stream().distinct().collect(Collectors.joining("\n"))));
    }

    public void saveTestDetailDataset(int idTestDetail, String dataset) {
        // Selektor -1 leaves the stored selektor unchanged.
        saveTestDetailDataset(idTestDetail, -1, dataset);
    }

    public void saveTestDetailDataset(int idTestDetail, int selektor, String dataset) {
        detail(idTestDetail, d -> {
            d.setDataset(dataset);
            if (selektor >= 0) d.setSelektor(selektor);
        });
    }

    /** liefert den Namen relativ zu pathProjektAbgaben */
    public String saveFeedbackFileToTestDetail(int idTestDetail, byte[] content, String fileName) {
        // Keeps only the last segment of fileName, cleaned by Cmd.renameFile and prefixed with the
        // detail id.
        String name = "feedback/" + idTestDetail + "_" + Cmd.renameFile(FilenameUtils.getName(fileName));
        try {
            // The property value is joined to the name without a separator, and Files.write
            // replaces an existing file.
            Path p = Paths.get(ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben") + name);
            Files.createDirectories(p.getParent());
            Files.write(p, content);
            // Gives 32 lowercase hex digits; %032x puts back leading zeros that BigInteger drops.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));
            detail(idTestDetail, d -> {
                d.setFeedbackFilename(name);
                d.setFeedbackMd5(md5);
            });
        } catch (Exception e) {
            // Any file or database failure is rethrown unchecked with the same message.
            throw new RuntimeException(e.getMessage(), e);
        }
        return name;
    }

    public void removeFeedbackFileFromTestDetail(int idTestDetail) {
        detail(idTestDetail, d -> {
            if (!Cmd.isEmpty(d.getFeedbackFilename()))
                new File(ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben") + d.getFeedbackFilename()).delete();
            d.setFeedbackFilename("");
            d.setFeedbackMd5("");
        });
    }

    public void delTestAntwort(int idTestAntwort, int idTestDetail) {
        db.write(em -> {
            TestAntwort a = em.find(TestAntwort.class, idTestAntwort);
            // Deletes only an answer that belongs to the given detail, also removing it from the
            // detail's list. Otherwise nothing changes.
            if (a != null && a.getTestDetail().getId() == idTestDetail) {
                a.getTestDetail().getAntworten().remove(a);
                em.remove(a);
            }
            return a;
        });
    }

    public List<TestAntwortDto> findTestAntwortenForDetail(int idTestDetail) {
        TestDetail d = db.getEm().find(TestDetail.class, idTestDetail);
        if (d == null) return new ArrayList<>();
        // Newest first by descending id; an unknown detail gives an empty list.
        return d.getAntworten().stream().sorted(Comparator.comparingInt(TestAntwort::getId).reversed()).map(TestsService::toDto).collect(Collectors.toList());
    }
}
