/*
 * Tests login, the tests and questions shown on the main page for each role, the handler's
 * start-up for teachers and students, group colours, back navigation in the moodle bean and
 * ConfigBean lookups on the demo data. Three users, lehrer, gast and anna, stand for teacher,
 * guest teacher and student.
 */
package letto;

import at.letto.testquestion.handler.TestRunningHandler;
import daten.database.Activity;
import letto.login.Login;
import makeLettoWeb.dialoge.ConfigBean;
import org.junit.jupiter.api.Test;
import at.letto.tests.dto.TestVersuchDto;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class BasisTest extends TestBasis {

    /**
     * Builds the main page bean for the user without a handler and returns the names of the tests
     * it lists, in order.
     */
    private List<String> testNamen(String user) {
        moodle main = new moodle();
        main.setLogin(login(user));
        main.setEm(em);
        return main.getTests().stream().map(daten.database.Test::getName).collect(Collectors.toList());
    }

    @Test
    void anmeldenMitLeeremUndUnbekanntemNamenGibtMeldung() {
        Login login = new Login();
        login.setEm(em);
        // An empty name and then an unknown name each add one message and set no user and no
        // redirect.
        login.login();
        login.setName("niemand");
        login.login();
        assertNull(login.getUser());
        assertEquals(2, meldungen.size());
        assertTrue(redirects.isEmpty());
        login.setName("anna");
        login.login();
        // anna is a student, and a successful login redirects to /main.jsf.
        assertTrue(login.isSchueler());
        assertFalse(login.isLehrer());
        assertEquals(List.of("/main.jsf"), redirects);
    }

    @Test
    void hauptseiteZeigtDieTestsDerKlassenUndDemLehrerDieFragen() {
        // All three users see the same two tests of their classes in this order.
        assertEquals(List.of("Schularbeit", "Uebung 1"), testNamen("lehrer"));
        assertEquals(List.of("Schularbeit", "Uebung 1"), testNamen("gast"));
        assertEquals(List.of("Schularbeit", "Uebung 1"), testNamen("anna"));
        moodle main = new moodle();
        main.setLogin(login("lehrer"));
        main.setEm(em);
        // Only the teacher gets the question activities; the student's list is empty.
        assertEquals(List.of("Ohmsches Gesetz"), main.getFragen().stream().map(Activity::getName).collect(Collectors.toList()));
        main.setLogin(login("anna"));
        assertTrue(main.getFragen().isEmpty());
    }

    @Test
    void handlerOhneLizenzStartetMitTestbaumNurFuerLehrer() {
        TestRunningHandler lehrer = handler("lehrer");
        // Without a licence the teacher gets a test tree with six children but no question-load
        // setting, and the student gets no tree.
        assertEquals(6, lehrer.getTestRoot().getChildCount());
        assertNull(lehrer.getConfQuestionLoad());
        assertNull(handler("anna").getTestRoot());
    }

    @Test
    void lehrerUndGastlehrerSindVortragendeSchuelerNicht() {
        TestRunningHandler lehrer = handler("lehrer");
        lehrer.loadTest(1);
        assertTrue(lehrer.isTestMenue());
        assertTrue(lehrer.isVortragender());
        TestRunningHandler gast = handler("gast");
        gast.loadTest(1);
        assertTrue(gast.isTestMenue());
        assertTrue(gast.isVortragender());
        TestRunningHandler anna = handler("anna");
        anna.loadTest(1);
        assertFalse(anna.isTestMenue());
        assertFalse(anna.isVortragender());
    }

    @Test
    void schuelerGruppenUndGruppenFarbe() {
        TestRunningHandler h = handler("lehrer");
        h.loadSchuelerGruppen(em.find(Activity.class, 1));
        // Group names per user id of the activity.
        assertEquals(Map.of(3, "G1", 4, "G2"), h.getSchuelerGruppen());
        h.loadTest(1);
        // Without an attempt the colour is empty; group 2 maps to red and an unknown group such as
        // 99 to black.
        assertEquals("", h.getGruppenFarbe());
        TestVersuchDto v = new TestVersuchDto();
        v.setIdTestGruppe(2);
        h.setTestVersuch(v);
        assertEquals("red", h.getGruppenFarbe());
        v.setIdTestGruppe(99);
        assertEquals("black", h.getGruppenFarbe());
    }

    @Test
    void zurueckRuftDieVorigeAnsichtErneutAuf() {
        TestRunningHandler h = handler("anna");
        moodle main = h.getMain();
        // Each setViewName pushes a view with the call that rebuilds it; navigateForce returns to
        // the previous one and repeats trApi.loadTest(2) through the beans map, so test 2 is
        // loaded again.
        main.setViewName("testsDto/testStart", "trApi", "loadTest", 2);
        main.setViewName("testsDto/testfrage", "trApi", "continueTest");
        main.navigateForce();
        assertEquals("testsDto/testStart", main.getViewName());
        assertEquals(2, h.getTest().getId());
        main.navigateForce();
        // With no earlier view left, the view name becomes empty.
        assertEquals("", main.getViewName());
    }

    @Test
    void einstellungenAlsTextOderWahrheitswert() {
        ConfigBean config = new ConfigBean();
        // Switch settings come back as Boolean, text settings as String, and the CSV separator
        // defaults to ";".
        assertEquals(Boolean.FALSE, config.get("showTestResults"));
        assertEquals(";", config.getCsvTrennzeichen());
        // A system property overrides the setting; finally removes it so later tests don't see it.
        System.setProperty("dialogSize", "800;500");
        try {
            assertEquals("800;500", config.get("dialogSize"));
        } finally {
            System.clearProperty("dialogSize");
        }
    }
}
