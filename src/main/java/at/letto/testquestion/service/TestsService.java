/*
 * Maps the test entities to DTOs and manages test attempts over the Datenbank passed in. Attempts
 * are created with one question drawn from each question pool and rescored through the shared
 * tdService, after which their point totals are summed. The results tables for teachers are built
 * here too. Reads use db.getEm() directly. Changes run in lambdas passed to db.write, which look
 * the entity up again by id and return the changed object. An anonymous test stores each attempt
 * as a pair: an attempt without a user that holds the details, and a parent attempt with the user,
 * linked by idVersuchAnonym and idParentAnonym.
 */
package at.letto.testquestion.service;

import at.letto.dto.ObjAndMsg;
import at.letto.dto.enums.AnswerMode;
import at.letto.dto.enums.Score;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.testresult.EditResultsDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.tests.dto.TestBereichDetailsDto;
import at.letto.tests.dto.TestBereichDto;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tests.dto.TestEigenschaftsDto;
import at.letto.tests.dto.TestFrageDto;
import at.letto.tests.dto.TestGruppeDto;
import at.letto.tests.dto.TestGruppierungDto;
import at.letto.tests.dto.TestInhaltDto;
import at.letto.tests.dto.TestVersuchDto;
import at.letto.tools.LettoConfigDto;
import daten.database.Test;
import daten.database.TestAntwort;
import daten.database.TestBereich;
import daten.database.TestDetail;
import daten.database.TestFrage;
import daten.database.TestGruppe;
import daten.database.TestVersuch;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BewertungDTO;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.HeaderFrageDto;
import at.letto.testquestion.dto.testresult.HeaderResultsDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import daten.database.LehrerKlasse;
import daten.database.SchuelerGruppe;
import daten.database.SchuelerKlasse;
import daten.database.User;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import letto.config.application.ConfigApplication;
import daten.tools.VectorTools;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TreeMap;
import letto.config.application.Datenbank;

public class TestsService {

    /**
     * Database access shared by every instance method; the static mappers never use it.
     */
    private final Datenbank db;

    public TestsService(Datenbank db) {
        this.db = db;
    }

