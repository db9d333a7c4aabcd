/*
 * Tests entering and scoring answers for the question types of the exercise through
 * TestRunningHandler: numbers with units, text, multiple choice, an essay with image upload,
 * matching by click and drag, a cloze filled by drag, new random values and the TeX preview of
 * inputs. The helper pruefe selects a question, writes inputs into its subquestions, calls
 * checkAnswer and returns the handler's last scored answer. strom derives the expected current
 * from the question's dataset. Other cases cover the teacher's preview, which saves nothing, the
 * Moodle XML preview, the question mapper's handling of shared references, and rescoring that
 * keeps a manual teacher grade. PrimeFaces events are Mockito mocks that carry drag and drop ids
 * or an uploaded file.
 */
package at.letto.testquestion.service;

import at.letto.dto.CycleAvoidingMappingContext;
import at.letto.dto.enums.AnswerMode;
import at.letto.dto.enums.Score;
import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.ImageDTO;
import at.letto.testfrage.dto.MoodleDatasetDefinitionDTO;
import at.letto.testfrage.dto.MoodleFileDTO;
import at.letto.testfrage.dto.MoodleTextDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testfrage.dto.SubQuestionDTO;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.handler.TestRunningHandler;
import daten.database.Activity;
import daten.database.Question;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import letto.TestBasis;
import makeLettoWeb.LettoWeb;
import org.junit.jupiter.api.Test;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class FragenTest extends TestBasis {

    /**
     * Starts a fresh attempt of the password-protected exercise as anna, so each case works on a
     * new attempt.
     */
    private TestRunningHandler uebung() {
        TestRunningHandler h = handler("anna");
        h.loadTest(2);
        h.setPasswortTest("geheim");
        h.startTest();
        return h;
    }

    /** Frage nr wählen (-1: die geladene), eingeben und prüfen */
    private TestAntwortDto pruefe(TestRunningHandler h, int nr, String... eingaben) {
        // With nr -1 the loaded question stays, so inputs placed on it beforehand by clicking,
        // dragging or uploading are checked as they are.
        if (nr >= 0) h.selQuestionBereich(nr, 0);
        // Inputs fill the subquestions in order; more inputs than subquestions throw
        // IndexOutOfBoundsException, and none leaves them untouched.
        for (int i = 0; i < eingaben.length; i++) h.getInputQuestion().getSubQuestions().get(i).setAnswerTextSubQuest(eingaben[i]);
        h.checkAnswer();
        return h.getLastAnswer();
    }

    /** I = U / R zum Datensatz der geladenen Frage */
    private String strom(TestRunningHandler h) {
        // A dataset such as "U=1.0;R=100" splits on '=' and ';' into [U, 1.0, R, 100], so ds[1] is
        // U and ds[3] is R; 1.0 / 100 gives "0.010000", and Locale.ROOT keeps '.' as the decimal
        // point.
        String[] ds = h.getInputQuestion().getTestDetail().getDataset().split("[=;]");
        return String.format(Locale.ROOT, "%.6f", Double.parseDouble(ds[1]) / Double.parseDouble(ds[3]));
    }

    private DragDropEvent drop(String drag, String drop) {
        // Only getDragId and getDropId are stubbed; every other getter returns the Mockito
        // default.
        DragDropEvent e = mock(DragDropEvent.class);
        when(e.getDragId()).thenReturn(drag);
        when(e.getDropId()).thenReturn(drop);
        return e;
    }

    @Test
    void zahlRichtigMitFalscherEinheitUndLeer() {
        TestRunningHandler h = uebung();
        String i = strom(h);
        // The same number scores OK with A but is a unit error with mA that still earns 1 point;
        // an empty input is FALSCH.
        assertEquals(Score.OK, pruefe(h, 0, i + " A").getBewertung());
        TestAntwortDto a = pruefe(h, 0, i + " mA");
        assertEquals(Score.EINHEITENFEHLER, a.getBewertung());
        assertEquals(1.0, a.getPoints(), 1e-9);
        assertEquals(Score.FALSCH, pruefe(h, 0, "").getBewertung());
        // Each of the three checks stored its own answer row for the detail, and the last wrong
        // one turns the feedback red.
        assertEquals(3, h.getTdService().findTestAntwortenForDetail(h.getInputQuestion().getIdTestDetail()).size());
        assertEquals("red", h.getFeedbackColor(h.getInputQuestion().getTestDetail()));
    }

    @Test
    void textMultipleChoiceUndAufsatzMitBild() throws Exception {
        TestRunningHandler h = uebung();
        // Surrounding spaces and lower case still match, so the text comparison trims and ignores
        // case here.
        assertEquals(Score.OK, pruefe(h, 1, " wien ").getBewertung());
        assertEquals("Richtig!", h.getGeneralFeedback());
        assertEquals(Score.FALSCH, pruefe(h, 2, "9").getBewertung());
        h.selQuestionBereich(4, 0);
        InputSubQuestion sq = h.getInputQuestion().getSubQuestions().get(0);
        // setSq chooses the subquestion that receives the upload.
        h.setSq(sq);
        // The mocked upload holds two bytes named bild.png; the handler stores it in the answer
        // text as a data URL.
        UploadedFile f = mock(UploadedFile.class);
        when(f.getInputStream()).thenReturn(new ByteArrayInputStream(new byte[]{1, 2}));
        when(f.getSize()).thenReturn(2L);
        when(f.getFileName()).thenReturn("bild.png");
        FileUploadEvent e = mock(FileUploadEvent.class);
        when(e.getFile()).thenReturn(f);
        h.handleImageSq(e);
        assertTrue(sq.getAnswerTextSubQuest().startsWith("data:image/png"));
        // An essay is not scored automatically, so it gets NotScored and no feedback colour.
        assertEquals(Score.NotScored, pruefe(h, -1).getBewertung());
        assertEquals("", h.getFeedbackColor(h.getInputQuestion().getTestDetail()));
    }

    @Test
    void zuordnungDurchKlickenZiehenUndLoeschen() {
        TestRunningHandler h = uebung();
        h.selQuestionBereich(3, 0);
        InputSubQuestion sq = h.getInputQuestion().getSubQuestions().get(0);
        assertEquals(3, sq.getMatchingInfos().getOpenLeft().size());
        // The "id" request parameter carries the JSF client id of the clicked element: a click on
        // left item 0 followed by right answer 2 pairs them.
        requestParameter.put("id", "questionForm:mcq:0:zuo:0:begriff");
        h.clickMatchingDto();
        requestParameter.put("id", "questionForm:mcq:0:zuo:2:answer");
        h.clickMatchingDto();
        // Dragging item 0 onto drop area 1 forms a second pair, so the first open right entry is
        // now "Paris".
        h.onMatchDrop(drop("questionForm:mcq:0:drag:0:dragArea", "questionForm:mcq:0:drop:1:dropArea"));
        assertEquals("Paris", sq.getMatchingInfos().getOpenRight().get(0).getAnswer());
        TestAntwortDto a = pruefe(h, -1);
        // Two pairs give a partial score of 2 points.
        assertEquals(Score.TEILWEISE_OK, a.getBewertung());
        assertEquals(2.0, a.getPoints(), 1e-9);
        sq = h.getInputQuestion().getSubQuestions().get(0);
        // Three open left items, two pairs leave one, and deleting one pair opens it again: 2.
        h.deleteZuordnung(sq, sq.getMatchingInfos().getLeft().get(0));
        assertEquals(2, sq.getMatchingInfos().getOpenLeft().size());
    }

    @Test
    void lueckentextDurchZiehen() {
        TestRunningHandler h = uebung();
        h.selQuestionBereich(5, 0);
        assertEquals(List.of("Erde", "Sonne"), h.getInputQuestion().getAnswerTexte());
        // Drag 1 goes to gap 1 and drag 0 to gap 0, so the order of drops does not matter, only
        // the target ids.
        h.onClozeDrop(drop("questionForm:drag:1:dragArea", "questionForm:mcq:1:dropArea"));
        h.onClozeDrop(drop("questionForm:drag:0:dragArea", "questionForm:mcq:0:dropArea"));
        assertEquals(Score.OK, pruefe(h, -1).getBewertung());
        // resetQuestion clears the text of the filled gaps.
        h.resetQuestion();
        assertEquals("", h.getInputQuestion().getSubQuestions().get(0).getAnswerTextSubQuest());
    }

    @Test
    void mischenWerteGibtNeueZahlen() {
        TestRunningHandler h = uebung();
        String alt = h.getInputQuestion().getTestDetail().getDataset();
        // Draws new values; the stored detail and the rendered text both follow the new dataset.
        h.mischenWerte(1);
        String neu = h.getInputQuestion().getTestDetail().getDataset();
        assertNotEquals(alt, neu);
        // Greedy ".*R=" removes everything up to the last "R=", so "U=1.5;R=220" leaves "220".
        String r = neu.replaceAll(".*R=", "");
        assertTrue(h.getInputQuestion().getSubQuestions().get(0).getAngabe().getHtmlText().contains("R = " + r + " "));
        assertEquals(neu, em.find(TestDetail.class, h.getInputQuestion().getIdTestDetail()).getDataset());
        // setDataset stores its argument as the detail's selector.
        h.setDataset(3);
        assertEquals(3, em.find(TestDetail.class, h.getInputQuestion().getIdTestDetail()).getSelektor());
    }

    @Test
    void texVorschauDerEingabe() {
        TestRunningHandler h = uebung();
        InputSubQuestion sq = h.getInputQuestion().getSubQuestions().get(0);
        sq.setAnswerTextSubQuest("2*10^3 kOhm");
        h.setTexPrevDto(sq);
        // The preview turns '*' into \cdot, puts the exponent in braces and sets the unit upright
        // after a thin space.
        assertEquals("2\\cdot 10^{3}\\,\\mathrm{kOhm}", h.getErgTexPrev());
        sq.setAnswerTextSubQuest("0,5");
        h.setTexPrevFromAnswer(sq.getAnswers().get(0));
        // The comma of "0,5" is kept as typed.
        assertEquals("0,5", h.getErgTexPrev());
    }

    @Test
    void vorschauAntwortenPruefenUndMischenOhneSpeichern() {
        TestRunningHandler h = handler("lehrer");
        h.initBeispielsammlung();
        InputQuestion q = h.selQuestionPreview(1, 0, null);
        // The first preview dataset U=1.0, R=100 gives I = 0.01 A.
        assertEquals("U=1.0;R=100", q.getTestDetail().getDataset());
        assertEquals("<p>Es gilt I = U / R.</p>", q.getAngabe().getFeedback());
        assertEquals(Score.OK, pruefe(h, -1, "0.01 A").getBewertung());
        assertEquals(Score.OK, pruefe(h, -1, "1e-2 A").getBewertung());
        // 0.01009 is 0.9 % off and passes while 0.0102 is 2 % off and fails, so the relative
        // tolerance lies between those values.
        assertEquals(Score.OK, pruefe(h, -1, "0.01009 A").getBewertung());
        assertEquals(Score.FALSCH, pruefe(h, -1, "0.0102 A").getBewertung());
        // Preview checks write no TestAntwort rows.
        assertTrue(em.createQuery("select a from TestAntwort a", TestAntwort.class).getResultList().isEmpty());
        h.mischenWerte(1);
        // In the preview, new values come from the dataset counter of the moodleweb bean, here
        // dataset 1 with U=1.5, R=220.
        assertEquals(1, ((LettoWeb) beans.get("moodleweb")).getDsNr());
        assertEquals("U=1.5;R=220", h.getInputQuestion().getTestDetail().getDataset());
    }

    /**
     * Moodle quiz template: the first %s is the question type, the second its type-specific
     * elements; every question is worth 2 points.
     */
    private static final String XML = "<quiz><question type=\"%s\"><name><text>X</text></name>"
            + "<questiontext format=\"html\"><text><![CDATA[<p>Frage</p>]]></text></questiontext><defaultgrade>2</defaultgrade>%s</question></quiz>";

    @Test
    void moodleXmlVorschau() {
        TestRunningHandler h = handler("lehrer");
        h.selQuestionPreviewXml(String.format(XML, "numerical", "<answer fraction=\"100\"><text>42</text><tolerance>0.5</tolerance></answer>"
                + "<units><unit><unit_name>m</unit_name></unit></units><unitpenalty>0.25</unitpenalty>"));
        assertEquals("<p>Frage</p>", h.getInputQuestion().getSubQuestions().get(0).getAngabe().getHtmlText());
        // 42.3 lies within 42 ± 0.5 but cm is not the unit m, so the penalty of 0.25 leaves 2 ×
        // 0.75 = 1.5 points.
        TestAntwortDto a = pruefe(h, -1, "42.3 cm");
        assertEquals(Score.EINHEITENFEHLER, a.getBewertung());
        assertEquals(1.5, a.getPoints(), 1e-9);

        h.selQuestionPreviewXml(String.format(XML, "matching", "<subquestion><text>A</text><answer><text>1</text></answer></subquestion>"
                + "<subquestion><text>B</text><answer><text>2</text></answer></subquestion>"));
        InputSubQuestion sq = h.getInputQuestion().getSubQuestions().get(0);
        // Setting answerServer directly forms the pairs A–1 and B–2 without clicking.
        sq.getMatchingInfos().getLeft().get(0).setAnswerServer("1");
        sq.getMatchingInfos().getLeft().get(1).setAnswerServer("2");
        assertEquals(Score.OK, pruefe(h, -1).getBewertung());

        // A truncated XML yields null and a "Fehler im Moodle-XML" message.
        assertNull(h.selQuestionPreviewXml("<quiz><question type=\"numerical\">"));
        assertTrue(meldungen().contains("Fehler im Moodle-XML"));
    }

    @Test
    void htmlDerFragenaktivitaet() {
        // The activity's HTML shows the first dataset, R = 100.
        assertTrue(handler("lehrer").showHtmlQuestion(em.find(Activity.class, 3)).getHtml().contains("R = 100 "));
    }

    @Test
    void mapperErzeugtJeQuelleEinZiel() {
        QuestionDTO q = new QuestionDTO();
        SubQuestionDTO sq = new SubQuestionDTO();
        AnswerDTO a = new AnswerDTO();
        MoodleFileDTO f = new MoodleFileDTO();
        MoodleTextDTO t1 = new MoodleTextDTO(), t2 = new MoodleTextDTO();
        MoodleDatasetDefinitionDTO ds = new MoodleDatasetDefinitionDTO();
        // Builds a graph with shared objects: file f once in t1 and twice in t2, answer a twice in
        // sq, and parent links back to q, sq and t1.
        f.setImage(new ImageDTO());
        f.setParent(t1);
        t1.setFiles(List.of(f));
        t2.setFiles(List.of(f, f));
        sq.setParent(q);
        a.setParent(sq);
        sq.setAnswers(List.of(a, a));
        ds.setParent(q);
        q.setSubQuestions(List.of(sq));
        q.setMoodleTexte(List.of(t1, t2));
        q.setDatasetDefinitions(List.of(ds));

        // With CycleAvoidingMappingContext each source object is mapped once, so shared sources
        // map to the same target and parent links point at the mapped parents.
        Question e = new QuestionMapperImpl().map(q, new CycleAvoidingMappingContext());
        assertSame(e, e.getSubQuestions().get(0).getParent());
        assertSame(e.getSubQuestions().get(0), e.getSubQuestions().get(0).getAnswers().get(1).getParent());
        assertSame(e.getSubQuestions().get(0).getAnswers().get(0), e.getSubQuestions().get(0).getAnswers().get(1));
        assertSame(e.getMoodleTexte().get(0).getFiles().get(0), e.getMoodleTexte().get(1).getFiles().get(1));
        assertSame(e.getMoodleTexte().get(0), e.getMoodleTexte().get(1).getFiles().get(0).getParent());

        // The dataset definition's parent is set on the entity before mapping back, and the
        // reverse mapping must point it at the new DTO root.
        e.getDatasetDefinitions().get(0).setParent(e);
        QuestionDTO d = new QuestionMapperImpl().mapDto(e, new CycleAvoidingMappingContext());
        assertSame(d, d.getDatasetDefinitions().get(0).getParent());
        assertSame(d.getMoodleTexte().get(0).getFiles().get(0).getImage(), d.getMoodleTexte().get(1).getFiles().get(0).getImage());
    }

    @Test
    void lehrerbeurteilungBleibtBeiNeubewertung() {
        TestRunningHandler h = uebung();
        TestAntwortDto a = pruefe(h, 1, "Graz");
        // A teacher grade: OK_Lehrer, 1 point, marked as manually scored.
        a.setBewertung(Score.OK_Lehrer);
        a.setPoints(1);
        a.setManuellScored(true);
        TestDetailServiceDatabase tds = h.getTdService();
        tds.saveStudentAnswerToDB(a);
        TestAntwortDto b = tds.loadTestQuestion(a.getIdTestDetail()).object.getInput();
        // Rescoring with false keeps the teacher's grade; with true it scores the input "Graz"
        // again and gets FALSCH.
        assertEquals(Score.OK_Lehrer, tds.score(AnswerMode.reScore, b, -1L, false, null).object.getBewertung());
        assertEquals(Score.FALSCH, tds.score(AnswerMode.reScore, b, -1L, true, null).object.getBewertung());
        // Saving the edited answer and rescoring added no rows; only the row from checkAnswer
        // remains.
        assertEquals(1, tds.findTestAntwortenForDetail(a.getIdTestDetail()).size());
    }
}
