/*
 * Tests the teacher side of TestRunningHandler. Students first write test 1 through their own
 * handlers, then a licensed teacher handler loads the results per group and changes scores,
 * attempts and selections. The tests cover grades and sorting, manual points that survive
 * rescoring, automatic rescoring, locking, reopening, deleting and creating attempts, typing
 * points into the input table, stopping the test, and stepping to the next student or question
 * with FindNextHelper.
 */
package at.letto.testquestion.handler;

import at.letto.dto.enums.Score;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.testquestion.service.FindNextHelper;
import at.letto.tests.dto.TestDetailDto;
import daten.database.TestVersuch;
import letto.TestBasis;
import org.junit.jupiter.api.Test;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.event.CellEditEvent;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class ErgebnisseTest extends TestBasis {

    /** Schularbeit: Text- und MC-Frage richtig, Aufsatz mit Text, der Rest leer; anna bekommt Gruppe A, ben Gruppe B */
    private TestRunningHandler schreiben(String name, boolean abgeben) {
        TestRunningHandler s = handler(name);
        s.loadTest(1);
        s.startTest();
        for (TestDetailDto td : s.getTestVersuch().getBereiche().get(0).getTestDetails()) {
            s.selQuestion(td);
            for (InputSubQuestion sq : s.getInputQuestion().getSubQuestions()) {
                String mode = sq.getAngabe().getMode();
                // Fills each subquestion by its mode: "Wien" for text, "7" for multiple choice, a
                // sentence for the essay, and empty for anything else.
                sq.setAnswerTextSubQuest(mode.equals("text") ? "Wien" : mode.equals("mc") ? "7" : mode.equals("essay") ? "Brüche teilen." : "");
            }
        }
        // A single storeAnswer after all questions saves them together; with abgeben false the
        // attempt stays open.
        s.storeAnswer();
        if (abgeben) s.closeTestVersuch();
        return s;
    }

    private TestRunningHandler lehrer() {
        TestRunningHandler h = handlerMitLizenz("lehrer");
        h.showResults(1, false);
        return h;
    }

    private VersuchResultDto zeile(TestRunningHandler h, String name) {
        // Finds a row by full name across all groups; get() fails the test if the student has no
        // row.
        return h.getErgebnisse().getGruppen().stream().flatMap(g -> g.getVersuche().stream()).filter(v -> v.getFullname().equals(name)).findFirst().get();
    }

    private List<String> namen(TestRunningHandler h) {
        return h.getErgebnisse().getGruppen().get(0).getVersuche().stream().map(VersuchResultDto::getFullname).collect(Collectors.toList());
    }

    @Test
    void ergebnisseJeGruppeMitNoteFotoUndSortierung() {
        schreiben("anna", true);
        schreiben("ben", true);
        TestRunningHandler h = lehrer();
        // Groups come in id order, so group A (1) comes before group B (2), and by default group A
        // lists only anna.
        assertEquals(List.of(1, 2), h.getErgebnisse().getGruppen().stream().map(TestGruppeResultsDto::getIdGruppe).collect(Collectors.toList()));
        assertEquals(List.of("Berger Anna"), namen(h));
        assertEquals("Hauptstadt / Primzahl", h.getErgebnisse().getHeaders().get(1).getName());
        VersuchResultDto anna = zeile(h, "Berger Anna");
        // anna scores 1/7 of the points, which gives "Nicht genügend".
        assertEquals(1.0 / 7, anna.getProzent(), 1e-9);
        assertEquals("Nicht genügend", anna.getNote());
        assertEquals("G1", anna.getSchuelergruppe());
        assertEquals("/dateien/fotos/s1001.jpg", anna.getFoto());
        h.setShowNoGroups(true);
        h.showResults();
        // With groups switched off, one list sorted by surname puts Auer before Berger;
        // sortByGruppe then moves anna of group A first.
        assertEquals(List.of("Auer Ben", "Berger Anna"), namen(h));
        h.sortByGruppe();
        assertEquals(List.of("Berger Anna", "Auer Ben"), namen(h));
        h.setPollingResults();
        assertEquals(2, h.getTestVersucheCurrent().size());
        // Polling loads the current attempts of both students and redirects to the polling page.
        assertEquals(List.of("/pollresults.jsf"), redirects);
    }

    @Test
    void lehrerpunkteBleibenBeimNeubewertenBisSieGeloeschtWerden() {
        schreiben("anna", true);
        schreiben("ben", true);
        TestRunningHandler h = lehrer();
        h.setDetailFeedback(zeile(h, "Auer Ben").getDetails().get(2));
        // The teacher gives Ben's essay 4 points; the changed flag marks the input as a manual
        // rating.
        h.getInputQuestion().getInput().setPoints(4);
        h.getInputQuestion().getInput().setChanged(true);
        h.rescoreManuell();
        // The 4 teacher points come on top of Ben's 1 automatic point, so he has 5, which is
        // "Befriedigend", and the answer is rated OK_Lehrer.
        assertEquals(5, zeile(h, "Auer Ben").getPunkteIst());
        assertEquals("Befriedigend", zeile(h, "Auer Ben").getNote());
        h.loadTestAntworten();
        assertEquals(Score.OK_Lehrer, h.getTestAntworten().get(0).getBewertung());
        h.selectTestFrageFromHeader(h.getErgebnisse().getHeaders().get(2));
        // Rescoring the question and then the whole test keeps the teacher points at 5; only
        // rescoreAllClearLehrerBeurteilung drops them, leaving the automatic 1.
        h.rescoreQuestions(false);
        h.rescoreAll();
        assertEquals(5, zeile(h, "Auer Ben").getPunkteIst());
        h.rescoreAllClearLehrerBeurteilung();
        assertEquals(1, zeile(h, "Auer Ben").getPunkteIst());
    }

    @Test
    void detailDialogAutomatischBewertenVerlaufLoeschenUndBearbeiten() {
        schreiben("ben", true);
        TestRunningHandler h = lehrer();
        DetailResultlDto aufsatz = zeile(h, "Auer Ben").getDetails().get(2);
        h.setDetailFeedback(aufsatz);
        h.getInputQuestion().getInput().setPoints(2);
        h.getInputQuestion().getInput().setChanged(true);
        h.rescoreManuell();
        // 1 automatic point plus 2 teacher points gives 3, and the answer is rated as partly
        // correct by the teacher.
        assertEquals(3, zeile(h, "Auer Ben").getPunkteIst());
        h.loadTestAntworten();
        assertEquals(Score.TEILWEISE_OK_Lehrer, h.getTestAntworten().get(0).getBewertung());
        // Automatic rescoring of this detail replaces the teacher's 2 points, so 3 becomes 1
        // again; deleting the answer afterwards leaves none.
        h.rescoreAutomatic();
        assertEquals(1, zeile(h, "Auer Ben").getPunkteIst());
        h.loadTestAntworten();
        h.delAnswer(h.getTestAntworten().get(0).getId(), aufsatz.getId());
        h.loadTestAntworten();
        assertTrue(h.getTestAntworten().isEmpty());
        h.toggleFeedbackMode();
        // toggleFeedbackMode switches the handler to BEISPIELSAMMLUNG, and edit then opens the
        // editor page.
        assertEquals(SHOWMODE.BEISPIELSAMMLUNG, h.getShowMode());
        h.edit();
        assertEquals(List.of("/makeLetto/edit.jsf"), redirects);
    }

    @Test
    void versucheSperrenSchliessenOeffnenLoeschenUndAnlegen() {
        // anna's attempt stays open with a focus loss recorded.
        schreiben("anna", false).focusLostNoResponse();
        TestRunningHandler h = lehrer();
        int id = zeile(h, "Berger Anna").getId();
        // The first call clears the focus loss without finishing the attempt; the second call sets
        // the focus loss again, so the call toggles.
        h.sperrenTestVersuch(id);
        VersuchResultDto anna = zeile(h, "Berger Anna");
        assertFalse(anna.isFocusLost() || anna.isFinished());
        assertTrue(anna.isFocusLostCleared());
        h.sperrenTestVersuch(id);
        assertTrue(zeile(h, "Berger Anna").isFocusLost());
        h.reOpenTestVersuch(id);
        assertFalse(zeile(h, "Berger Anna").isFinished());
        h.blockAllTestVersuche();
        // Blocking all attempts finishes anna's attempt; Ben, who never started, also shows a
        // finished attempt with an id and 8 points to reach.
        assertTrue(zeile(h, "Berger Anna").isFinished());
        VersuchResultDto ben = zeile(h, "Auer Ben");
        assertTrue(ben.isFinished() && ben.getId() > 0);
        assertEquals(8, ben.getPunkteSoll());
        h.setVersuchResultDto(zeile(h, "Berger Anna"));
        h.getVersuchResultDto().setIndexStartQuestion("2");
        // The start question typed into the row is written to the stored attempt.
        h.setStartReihenfolge();
        assertEquals("2", em.find(TestVersuch.class, id).getIndexStartQuestion());
        h.delTestVersuch(id);
        // Deleting removes the entity, but anna keeps a row with id 0; createTestVersuch then
        // gives her a new, open attempt.
        assertNull(em.find(TestVersuch.class, id));
        assertEquals(0, zeile(h, "Berger Anna").getId());
        h.createTestVersuch(3);
        assertTrue(zeile(h, "Berger Anna").getId() > 0);
        assertFalse(zeile(h, "Berger Anna").isFinished());
    }

    @Test
    void imDetailDialogZumNaechstenSchuelerUndZurNaechstenFrage() {
        schreiben("anna", true);
        schreiben("ben", true);
        TestRunningHandler h = lehrer();
        List<DetailResultlDto> ben = zeile(h, "Auer Ben").getDetails();
        h.setDetailFeedback(zeile(h, "Berger Anna").getDetails().get(1));
        // From anna's second detail, the next student is Ben at the same question; Ben is the last
        // row, so a second call stays on his detail, and rescoreNextBp moves on to his next
        // question.
        h.rescoreNextUser(1);
        assertEquals(ben.get(1).getId(), h.getInputQuestion().getTestDetail().getId());
        h.rescoreNextUser(1);
        assertEquals(ben.get(1).getId(), h.getInputQuestion().getTestDetail().getId());
        h.rescoreNextBp(1);
        assertEquals(ben.get(2).getId(), h.getInputQuestion().getTestDetail().getId());
    }

    @Test
    void punkteInDieEingabetabelleTippen() {
        schreiben("anna", true);
        TestRunningHandler h = lehrer();
        h.showResultsInput();
        VersuchResultDto anna = zeile(h, "Berger Anna");
        // The input table shows four details per row.
        assertEquals(4, anna.getDetails().size());
        anna.getDetails().get(3).setPoints(2);
        beans.put("v", anna);
        DynamicColumn col = mock(DynamicColumn.class);
        // Column 3 edits the fourth detail: anna's earlier 1 point plus the typed 2 gives 3.
        when(col.getIndex()).thenReturn(3);
        CellEditEvent ev = mock(CellEditEvent.class);
        when(ev.getColumn()).thenReturn(col);
        h.onErgEdit(ev);
        assertEquals(3, zeile(h, "Berger Anna").getPunkteIst());
        assertEquals(2, zeile(h, "Berger Anna").getDetails().get(3).getPoints());
        // Picks a column whose detail has id 0 (column 1 if its id is 0, otherwise column 2);
        // editing it ends with a message containing "nicht enthalten".
        when(col.getIndex()).thenReturn(anna.getDetails().get(1).getId() == 0 ? 1 : 2);
        h.onErgEdit(ev);
        assertTrue(meldungen().contains("nicht enthalten"));
    }

    @Test
    void testBeendenBewertetOffeneUndNichtBegonneneVersuche() {
        schreiben("anna", false);
        TestRunningHandler h = lehrer();
        // With scoreNotStartedTests set, stopTest also finishes Ben's attempt, which was never
        // started, and grades it "Nicht genügend"; anna's open attempt is finished with her 1
        // point.
        h.setScoreNotStartedTests(true);
        h.stopTest();
        h.showResults();
        VersuchResultDto anna = zeile(h, "Berger Anna"), ben = zeile(h, "Auer Ben");
        assertTrue(anna.isFinished() && ben.isFinished());
        assertEquals(1, anna.getPunkteIst());
        assertEquals("Nicht genügend", ben.getNote());
        h.closeTest();
        // After stopping, closeTest only reports that the test is already closed.
        assertTrue(meldungen().contains("bereits geschlossen"));
    }

    @Test
    void noteIstDieBewertungMitDemHoechstenErreichtenMindestprozentsatz() {
        TestRunningHandler h = lehrer();
        int id = h.createTestVersuch(3);
        // With 8 points to reach, 7.0 (87.5 %) is still "Sehr gut" but 6.99 is "Gut", and 4.0 (50
        // %) is "Genügend" but 3.99 is "Nicht genügend", so each grade starts exactly at its
        // percentage.
        for (Object[] f : new Object[][]{{7.0, "Sehr gut"}, {6.99, "Gut"}, {4.0, "Genügend"}, {3.99, "Nicht genügend"}}) {
            // Writes the points straight through the test's entity manager in its own transaction;
            // showResults then reloads the rows.
            em.getTransaction().begin();
            em.find(TestVersuch.class, id).setPunkteIst((double) f[0]);
            em.find(TestVersuch.class, id).setPunkteSoll(8);
            em.getTransaction().commit();
            h.showResults();
            assertEquals(f[1], zeile(h, "Berger Anna").getNote());
        }
    }

    @Test
    void findNextHelperUeberspringtZeilenOhneDetailUndGibtAmEndeNull() {
        DetailResultlDto d1 = new DetailResultlDto(), d3 = new DetailResultlDto();
        VersuchResultDto v1 = new VersuchResultDto(), v2 = new VersuchResultDto(), v3 = new VersuchResultDto();
        v1.setDetails(List.of(d1));
        v2.setDetails(List.of());
        v3.setDetails(List.of(d3));
        TestGruppeResultsDto a = new TestGruppeResultsDto(1, "A"), b = new TestGruppeResultsDto(2, "B");
        a.getVersuche().addAll(List.of(v1, v2));
        b.getVersuche().add(v3);
        // From v1, the next user skips v2, which has no details, and crosses into group b to reach
        // d3.
        assertSame(d3, new FindNextHelper(a, v1, d1, List.of(a, b)).findNextUser(1).getTd());
        // v3 is the last row, so there is no next user; stepping back one question from the first
        // detail also gives null.
        assertNull(new FindNextHelper(b, v3, d3, List.of(a, b)).findNextUser(1));
        assertNull(new FindNextHelper(a, v1, d1, List.of(a, b)).findNextBp(-1));
    }
}