    /** Entity -> DTO: TestDetail mit aktueller Antwort (neueste TestAntwort) */
    public static TestDetailDto toDto(TestDetail d) {
        TestDetailDto dto = new TestDetailDto();
        // The detail reaches its question only through its TestFrage, so getFrage() and
        // getQuestion() must be set on a loaded detail.
        daten.database.Question q = d.getFrage().getQuestion();
        User u = d.getTestVersuch().getUser();
        dto.setId(d.getId());
        dto.setIdQuestion(q.getId());
        dto.setIdTestFrage(d.getFrage().getId());
        dto.setIdTestVersuch(d.getTestVersuch().getId());
        // Attempts of anonymous tests have no user, so the user fields stay unset for their
        // details.
        if (u != null) {
            dto.setIdUser(u.getId());
            dto.setUser(u.getFullName2());
        }
        dto.setSelektor(d.getSelektor());
        dto.setDataset(d.getDataset());
        dto.setPoints(d.getPoints());
        dto.setPointsQuestion(q.getPunkte());
        dto.setFragenname(q.getName());
        // Stored file names are one per line; an empty field yields an empty list instead of a
        // list with one blank name.
        dto.setFiles(at.letto.tools.Cmd.isEmpty(d.getFiles()) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(d.getFiles().split("\n"))));
        if (d.getAntworten() != null)
            d.getAntworten().stream().max(Comparator.comparingInt(TestAntwort::getId)).ifPresent(a -> dto.setTestAntwort(toDto(a)));
        dto.setIndividualFeedback(d.getIndividualFeedback());
        dto.setFeedbackFilename(d.getFeedbackFilename());
        dto.setFeedbackMd5(d.getFeedbackMd5());
        return dto;
    }
    /** Entity -> DTO: TestAntwort, sqAntworten aus sqJson */
    public static TestAntwortDto toDto(TestAntwort a) {
        TestAntwortDto dto = new TestAntwortDto();
        dto.setId(a.getId());
        dto.setIdTestDetail(a.getTestDetail().getId());
        dto.setDatum(a.getDatum());
        dto.setPoints(a.getPoints());
        dto.setBewertung(a.getBewertung());
        dto.setManuellScored(a.isManuellScored());
        dto.setUserReScore(a.getUserReScore());
        if (a.getSqJson() != null)
            dto.setSqAntworten(at.letto.tools.JSON.jsonToObj(a.getSqJson(), new ArrayList<at.letto.testquestion.dto.SqAntwortDto>() {}.getClass().getGenericSuperclass()));
        return dto;
    }
    /** Entity -> DTO: Test mit Eigenschaften und Gruppen */
    public static TestInhaltDto toDto(Test t) {
        TestInhaltDto dto = new TestInhaltDto();
        dto.setId(t.getId());
        // Id and idTest carry the same value here.
        dto.setIdTest(t.getId());
        dto.setTestEigenschaften(eigenschaften(t));
        // Each group becomes its Bereiche, and each Bereich becomes its questions grouped by
        // gruppierung in a TreeMap. The groupings therefore come out in ascending number. For
        // example, questions with groupings 2, 0, 2 and 1 give the lists [0], [1] and [2, 2]. All
        // questions with grouping 0 share one list.
        dto.setTestGruppen(t.getGruppen().stream().map(g -> new TestGruppeDto(g.getId(), g.getBereiche().stream()
                .map(b -> new TestBereichDto(b.getFragen().stream().collect(Collectors.groupingBy(TestFrage::getGruppierung, TreeMap::new,
                        Collectors.mapping(f -> new TestFrageDto(f.getId(), f.getQuestion().getName(), f.getGruppierung()), Collectors.toList())))
                        .values().stream().map(TestGruppierungDto::new).collect(Collectors.toList())))
                .collect(Collectors.toList()))).collect(Collectors.toList()));
        return dto;
    }

    private static TestEigenschaftsDto eigenschaften(Test t) {
        TestEigenschaftsDto e = new TestEigenschaftsDto();
        // The teacher class id comes from the test's activity, so a test must have an activity
        // with a LehrerKlasse.
        e.setIdLk(t.getActivity().getLehrerKlasse().getId());
        e.setName(t.getName());
        e.setPassword(t.getPassword());
        e.setMode(t.getMode());
        e.setAnonym(t.isAnonym());
        e.setStop(t.isStop());
        e.setTestStart(t.getTestStart());
        e.setTestStop(t.getTestStop());
        e.setTestResults(t.getTestResults());
        e.setErlaubteVersuche(t.getErlaubteVersuche());
        e.setOnRamp(t.isOnRamp());
        e.setFeedback(t.getFeedback());
        e.setBegrenzung(t.isBegrenzung());
        e.setDauer(t.getDauer());
        e.setFixReihenfolge(t.isFixReihenfolge());
        e.setPathToDocuments(t.getPathToDocuments());
        e.setDontLeave(t.isDontLeave());
        e.setFocuslostOnSizeChange(t.isFocuslostOnSizeChange());
        return e;
    }
    /** Entity -> DTO: TestVersuch mit Bereichen und Details */
    public static TestVersuchDto toDto(TestVersuch v) {
        TestVersuchDto dto = new TestVersuchDto();
        dto.setId(v.getId());
        // 0 marks an attempt without a group.
        dto.setIdTestGruppe(v.getTestGruppe() == null ? 0 : v.getTestGruppe().getId());
        dto.setIdParentAnonym(v.getIdParentAnonym());
        dto.setIdVersuchAnonym(v.getIdVersuchAnonym());
        dto.setUsername(v.getUser() == null ? "" : v.getUser().getName());
        dto.setTest(eigenschaften(v.getTest()));
        dto.setStartDatum(v.getStartdatum());
        dto.setFinished(v.isFinished());
        dto.setFocusLost(v.isFocusLost());
        dto.setFocusLostCleared(v.isFocusLostCleared());
        dto.setFocusLostProtokoll(v.getFocusLostProtokoll());
        dto.setPunkteIst(v.getPunkteIst());
        dto.setPunkteSoll(v.getPunkteSoll());
        dto.setIndexStartQuestion(v.getIndexStartQuestion());
        // LinkedHashMap keeps the Bereiche in the order their first detail appears in the attempt,
        // and the details keep their stored order inside each Bereich.
        Map<Integer, List<TestDetailDto>> bereiche = new LinkedHashMap<>();
        for (TestDetail d : v.getTestDetails())
            bereiche.computeIfAbsent(d.getFrage().getBereich().getId(), b -> new ArrayList<>()).add(toDto(d));
        dto.setBereiche(bereiche.values().stream().map(TestBereichDetailsDto::new).collect(Collectors.toList()));
        return dto;
    }

    /** leert alle Eingaben der Frage */
    public static void clearAnswers(InputQuestion inputQuestion) {
        if (inputQuestion == null) return;
        // Only the entered values, the scored result (ist) and the matching infos are reset; the
        // question structure stays.
        inputQuestion.getSubQuestions().forEach(sq -> {
            sq.getInput().getAnswers().forEach(a -> a.setInput(""));
            sq.getInput().setIst(null);
            sq.setMatchingInfos(null);
        });
    }

    public TestInhaltDto loadTestInhalt(int idTest) {
        Test t = db.getEm().find(Test.class, idTest);
        // Null for an unknown id instead of an exception.
        return t == null ? null : toDto(t);
    }

    /** schließt den Test mit dem aktuellen Zeitpunkt */
    public TestInhaltDto closeTest(TestInhaltDto test) {
        return db.write(em -> {
            Test t = em.find(Test.class, test.getIdTest());
            // A test counts as closed only when stop is set and the stop time is now or earlier. A
            // stop time still in the future can therefore be brought forward to now.
            if (t.isStop() && t.getTestStop() != null && !t.getTestStop().after(new Date()))
                throw new RuntimeException("Der Test ist bereits geschlossen!");
            t.setStop(true);
            t.setTestStop(new Date());
            return toDto(t);
        });
    }

    public boolean isTestAvailable(TestEigenschaftsDto t, Date date) {
        // Start and stop bounds are inclusive. With a start of 8:00 and a date of exactly 8:00,
        // the test is available, and it is also still available at the exact stop time, because
        // only a stop strictly before the date blocks it. A null start or a cleared stop flag
        // removes that bound.
        return (t.getTestStart() == null || !t.getTestStart().after(date))
                && !(t.isStop() && t.getTestStop() != null && t.getTestStop().before(date));
    }

    public boolean isNewTestVersuchAvailable(TestInhaltDto test, List<TestVersuchDto> versuche) {
        // An allowed count of 0 or less means unlimited attempts.
        int erlaubt = test.getTestEigenschaften().getErlaubteVersuche();
        // A new attempt requires every earlier attempt to be finished; an empty list passes. For
        // example, with 2 allowed attempts and 2 finished ones, the size check fails.
        return isTestAvailable(test.getTestEigenschaften(), new Date()) && versuche.stream().allMatch(TestVersuchDto::isFinished)
                && (erlaubt <= 0 || versuche.size() < erlaubt);
    }

    public boolean isAnswerPossible(TestDetailDto testDetail, TestVersuchDto testVersuch, TestEigenschaftsDto t) {
        // An answer is accepted only for a detail of this very attempt, while the attempt is open
        // and the test is inside its time window.
        return testDetail != null && testVersuch != null && testDetail.getIdTestVersuch() == testVersuch.getId()
                && !testVersuch.isFinished() && isTestAvailable(t, new Date());
    }

    public boolean checkTestDetailInTest(int idTestDetail) {
        TestDetail d = db.getEm().find(TestDetail.class, idTestDetail);
        // True only when the detail exists and its question is placed in a Bereich of a test.
        return d != null && d.getFrage().getBereich() != null;
    }
    public String loadDatasetString(int idQuestion, int selektor) {
        daten.database.Question q = db.getEm().find(daten.database.Question.class, idQuestion);
        // A missing question gives an empty dataset string instead of null.
        return q == null ? "" : TestDetailServiceDatabase.datasetString(q.getDatasetDefinitions(), selektor);
    }

    public String getFeedback(Score bewertung) {
        // Teacher scores (_Lehrer) show the same text as automatic scores; every other value,
        // including NotScored, counts as not yet judged.
        switch (bewertung) {
            case OK: case OK_Lehrer: return "Richtig!";
            case TEILWEISE_OK: case TEILWEISE_OK_Lehrer: return "Teilweise richtig!";
            case FALSCH: case FALSCH_Lehrer: return "Leider falsch!";
            case EINHEITENFEHLER: case EINHEITENFEHLER_Lehrer: return "Die Einheit ist falsch!";
            default: return "Noch nicht beurteilt";
        }
    }

    public String getFeedbackColor(TestAntwortDto answer) {
        // No colour for a missing answer, a missing score or NotScored. Correct is green, wrong is
        // red, and partial, unit errors and all other scores are orange.
        if (answer == null || answer.getBewertung() == null || answer.getBewertung() == Score.NotScored) return "";
        switch (answer.getBewertung()) {
            case OK: case OK_Lehrer: return "green";
            case FALSCH: case FALSCH_Lehrer: return "red";
            default: return "orange";
        }
    }

    public List<TestVersuchDto> findTestVersucheByUserId(int idUser, int idTest) {
        // Ordered by id, so the oldest attempt comes first.
        return db.getEm().createQuery("select v from TestVersuch v where v.user.id = :u and v.test.id = :t order by v.id", TestVersuch.class)
                .setParameter("u", idUser).setParameter("t", idTest).getResultStream().map(TestsService::toDto).collect(Collectors.toList());
    }
    public List<TestVersuchDto> findOpenTestVersucheByTestId(int idTest) {
        // Filtering on the entities before mapping avoids building DTOs with all their details for
        // finished attempts.
        return versuche(idTest).stream().filter(v -> !v.isFinished()).map(v -> toDto(v)).collect(Collectors.toList());
    }
    public List<TestVersuchDto> findTestVersucheByTestId(int idTest) {
        return versuche(idTest).stream().map(v -> toDto(v)).collect(Collectors.toList());
    }
    public List<TestVersuchDto> loadTestVersucheSimple(int idTest) {
        return findTestVersucheByTestId(idTest);
    }
    /***
     * legt einen neuen Testversuch an, idGruppe -1 wählt die Gruppe mit den wenigsten Versuchen
     * @return der Versuch, bei anonymen Tests der Versuch ohne Benutzer
     */
    public TestVersuchDto createTestVersuch(TestInhaltDto test, int idUser, int idGruppe, boolean finished) {
        // The entity graph is built and persisted inside write, but converted to a DTO only after
        // write returns.
        return toDto(db.<TestVersuch>write(em -> {
            Test t = em.find(Test.class, test.getIdTest());
            List<TestVersuch> alle = ConfigApplication.repos.testsRepository.findTestVersucheEntities(t.getId());
            // The group with the given id is used when it exists. Otherwise the group with the
            // fewest attempts across all of this test's attempts is taken. For example, if groups
            // A and B have 3 and 2 attempts, B is chosen. get() requires the test to have at least
            // one group.
            TestGruppe g = t.getGruppen().stream().filter(x -> x.getId() == idGruppe).findFirst().orElseGet(() -> t.getGruppen().stream()
                    .min(Comparator.comparingLong(x -> alle.stream().filter(a -> a.getTestGruppe().getId() == x.getId()).count())).get());
            User u = em.find(User.class, idUser);
            // For anonymous tests the attempt holding the details gets no user, so the answers
            // cannot be traced to a student.
            TestVersuch v = neuerVersuch(t, g, t.isAnonym() ? null : u, finished);
            for (TestBereich b : g.getBereiche()) {
                Map<Integer, TestFrage> gezogen = new HashMap<>();
                // For each grouping number above 0 (a pool), one question is drawn at random from
                // its list. Questions with grouping 0 are always included.
                b.getFragen().stream().filter(f -> f.getGruppierung() > 0).collect(Collectors.groupingBy(TestFrage::getGruppierung))
                        .forEach((n, l) -> gezogen.put(n, l.get(VectorTools.random(0, l.size()))));
                for (TestFrage f : b.getFragen()) {
                    // Compared by reference with the drawn question, so only the drawn member of
                    // each pool gets a detail.
                    if (f.getGruppierung() > 0 && gezogen.get(f.getGruppierung()) != f) continue;
                    TestDetail d = new TestDetail();
                    d.setTestVersuch(v);
                    d.setFrage(f);
                    // Points are copied from the TestFrage when the attempt is created, so later
                    // changes to the question do not change the points of existing details.
                    d.setPoints(f.getPunkte());
                    // The selektor chooses the dataset, and the dataset string is stored with the
                    // detail so the attempt keeps its values.
                    d.setSelektor(VectorTools.random(0, 40));
                    d.setDataset(loadDatasetString(f.getQuestion().getId(), d.getSelektor()));
                    d.setAntworten(new ArrayList<>());
                    v.getTestDetails().add(d);
                }
            }
            // Details are added only to the attempt's list and never persisted one by one; they
            // are stored together with the attempt.
            em.persist(v);
            if (t.isAnonym()) {
                TestVersuch p = neuerVersuch(t, g, u, finished);
                em.persist(p);
                // Both attempts are flushed before their ids are read, so the cross links get the
                // ids of the stored rows.
                em.flush();
                // The parent carries the user and points to the anonymous attempt; the anonymous
                // attempt points back to its parent.
                p.setIdVersuchAnonym(v.getId());
                v.setIdParentAnonym(p.getId());
            }
            return v;
        }));
    }

    private static TestVersuch neuerVersuch(Test t, TestGruppe g, User u, boolean finished) {
        TestVersuch v = new TestVersuch();
        v.setTest(t);
        v.setTestGruppe(g);
        v.setUser(u);
        v.setStartdatum(new Date());
        v.setFinished(finished);
        v.setTestDetails(new ArrayList<>());
        return v;
    }

    /***
     * @param anonym bei true wird statt des übergeordneten Versuches eines anonymen Tests der anonyme Versuch geladen
     * @return der Versuch oder null, wenn er nicht zum Test gehört
     */
    public TestVersuchDto loadTestVersuch(int idVersuch, TestInhaltDto test, boolean anonym) {
        TestVersuch v = db.getEm().find(TestVersuch.class, idVersuch);
        // With anonym, a parent attempt is swapped for its anonymous attempt, which holds the
        // details. Without a link, the attempt itself is used.
        if (anonym && v != null && v.getIdVersuchAnonym() > 0) v = db.getEm().find(TestVersuch.class, v.getIdVersuchAnonym());
        // An attempt from another test is rejected with null, the same as an unknown id.
        if (v == null || v.getTest().getId() != test.getIdTest()) return null;
        return toDto(v);
    }

    public TestVersuchDto loadTestVersuchSimple(int idVersuch) {
        return ConfigApplication.repos.testsRepository.findTestVersuchDto(idVersuch).orElse(null);
    }

    public TestVersuchDto adaptTo(TestVersuchDto testVersuch, TestInhaltDto test) {
        // Falls back to the given DTO when the attempt cannot be loaded or belongs to another
        // test.
        return Optional.ofNullable(loadTestVersuch(testVersuch.getId(), test, false)).orElse(testVersuch);
    }

    /** das Detail mit der Nummer indexStartQuestion (ab 1), sonst das erste ohne Antwort, sonst das erste */
    public int getIdNextDetail(TestVersuchDto testVersuch, TestInhaltDto test) {
        // Details of all Bereiche are numbered in one sequence, in the attempt's order.
        List<TestDetailDto> details = testVersuch.getBereiche().stream().flatMap(b -> b.getTestDetails().stream()).collect(Collectors.toList());
        if (details.isEmpty()) return 0;
        try {
            // indexStartQuestion is 1-based: "3" selects the third detail. A null value, text that
            // is not a number, 0 or a value past the end all throw and land in the fallback.
            return details.get(Integer.parseInt(testVersuch.getIndexStartQuestion().trim()) - 1).getId();
        } catch (Exception e) {
            // Fallback to the first detail without an answer, or the first detail when every one
            // is answered.
            return details.stream().filter(d -> d.getTestAntwort() == null).findFirst().orElse(details.get(0)).getId();
        }
    }

    public ObjAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto testVersuch) {
        return saveTestVersuch(testVersuch, false);
    }

    /***
     * speichert die Daten des Versuches ohne seine Details
     * @param anonym bei true werden auch die Verknüpfungen eines anonymen Versuches gespeichert
     */
    public ObjAndMsg<TestVersuchDto> saveTestVersuch(TestVersuchDto testVersuch, boolean anonym) {
        try {
            // Only the status fields and the point totals are copied. Details and answers stay
            // untouched.
            return new ObjAndMsg<>(db.write(em -> {
                TestVersuch v = em.find(TestVersuch.class, testVersuch.getId());
                if (v == null) throw new RuntimeException("Testversuch mit der id = " + testVersuch.getId() + " wurde nicht gefunden!");
                v.setFinished(testVersuch.isFinished());
                v.setFocusLost(testVersuch.isFocusLost());
                v.setFocusLostCleared(testVersuch.isFocusLostCleared());
                v.setFocusLostProtokoll(testVersuch.getFocusLostProtokoll());
                v.setPunkteIst(testVersuch.getPunkteIst());
                v.setPunkteSoll(testVersuch.getPunkteSoll());
                // The anonymous links are overwritten only on request, so an ordinary save cannot
                // change the pairing.
                if (anonym) {
                    v.setIdParentAnonym(testVersuch.getIdParentAnonym());
                    v.setIdVersuchAnonym(testVersuch.getIdVersuchAnonym());
                }
                return toDto(v);
            }));
        } catch (RuntimeException e) {
            // A missing attempt or any failure inside write is returned as an error message
            // instead of being thrown.
            return ObjAndMsg.error(e.getMessage());
        }
    }
    public void saveTestVersuchStartPos(int idVersuch, String indexStartQuestion) {
        aendern(idVersuch, v -> v.setIndexStartQuestion(indexStartQuestion));
    }
    /** leere, abgeschlossene Versuche für alle Schüler der Klasse ohne Versuch */
    public void insertEmptyVersuche(int idTest) {
        // Each new attempt is scored with empty answers and closed one after another, each in its
        // own write.
        insertVersuche(idTest).forEach(id -> schliessen(id, idTest));
    }
    /** offene Versuche für alle Schüler der Klasse ohne Versuch, liefert deren ids */
    public List<Integer> insertVersuche(int idTest) {
        // Only attempts with a user count. For anonymous tests these are the parent attempts, so
        // each student with a parent attempt is skipped.
        Set<Integer> mitVersuch = versuche(idTest).stream().filter(v -> v.getUser() != null).map(v -> v.getUser().getId()).collect(Collectors.toSet());
        TestInhaltDto test = loadTestInhalt(idTest);
        // Each missing student gets an open attempt, with -1 letting createTestVersuch pick the
        // group with the fewest attempts. Every creation is a separate write.
        return schueler(db.getEm().find(Test.class, idTest)).stream().filter(u -> !mitVersuch.contains(u.getId()))
                .map(u -> createTestVersuch(test, u.getId(), -1, false).getId()).collect(Collectors.toList());
    }
    public void delTestVersuch(int idVersuch) {
        db.write(em -> {
            TestVersuch v = em.find(TestVersuch.class, idVersuch);
            // An unknown id is ignored.
            if (v != null) em.remove(v);
            return v;
        });
    }
    /***
     * bewertet die aktuellen Antworten des Versuches neu, summiert die Punkte und schließt ihn bei closeVersuch
     * @param rescoreNotScored Details ohne Antwort erhalten eine bewertete leere Antwort
     */
    public ObjAndMsg<TestVersuchDto> rescoreTestVersuch(int idVersuch, int idTest, boolean closeVersuch, boolean rescoreTestQuestions,
                                                        boolean rescoreNotScored, boolean clearLehrerBeurteilung, LettoConfigDto conf) {
        TestVersuch v = db.getEm().find(TestVersuch.class, idVersuch);
        if (v == null) return ObjAndMsg.error("Testversuch mit der id = " + idVersuch + " wurde nicht gefunden!");
        TestEigenschaftsDto t = eigenschaften(v.getTest());
        TestDetailServiceDatabase tds = ConfigApplication.services.tdService;
        // Decides per detail whether it has an answer at all; the loaded entity v is only read
        // here.
        Map<Integer, TestAntwort> aktuell = aktuelleAntworten(idVersuch);
        for (TestDetail d : v.getTestDetails()) {
            boolean beantwortet = aktuell.containsKey(d.getId());
            // Answered details are rescored only with rescoreTestQuestions, and unanswered ones
            // get a scored empty answer only with rescoreNotScored. With both false, the loop only
            // sums points.
            if (beantwortet ? !rescoreTestQuestions : !rescoreNotScored) continue;
            ObjAndMsg<InputQuestion> q = tds.loadTestQuestion(d.getId());
            // The first failure ends the method with its message. Answers already saved for
            // earlier details stay saved, and the totals are not recomputed.
            if (!q.isOk()) return ObjAndMsg.error(q.getMsg());
            ObjAndMsg<TestAntwortDto> a = beantwortet ? tds.score(AnswerMode.reScore, q.object.getInput(), -1L, clearLehrerBeurteilung, t)
                    : tds.saveAnswer(AnswerMode.beurteilen, q.object.getInput(), false, t);
            if (!a.isOk()) return ObjAndMsg.error(a.getMsg());
            tds.saveStudentAnswerToDB(a.object);
        }
        // The answers are read again after the loop, so the sums include the answers it just
        // saved.
        return new ObjAndMsg<>(db.write(em -> {
            TestVersuch x = em.find(TestVersuch.class, idVersuch);
            Map<Integer, TestAntwort> antworten = aktuelleAntworten(idVersuch);
            // Only the newest answer of each detail counts. For example, details worth 2, 3 and 5
            // points with current answers of 2 and 1.5 give punkteIst 3.5 and punkteSoll 10.
            // Unanswered details add nothing to punkteIst but still count in punkteSoll.
            x.setPunkteIst(antworten.values().stream().mapToDouble(TestAntwort::getPoints).sum());
            x.setPunkteSoll(x.getTestDetails().stream().mapToDouble(TestDetail::getPoints).sum());
            // closeVersuch only ever finishes the attempt; false leaves its state as it was.
            if (closeVersuch) x.setFinished(true);
            return toDto(x);
        }));
    }

    /** die neueste Antwort jedes Details des Versuches */
    private Map<Integer, TestAntwort> aktuelleAntworten(int idVersuch) {
        Map<Integer, TestAntwort> ret = new HashMap<>();
        // Answers come in ascending id order, so a later put replaces an older answer of the same
        // detail and the newest one remains.
        db.getEm().createQuery("select a from TestAntwort a where a.testDetail.testVersuch.id = :v order by a.id", TestAntwort.class)
                .setParameter("v", idVersuch).getResultList().forEach(a -> ret.put(a.getTestDetail().getId(), a));
        return ret;
    }

    public TestResultsDto loadTestResults(ResultsConfigDto conf) { return loadResults(conf, false); }
    public TestResultsDto loadTestResultsInput(ResultsConfigDto conf) { return loadResults(conf, true); }
    public TestResultsDto rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung, int idTest, boolean showAllStudents,
                                          boolean showNoGroups, LettoConfigDto conf) {
        TestEigenschaftsDto t = loadTestInhalt(idTest).getTestEigenschaften();
        TestDetailServiceDatabase tds = ConfigApplication.services.tdService;
        // Every attempt of the test is visited; those without a detail for this TestFrage are
        // skipped.
        for (TestVersuch v : versuche(idTest)) {
            TestDetail d = v.getTestDetails().stream().filter(x -> x.getFrage().getId() == idTestFrage).findFirst().orElse(null);
            if (d == null) continue;
            // Only a question that already has an answer is rescored; a failed load or score is
            // skipped silently.
            ObjAndMsg<InputQuestion> q = aktuelleAntworten(v.getId()).containsKey(d.getId()) ? tds.loadTestQuestion(d.getId()) : null;
            ObjAndMsg<TestAntwortDto> s = q != null && q.isOk() ? tds.score(AnswerMode.reScore, q.object.getInput(), -1L, clearLehrerBeurteilung, t) : null;
            if (s != null && s.isOk()) tds.saveStudentAnswerToDB(s.object);
            // Recomputes the attempt's totals without rescoring other questions and keeps its
            // finished state.
            rescoreTestVersuch(v.getId(), idTest, v.isFinished(), false, false, false, conf);
        }
        ResultsConfigDto rc = new ResultsConfigDto(-1, idTest, showNoGroups);
        rc.setAllStudents(showAllStudents);
        return loadTestResults(rc);
    }
    public ObjAndMsg<VersuchResultDto> rescoreTestVersuchResult(ResultsConfigDto conf) {
        ObjAndMsg<TestVersuchDto> r = rescoreTestVersuch(conf.getIdVersuch(), conf.getIdTest(), conf.isCloseVersuch(), conf.isRescoreTestQuestions(),
                conf.isRescoreNotScored(), conf.isClearLehrerBeurteilung(), conf.getLettoConfigDto());
        return r.isOk() ? versuchResult(conf.getIdVersuch(), conf.isShowNoGroups(), false) : ObjAndMsg.error(r.getMsg());
    }
    public ObjAndMsg<VersuchResultDto> reOpenTestVersuch(ResultsConfigDto conf) {
        aendern(conf.getIdVersuch(), v -> v.setFinished(false));
        return versuchResult(conf.getIdVersuch(), conf.isShowNoGroups(), false);
    }
    /** letzter Versuch des Schülers wird abgeschlossen, ohne Versuch wird ein leerer angelegt */
    public ObjAndMsg<VersuchResultDto> blockTestVersuch(ResultsConfigDto conf) {
        // reduce keeps the last matching attempt in repository order; a student without one gets a
        // new open attempt first.
        int id = versuche(conf.getIdTest()).stream().filter(v -> v.getUser() != null && v.getUser().getId() == conf.getIdUser())
                .reduce((a, b) -> b).map(TestVersuch::getId)
                .orElseGet(() -> createTestVersuch(loadTestInhalt(conf.getIdTest()), conf.getIdUser(), -1, false).getId());
        // Scoring and closing is done by rescoreTestVersuch with closeVersuch set.
        schliessen(id, conf.getIdTest());
        return versuchResult(id, conf.isShowNoGroups(), false);
    }
    /** Sperre nach Fokusverlust umschalten */
    public ObjAndMsg<VersuchResultDto> sperrenTestVersuch(ResultsConfigDto conf) {
        // Toggles the lock. A locked attempt is unlocked, reopened and marked as cleared. An
        // unlocked one is locked and finished. Unlocking reads the old value before changing it.
        aendern(conf.getIdVersuch(), v -> {
            boolean gesperrt = v.isFocusLost();
            v.setFocusLost(!gesperrt);
            v.setFinished(!gesperrt);
            if (gesperrt) v.setFocusLostCleared(true);
        });
        return versuchResult(conf.getIdVersuch(), conf.isShowNoGroups(), false);
    }
    public ObjAndMsg<VersuchResultDto> createTestVersuchResult(ResultsConfigDto conf) {
        TestVersuchDto v = createTestVersuch(loadTestInhalt(conf.getIdTest()), conf.getIdUser(), -1, false);
        return versuchResult(v.getId(), conf.isShowNoGroups(), false);
    }
    /** eingetippte Punkte als Lehrerbeurteilung speichern */
    public ObjAndMsg<VersuchResultDto> editInputResultsTable(EditResultsDto edit) {
        TestVersuch v = db.getEm().find(TestVersuch.class, edit.getIdVersuch());
        // The detail is found by its TestFrage id, so the edited cell names a question, not a
        // detail.
        TestDetail d = v == null ? null : v.getTestDetails().stream().filter(x -> x.getFrage().getId() == edit.getIdTestFrage()).findFirst().orElse(null);
        if (d == null) return ObjAndMsg.error("Die Frage ist in diesem Testversuch nicht enthalten!");
        TestAntwort alt = aktuelleAntworten(v.getId()).get(d.getId());
        // The new answer starts from a copy of the current one, so its sub-answers are kept;
        // without an answer it starts empty.
        TestAntwortDto a = alt == null ? new TestAntwortDto() : toDto(alt);
        double p = edit.getPoints();
        // Within 1% of the full points counts as correct. For example, with 4 points, entering
        // 3.97 gives 4 - 3.97 = 0.03 < 0.04, so OK_Lehrer. Entering 2 gives TEILWEISE_OK_Lehrer,
        // and entering 0 gives FALSCH_Lehrer. More than the full points also gives OK_Lehrer
        // because the difference is negative.
        Score s = d.getPoints() - p < 0.01 * d.getPoints() ? Score.OK_Lehrer : p > 0 ? Score.TEILWEISE_OK_Lehrer : Score.FALSCH_Lehrer;
        // A partial score on an answer that had an automatic unit error keeps the unit error as a
        // teacher score.
        a.setBewertung(s == Score.TEILWEISE_OK_Lehrer && a.getBewertung() == Score.EINHEITENFEHLER ? Score.EINHEITENFEHLER_Lehrer : s);
        a.setIdTestDetail(d.getId());
        a.setPoints(p);
        a.setManuellScored(true);
        a.setUserReScore(edit.getIdUserEditor());
        ConfigApplication.services.tdService.saveStudentAnswerToDB(a);
        // Rescoring with every flag false only sums the new points and keeps the finished state.
        ObjAndMsg<TestVersuchDto> r = rescoreTestVersuch(v.getId(), edit.getIdTest(), v.isFinished(), false, false, false, edit.getLettoConfigDto());
        return r.isOk() ? versuchResult(v.getId(), edit.isShowNoGroups(), true) : ObjAndMsg.error(r.getMsg());
    }

    private List<TestVersuch> versuche(int idTest) {
        return ConfigApplication.repos.testsRepository.findTestVersucheEntities(idTest);
    }

    /**
     * Runs the change on the managed entity inside write; an unknown id skips the job and returns
     * null.
     */
    private TestVersuch aendern(int idVersuch, Consumer<TestVersuch> job) {
        return db.write(em -> {
            TestVersuch v = em.find(TestVersuch.class, idVersuch);
            if (v != null) job.accept(v);
            return v;
        });
    }

    /** Punkte summieren und den Versuch abschließen */
    private void schliessen(int idVersuch, int idTest) {
        // No config is passed; rescoreTestVersuch does not use it for the sums or the closing.
        rescoreTestVersuch(idVersuch, idTest, true, false, false, false, null);
    }

    private static List<User> schueler(Test t) {
        // The students are the users of the class linked to the test's teacher class.
        return t.getActivity().getLehrerKlasse().getKlasse().getSchuelerKlasses().stream().map(SchuelerKlasse::getUser).collect(Collectors.toList());
    }

    private ObjAndMsg<VersuchResultDto> versuchResult(int idVersuch, boolean showNoGroups, boolean input) {
        TestVersuch v = db.getEm().find(TestVersuch.class, idVersuch);
        // An anonymous attempt is shown through its parent, because only the parent carries the
        // user.
        if (v != null && v.getIdParentAnonym() > 0) v = db.getEm().find(TestVersuch.class, v.getIdParentAnonym());
        if (v == null) return ObjAndMsg.error("Testversuch " + idVersuch + " existiert nicht!");
        return new ObjAndMsg<>(toResult(v, v.getUser(), v.getTest(), showNoGroups, input));
    }

    private TestResultsDto loadResults(ResultsConfigDto conf, boolean input) {
        Test t = db.getEm().find(Test.class, conf.getIdTest());
        // Attempts without a user are left out. For anonymous tests, the parent attempts are
        // listed instead.
        List<TestVersuch> versuche = versuche(t.getId()).stream().filter(v -> v.getUser() != null).collect(Collectors.toList());
        // With showNoGroups, all rows go into one pseudo group with id 0; otherwise there is one
        // entry per test group.
        List<TestGruppeResultsDto> gruppen = conf.isShowNoGroups() ? List.of(new TestGruppeResultsDto(0, "")) :
                t.getGruppen().stream().map(g -> new TestGruppeResultsDto(g.getId(), g.getName())).collect(Collectors.toList());
        List<VersuchResultDto> zeilen = new ArrayList<>();
        if (conf.isAllStudents()) {
            for (User u : schueler(t))
                zeilen.add(toResult(versuche.stream().filter(v -> v.getUser().getId() == u.getId()).reduce((a, b) -> b).orElse(null), u, t, conf.isShowNoGroups(), input));
        } else versuche.forEach(v -> zeilen.add(toResult(v, v.getUser(), t, conf.isShowNoGroups(), input)));
        // A row is attached to the group with its idGruppe; a row whose group is not in the list
        // appears in no group.
        zeilen.forEach(z -> gruppen.stream().filter(g -> g.getIdGruppe() == z.getIdGruppe()).findFirst().ifPresent(g -> g.getVersuche().add(z)));
        TestResultsDto r = new TestResultsDto();
        r.setName(t.getName());
        r.setGruppen(gruppen);
        r.setHeaders(new ArrayList<>());
        //Spalte i: die Fragen aller Gruppen an der Stelle i
        Map<Integer, String> namen = new HashMap<>();
        for (TestGruppe g : t.getGruppen()) {
            List<List<TestFrage>> spalten = spalten(g, input);
            // The header list grows to the largest column count of any group. Column i collects
            // the questions at place i from every group.
            for (int i = 0; i < spalten.size(); i++) {
                if (r.getHeaders().size() <= i) r.getHeaders().add(new HeaderResultsDto());
                for (TestFrage f : spalten.get(i)) {
                    r.getHeaders().get(i).getFragen().add(new HeaderFrageDto(f.getId()));
                    namen.put(f.getId(), f.getQuestion().getName());
                }
            }
        }
        // The header name joins the distinct names of its questions. For example, "X" in group A
        // and "Y" in group B at the same place give "X / Y".
        r.getHeaders().forEach(h -> h.setName(h.getFragen().stream().map(f -> namen.get(f.getIdFrage())).distinct().collect(Collectors.joining(" / "))));
        return r;
    }

    /** Spalten einer Gruppe: je Frage (input) oder je Platz im Versuch (ein Pool ist ein Platz) */
    private static List<List<TestFrage>> spalten(TestGruppe g, boolean input) {
        Map<String, List<TestFrage>> m = new LinkedHashMap<>();
        for (TestBereich b : g.getBereiche())
            for (TestFrage f : b.getFragen())
                m.computeIfAbsent(input || f.getGruppierung() == 0 ? "f" + f.getId() : b.getId() + "p" + f.getGruppierung(), k -> new ArrayList<>()).add(f);
        return new ArrayList<>(m.values());
    }

    private VersuchResultDto toResult(TestVersuch v, User u, Test t, boolean showNoGroups, boolean input) {
        LehrerKlasse lk = t.getActivity().getLehrerKlasse();
        // Without an attempt or group, the first test group sets the columns, which requires the
        // test to have one group.
        TestGruppe g = v != null && v.getTestGruppe() != null ? v.getTestGruppe() : t.getGruppen().get(0);
        VersuchResultDto r = new VersuchResultDto();
        r.setIdUser(u.getId());
        r.setIdGruppe(showNoGroups ? 0 : g.getId());
        r.setSokratesId(u.getSokratesId());
        r.setFullname(u.getFullName2());
        // The student group is the one of the student's enrolment in this class whose subject
        // matches the teacher class; an empty string when there is none.
        r.setSchuelergruppe(u.getSchuelerKlasses().stream().filter(sk -> sk.getKlasse().getId() == lk.getKlasse().getId())
                .flatMap(sk -> sk.getSchuelerGruppen().stream()).filter(sg -> sg.getGegenstand().getId() == lk.getGegenstand().getId())
                .map(SchuelerGruppe::getGruppenName).findFirst().orElse(""));
        r.setDetails(new ArrayList<>());
        // A student without an attempt gets no detail cells in the normal table; the input table
        // still gets one cell per column for entering points.
        if (v == null && !input) return r;
        List<TestDetail> tds = v == null ? List.of() : v.getTestDetails();
        Map<Integer, TestAntwort> antworten = v == null ? Map.of() : aktuelleAntworten(v.getId());
        if (v != null) {
            r.setId(v.getId());
            r.setFinished(v.isFinished());
            r.setFocusLost(v.isFocusLost());
            r.setFocusLostCleared(v.isFocusLostCleared());
            r.setFocusLostProtokoll(v.getFocusLostProtokoll());
            r.setPunkteIst(v.getPunkteIst());
            r.setPunkteSoll(v.getPunkteSoll());
            r.setIndexStartQuestion(v.getIndexStartQuestion());
            if (v.getPunkteSoll() > 0) {
                // prozent is a fraction of 1: 7.5 of 10 points gives 0.75. The grade is looked up
                // with 75. When punkteSoll is 0, no percentage or grade is set.
                r.setProzent(v.getPunkteIst() / v.getPunkteSoll());
                r.setNote(note(t, 100 * r.getProzent()));
            }
        }
        for (List<TestFrage> spalte : spalten(g, input)) {
            // The cell for a column is the attempt's detail whose question belongs to that column,
            // the drawn pool member for example.
            TestDetail d = tds.stream().filter(x -> spalte.stream().anyMatch(f -> f.getId() == x.getFrage().getId())).findFirst().orElse(null);
            // A column without a detail gets a null cell in the normal table. In input mode it
            // gets a cell built from the column's first question. bpNr is the 1-based position of
            // the detail in the attempt, or 0 when there is no detail.
            r.getDetails().add(d == null && !input ? null : detail(d, d == null ? null : antworten.get(d.getId()), spalte.get(0), tds.indexOf(d) + 1, r.getFullname()));
        }
        return r;
    }

    private static DetailResultlDto detail(TestDetail d, TestAntwort a, TestFrage f, int bpNr, String user) {
        DetailResultlDto r = new DetailResultlDto();
        if (d != null) {
            // With a detail, its own question replaces the column's first question, so the cell
            // names the pool member actually drawn.
            f = d.getFrage();
            r.setId(d.getId());
            r.setBpNr(bpNr);
            r.setFeedbackDocument(d.getFeedbackFilename());
            // Without a current answer, the cell shows 0 points.
            r.setPoints(a == null ? 0 : a.getPoints());
        }
        r.setIdTestFrage(f.getId());
        r.setIdFragenGruppe(f.getGruppierung());
        r.setUser(user);
        r.setFiles(d == null || d.getFiles() == null ? new ArrayList<>() :
                Arrays.stream(d.getFiles().split("\n")).filter(x -> !x.isBlank()).collect(Collectors.toList()));
        return r;
    }

    /** Note aus der Beurteilungsart des Tests: die Bewertung mit dem höchsten erreichten Mindestprozentsatz */
    private static String note(Test t, double prozent) {
        BeurteilungsartDTO ba = ConfigApplication.beurtConfigCache.loadData(t.getActivity().getLehrerKlasse().getId()).getBeurteilungsart(t.getMode(), "", true);
        if (ba == null) return "";
        // The grade with the highest minimum percentage not above the reached percentage is
        // chosen. For example, with minimums of 50, 65 and 80 and 72% reached, the 65 grade
        // applies. The 1e-9 tolerance lets a percentage that lands just below a minimum because of
        // floating-point rounding still reach it. The text is preferred, with the symbol as a
        // fallback, and below every minimum the result is empty.
        return ba.getBewertungen().stream().filter(b -> b.getProzent() <= prozent + 1e-9).max(Comparator.comparingDouble(BewertungDTO::getProzent))
                .map(b -> b.getText() != null ? b.getText() : b.getSymbol()).orElse("");
    }
}
