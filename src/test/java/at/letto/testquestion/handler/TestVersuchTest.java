/*
 * Tests the attempt lifecycle of TestRunningHandler on the in-memory demo database: loading a
 * test, starting an attempt with or without password, moving between questions, storing answers,
 * submitting and viewing results. Several cases first change the stored Test through testAendern
 * (time limit, stay-in-window, stop date, anonymity) and then check how the handler reacts. They
 * compare the handler's DTO with the entity reread by versuchInDb. The last cases call
 * TestsService directly for the availability window, closing a test and choosing a group.
 */
package at.letto.testquestion.handler;

import at.letto.testquestion.service.ConnectionTimer;
import at.letto.testquestion.service.TestsService;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tests.dto.TestEigenschaftsDto;
import at.letto.tests.dto.TestInhaltDto;
import at.letto.tests.dto.TestVersuchDto;
import daten.database.TestVersuch;
import letto.TestBasis;
import letto.config.application.ConfigApplication;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class TestVersuchTest extends TestBasis {

    /**
     * Runs r between begin and commit of the EntityManager's own transaction, so changes to
     * managed entities reach H2 before the handler reads them again.
     */
    private void aendern(Runnable r) {
        em.getTransaction().begin();
        r.run();
        em.getTransaction().commit();
    }

    /**
     * Passes the managed Test entity to c inside aendern, so setters called by c are committed
     * without an explicit merge.
     */
    private void testAendern(int idTest, Consumer<daten.database.Test> c) {
        aendern(() -> c.accept(em.find(daten.database.Test.class, idTest)));
    }

    /** anna öffnet Uebung 1 mit dem Passwort und startet einen Versuch */
    private TestRunningHandler uebungStarten() {
        TestRunningHandler h = handler("anna");
        h.loadTest(2);
        // The password must be set before startTest; without it startTest only adds "Falsches
        // Testpasswort!" and creates no attempt.
        h.setPasswortTest("geheim");
        h.startTest();
        return h;
    }

    /**
     * Looks the entity up by the id of the handler's current attempt and refreshes it, so
     * assertions see the stored row rather than the managed copy; it needs a started attempt,
     * because getId() is called on the handler's DTO.
     */
    private TestVersuch versuchInDb(TestRunningHandler h) {
        TestVersuch v = em.find(TestVersuch.class, h.getTestVersuch().getId());
        em.refresh(v);
        return v;
    }

    private String ansicht(TestRunningHandler h) {
        return h.getMain().getViewName();
    }

    @Test
    void annaSchreibtUebungMitPasswortUndSiehtIhrePunkte() {
        TestRunningHandler h = handler("anna");
        h.loadTest(2);
        h.startTest();
        assertTrue(meldungen().contains("Falsches Testpasswort!"));
        assertNull(h.getTestVersuch());

        // With the right password the first question page opens on an attempt of six questions.
        h.setPasswortTest("geheim");
        h.startTest();
        assertEquals("testsDto/testfrage", ansicht(h));
        assertEquals(6, h.getAnzahlFragen());
        h.nextQuestion();
        h.getInputQuestion().getSubQuestions().get(0).setAnswerTextSubQuest("Wien");
        h.storeAnswerWeb();
        assertEquals("Primzahl", h.getInputQuestion().getAngabe().getName());
        // closeTestMsg only leads to the testFinish confirmation view; closeTestVersuch finishes
        // the attempt and shows the result view.
        h.closeTestMsg();
        assertEquals("testsDto/testFinish", ansicht(h));
        h.closeTestVersuch();
        assertEquals("testsDto/testresult", ansicht(h));
        assertTrue(h.getTestVersuch().isFinished());
        assertEquals(1.0, h.getTestVersuch().getPunkteIst(), 1e-9);
        assertEquals(13.0, h.getTestVersuch().getPunkteSoll(), 1e-9);

        // The exercise allows a second attempt but not a third: after two finished attempts
        // startTest gives the handler no attempt.
        assertTrue(h.isNewTestVersuchAvailable());
        h.startTest();
        h.closeTestVersuch();
        h.startTest();
        assertNull(h.getTestVersuch());
        assertFalse(h.isNewTestAvailable());
        assertEquals(2, h.getTestVersuche(3).size());
    }

    @Test
    void benSchreibtSchularbeitInGruppeAOderBMitEinerPoolfrage() {
        TestRunningHandler h = handler("ben");
        h.loadTest(1);
        h.startTest();
        TestVersuchDto v = h.getTestVersuch();
        // Question ids of the first section of the drawn attempt; because they go into a set, a
        // size of 3 means three distinct questions.
        Set<Integer> fragen = v.getBereiche().get(0).getTestDetails().stream().map(TestDetailDto::getIdTestFrage).collect(Collectors.toSet());
        assertEquals(3, fragen.size());
        // The drawn group is not fixed, so both branches are checked: group 1 holds questions 1
        // and 4 plus exactly one of 2 and 3 (the XOR), group 2 holds 5 and 8 plus exactly one of 6
        // and 7.
        if (v.getIdTestGruppe() == 1) assertTrue(fragen.containsAll(List.of(1, 4)) && (fragen.contains(2) ^ fragen.contains(3)));
        else assertTrue(v.getIdTestGruppe() == 2 && fragen.containsAll(List.of(5, 8)) && (fragen.contains(6) ^ fragen.contains(7)));

        h.closeTestVersuch();
        assertEquals("testsDto/testresult", ansicht(h));
        // After submitting this test, opening one of its questions is refused with the
        // resultsForbidden view.
        h.selQuestion(v.getBereiche().get(0).getTestDetails().get(0));
        assertEquals("testsDto/resultsForbidden", ansicht(h));
    }

    @Test
    void naechsteFrageFuehrtNachDerLetztenZurAbgabe() {
        TestRunningHandler h = uebungStarten();
        // From question 1 each nextQuestion moves one step and bpNrSchueler follows as 2, 3, up to
        // 6.
        for (int i = 1; i < 6; i++) {
            h.nextQuestion();
            assertEquals(i + 1, h.getInputQuestion().getTestDetail().getBpNrSchueler());
        }
        // A further step after question 6 leads to the submission page instead of wrapping around.
        h.nextQuestion();
        assertEquals("testsDto/testFinish", ansicht(h));
    }

    @Test
    void offenerVersuchWirdAnDerStartfrageGeoeffnetFortgesetztUndAbgebrochen() {
        TestVersuchDto v = uebungStarten().getTestVersuch();
        // The start index is written as a string straight into the database, as an earlier session
        // would have left it.
        aendern(() -> em.find(TestVersuch.class, v.getId()).setIndexStartQuestion("3"));

        TestRunningHandler h = handler("anna");
        h.loadAndStartTest(2);
        assertEquals("testsDto/testfrage", ansicht(h));
        // Index "3" opens the detail at list position 2, so the stored index counts from 1.
        assertEquals(v.getBereiche().get(0).getTestDetails().get(2).getId(), h.getInputQuestion().getTestDetail().getId());
        // Reopening a running attempt adds a protocol entry starting with "F:".
        assertTrue(versuchInDb(h).getFocusLostProtokoll().startsWith("F:"));

        // Records the start page together with the bean, method and argument that rebuild it, as
        // navigation would before continueTest.
        h.getMain().setViewName("testsDto/testStart", "trApi", "loadTest", 2);
        h.continueTest();
        assertEquals("testsDto/testfrage", ansicht(h));
        int n = meldungen.size();
        h.cancelTest();
        assertEquals(n + 1, meldungen.size());
    }

    @Test
    void zeitlimitSchliesstDenVersuch() {
        // Once the time limit is on, a poll of the remaining time finishes the attempt and
        // redirects to /main.jsf, which the mocked ExternalContext records.
        testAendern(2, t -> t.setBegrenzung(true));
        TestRunningHandler h = uebungStarten();
        h.onPollRemainingTime();
        assertTrue(versuchInDb(h).isFinished());
        assertEquals(List.of("/main.jsf"), redirects);
    }

    @Test
    void fensterVerlassenSperrtDenVersuch() {
        testAendern(2, t -> {
            t.setDontLeave(true);
            t.setFocuslostOnSizeChange(true);
        });
        TestRunningHandler h = uebungStarten();
        assertTrue(h.isFocusLostOnSizeChange());
        TestVersuchDto v = h.getTestVersuch();
        // With dontLeave set, a window change takes the attempt from the handler, shows the start
        // page and finishes the stored attempt with an "X:" entry.
        h.windowChange();
        assertNull(h.getTestVersuch());
        assertEquals("testsDto/testStart", ansicht(h));
        assertTrue(h.isFocusLost());
        TestVersuch db = em.find(TestVersuch.class, v.getId());
        assertTrue(db.isFinished() && db.getFocusLostProtokoll().contains("X:"));
    }

    @Test
    void ohneVerbindungWirdDerVersuchGesperrt() throws Exception {
        assertNull(uebungStarten().getConnectionTimer());
        testAendern(2, t -> t.setDontLeave(true));
        TestRunningHandler h = handler("anna");
        h.loadAndStartTest(2);
        int id = h.getTestVersuch().getId();
        // A poll right after the start is within the allowed pause and locks nothing.
        h.pollConnectionTimer();
        assertFalse(versuchInDb(h).isFocusLost());

        // lastPoll is private, so reflection moves it MAX_PAUSE plus one second into the past to
        // simulate a lost connection without waiting.
        Field lastPoll = ConnectionTimer.class.getDeclaredField("lastPoll");
        lastPoll.setAccessible(true);
        lastPoll.set(h.getConnectionTimer(), new Date(System.currentTimeMillis() - ConnectionTimer.MAX_PAUSE - 1000));
        h.pollConnectionTimer();
        assertEquals("testsDto/testStart", ansicht(h));
        TestVersuch db = em.find(TestVersuch.class, id);
        em.refresh(db);
        assertTrue(db.isFocusLost() && db.isFinished() && db.getFocusLostProtokoll().contains("NoConn:"));
    }

    @Test
    void stopDatumWaehrendDerBearbeitungBrichtAb() {
        TestRunningHandler h = uebungStarten();
        // The stop date is set one second in the past after the attempt has started, so the next
        // store runs into it.
        testAendern(2, t -> {
            t.setStop(true);
            t.setTestStop(new Date(System.currentTimeMillis() - 1000));
        });
        h.getInputQuestion().getSubQuestions().get(0).setAnswerTextSubQuest("1 A");
        h.storeAnswer();
        assertEquals("testsDto/testTimeErr", ansicht(h));
        assertTrue(meldungen().contains("Test wurde abgebrochen!"));
        TestVersuch db = versuchInDb(h);
        assertTrue(db.isFinished());
        // Every detail holds exactly one answer although only the first question was answered, so
        // the abort stores an answer for each question.
        assertTrue(db.getTestDetails().stream().allMatch(d -> d.getAntworten().size() == 1));
    }

    @Test
    void nachAbgabeInEinerAnderenSitzungWirdNichtsMehrGespeichert() {
        // Storing on a handler with no loaded test is expected to return without throwing.
        handler("anna").storeAnswerWeb();
        TestRunningHandler h = uebungStarten();
        // Marks the attempt finished in the database behind the handler, as a submission in
        // another session would.
        aendern(() -> em.find(TestVersuch.class, h.getTestVersuch().getId()).setFinished(true));
        h.getInputQuestion().getSubQuestions().get(0).setAnswerTextSubQuest("5 A");
        h.storeAnswerWeb();
        assertEquals("testsDto/testresult", ansicht(h));
        assertTrue(versuchInDb(h).getTestDetails().stream().allMatch(d -> d.getAntworten().isEmpty()));
    }

    @Test
    void lehrerLegtDenVersuchFuerSchuelerUndGruppeAn() {
        TestRunningHandler h = handler("lehrer");
        h.loadTest(1);
        // The teacher starts the attempt for user 4 in group 2; the stored attempt carries that
        // user and group, not the teacher.
        h.startTest(4, 2);
        TestVersuch db = versuchInDb(h);
        assertEquals(4, db.getUser().getId());
        assertEquals(2, db.getTestGruppe().getId());
    }

    @Test
    void anonymerTestZeigtDieAnonymeSeite() {
        testAendern(2, t -> t.setAnonym(true));
        TestRunningHandler h = uebungStarten();
        // The handler works on an anonymous child attempt with an empty user name; the parent,
        // found through idParentAnonym, belongs to anna (user 3) and points back through
        // idVersuchAnonym.
        TestVersuchDto kind = h.getTestVersuch();
        assertEquals("", kind.getUsername());
        TestVersuch eltern = em.find(TestVersuch.class, kind.getIdParentAnonym());
        assertEquals(kind.getId(), eltern.getIdVersuchAnonym());
        assertEquals(3, eltern.getUser().getId());

        // Submitting shows the anonymous result page, finishes both attempts and resets the
        // parent's link to 0.
        h.closeTestVersuch();
        assertEquals("testsDto/testresultAnonym", ansicht(h));
        em.refresh(eltern);
        assertTrue(eltern.isFinished());
        assertEquals(0, eltern.getIdVersuchAnonym());
        assertTrue(em.find(TestVersuch.class, kind.getId()).isFinished());
    }

    @Test
    void testIstNurImZeitfensterVerfuegbarUndWirdEinmalGeschlossen() {
        TestsService ts = ConfigApplication.services.testsService;
        TestEigenschaftsDto t = new TestEigenschaftsDto();
        Date jetzt = new Date();
        Date vorher = new Date(jetzt.getTime() - 60000);
        // A start one minute after jetzt means not yet available.
        t.setTestStart(new Date(jetzt.getTime() + 60000));
        assertFalse(ts.isTestAvailable(t, jetzt));
        // Start and stop both one minute before jetzt still count as available while the stop flag
        // is false; only setting the flag ends availability.
        t.setTestStart(vorher);
        t.setTestStop(vorher);
        assertTrue(ts.isTestAvailable(t, jetzt));
        t.setStop(true);
        assertFalse(ts.isTestAvailable(t, jetzt));

        // closeTest sets the stop flag; a second close of the same DTO throws with this message.
        TestInhaltDto test = ts.closeTest(ts.loadTestInhalt(1));
        assertTrue(test.getTestEigenschaften().isStop());
        RuntimeException e = assertThrows(RuntimeException.class, () -> ts.closeTest(test));
        assertEquals("Der Test ist bereits geschlossen!", e.getMessage());
    }

    @Test
    void neueVersucheKommenInDieGruppeMitDenWenigstenVersuchen() {
        TestsService ts = ConfigApplication.services.testsService;
        // After two calls for test 1, users 3 and 4 hold two attempts in total, one in group 1 and
        // one in group 2.
        ConfigApplication.services.testsServiceDatabase.insertNotwendigeSchuelerVersuche(Set.of(1));
        ConfigApplication.services.testsServiceDatabase.insertNotwendigeSchuelerVersuche(Set.of(1));
        List<TestVersuchDto> alle = ts.findTestVersucheByUserId(3, 1);
        alle.addAll(ts.findTestVersucheByUserId(4, 1));
        assertEquals(2, alle.size());
        assertEquals(Set.of(1, 2), alle.stream().map(TestVersuchDto::getIdTestGruppe).collect(Collectors.toSet()));

        TestInhaltDto test = ts.loadTestInhalt(1);
        // One more attempt in group 1 gives group 1 two attempts against one in group 2, so with
        // -1 in that argument the service picks group 2.
        ts.createTestVersuch(test, 1, 1, false);
        assertEquals(2, ts.createTestVersuch(test, 2, -1, false).getIdTestGruppe());
    }
}
