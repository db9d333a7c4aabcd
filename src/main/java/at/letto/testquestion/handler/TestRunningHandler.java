/*
 * Runs one user's session for tests, in two roles. A student starts or reopens an attempt
 * (testVersuch), moves through its questions by Bereich and stores or scores answers. Attempts are
 * locked when the window is left, the connection drops or the time runs out. A teacher loads the
 * results table (ergebnisse), rescores attempts or single questions, blocks attempts, attaches
 * correction files and views percentage and grade charts. Nearly every method reads the shared
 * fields test, testVersuch, inputQuestion, ergebnisse and showMode left by earlier requests.
 * loadTest must run before an attempt is started, and selQuestion stores the current answer before
 * it loads the next one. storeAnswerDetail is the one path through which answers reach the
 * services.
 */
package at.letto.testquestion.handler;

import at.letto.ServerConfiguration;
import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.LehrerInfoDTO;
import at.letto.beurteilung.dto.StudentGroupDto;
import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import at.letto.dto.ObjAndMsg;
import at.letto.dto.enums.AnswerMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.Score;
import at.letto.dto.enums.ShowTestResults;
import at.letto.globalinterfaces.ImageService;
import at.letto.math.html.HTMLParser;
import at.letto.math.html.HTMLmain;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.FileOnFileSystemDto;
import at.letto.testquestion.dto.renderedQuestion.InputAnswer;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.testquestion.dto.renderedQuestion.html.QuestionHtmlDTO;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.EditResultsDto;
import at.letto.testquestion.dto.testresult.HeaderResultsDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.StudentFileDto;
import at.letto.testquestion.dto.testresult.StudentFilesInTestDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.testquestion.service.ConnectionTimer;
import at.letto.testquestion.service.FindNextHelper;
import at.letto.testquestion.service.InputQuestionService;
import at.letto.testquestion.service.MatchingService;
import at.letto.testquestion.service.NextDetail;
import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.testquestion.service.TestsService;
import at.letto.tests.dto.TestBereichDetailsDto;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tests.dto.TestEigenschaftsDto;
import at.letto.tests.dto.TestFrageDto;
import at.letto.tests.dto.TestInhaltDto;
import at.letto.tests.dto.TestVersuchDto;
import at.letto.tests.service.ScoreService;
import at.letto.tools.Cmd;
import at.letto.tools.Datum;
import at.letto.tools.JSON;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.html.HTMLMODE;

import daten.database.Activity;
import daten.database.MoodleFile;
import daten.database.TestDetail;
import daten.database.User;
import daten.tools.VectorTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.enterprise.context.SessionScoped;
import javax.enterprise.event.Observes;
import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Transient;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import letto.Tools;
import letto.components.Msg;
import letto.components.TreeLink;
import letto.config.application.ConfigApplication;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import letto.moodle;
import letto.service.ErgebisStatistikService;

import makeLettoWeb.LettoWeb;
import makeLettoWeb.dialoge.ConfigBean;
import makeLettoWeb.neu.TestTree;
import makeLettoWeb.neu.TreeBean;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.primefaces.PrimeFaces;
import org.primefaces.component.api.DynamicColumn;
import org.primefaces.event.CellEditEvent;
import org.primefaces.event.DragDropEvent;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.DefaultTreeNode;
import org.primefaces.model.TreeNode;
import org.primefaces.model.chart.BarChartModel;
import org.primefaces.model.chart.ChartSeries;
import org.primefaces.model.file.UploadedFile;

/**
 * Exposed to JSF views as trApi with one instance per HTTP session. Because of this, every field
 * below is per-user state that persists from one request to the next, and most actions depend on
 * what an earlier action left in test, testVersuch and inputQuestion.
 */
@Named(value = "trApi")
@SessionScoped
public class TestRunningHandler implements Serializable {

    /**
     * Fixed serial version for the Serializable session bean, so a stored session can be read back
     * by the same class.
     */
    private static final long serialVersionUID = -8053658989542925264L;

    /**
     * The entity manager is used directly in only three places: the merge in cancelTest, the
     * statistics in showFragenStatistik and the group query in loadSchuelerGruppen.
     */
    @PersistenceContext
    private EntityManager em;
    /**
     * The container transaction that brackets the merge in cancelTest; stopTest and cancelTest
     * also call rollback on it in their error paths.
     */
    @Resource
    private UserTransaction utx;

    @Inject
    private Login login;
    @Inject
    private moodle main;
    @Inject
    private ConfigBean config;
    @Inject
    private UserAgentProcessor uaProc;

    /**
     * Both services come from the static ConfigApplication.services in init rather than by
     * injection, so they are only usable after the PostConstruct call.
     */
    private TestsService testsService;
    private TestDetailServiceDatabase tdService;

    /**
     * The loaded test content, or null when no test is selected; reloadTest and storeAnswerDetail
     * replace it with a fresh copy from the service before they make decisions based on it.
     */
    private TestInhaltDto test;

    /**
     * The attempt being worked on. Null in preview flows; selQuestion(int) takes null to mean that
     * the detail should be loaded without any attempt checks.
     */
    private TestVersuchDto testVersuch;
    //aktuell ausgewählter Testversuch in der Matrix der Ergebnisse
    private VersuchResultDto versuchResultDto;
    /**
     * The current user's attempts at the loaded test, set by loadTest; isNewTestVersuchAvailable,
     * isFocusLost and isNewTestAvailable count and inspect this list.
     */
    private List<TestVersuchDto> versuche = null;

    //Frage bei aktuellem Testversuch
    private InputQuestion inputQuestion;

    //aktuell gewählte Subquestion
    private InputSubQuestion sq;

    //Schema um Beurteilungsberechnung vorzunehmen
    private BeurteilungsconfigDTO schema;

    /**
     * Passed as the view argument by both selQuestion methods; in the code shown it changes only
     * through setId.
     */
    private int id;

    private int testZeit = 0;

    /**
     * When true, stopTest asks the service to insert empty attempts for users who never started,
     * so that those users are scored too.
     */
    private boolean scoreNotStartedTests = false;

    //test passwort
    private String passwortTest = "";

    /**
     * Both flags are reset to false whenever loadQuestion loads a question successfully, so the
     * photo and clip panels start closed on every question.
     */
    private boolean showFotoAnswer = false;
    private boolean showClipAnswer = false;
    /**
     * Decides how answers are handled. BEISPIELSAMMLUNG scores in memory without saving, TEST
     * saves to the attempt, RESULT enables teacher feedback, and PREVIEW blocks manual rescoring.
     */
    private SHOWMODE showMode = SHOWMODE.TEST;

    //validation = false wenn ein modaler Lehrer Dialog gezeigt wird.
    private boolean validation = true;

    /**
     * Class data for the test's teacher class, loaded with the test; isTestMenue and
     * isVortragender compare the logged-in user against its teacher lists.
     */
    private KlassenInfoDTO klassenInfo;

    /**
     * Rebuilt by loadFilesOnFileSystem after each question load, upload and delete.
     * getStudentFiles and getKorrFiles split it by the isKorr flag.
     */
    private List<FileOnFileSystemDto> filesOnFilesystem;

    /**
     * Non-null only while leaving the test is forbidden (see isVerlassenVerboten).
     * pollConnectionTimer updates it and locks the attempt once it reports an interruption.
     */
    private ConnectionTimer connectionTimer;

    private String path;

    /**
     * Chooses how setFotoForVersuch builds a photo file name: the fixed key set as the default in
     * init uses the student's ID, while any other value builds the name from the full name.
     */
    private String imgBezeichnung;
    private ImageService imgService;

    private boolean showNoGroups = false;

    /**
     * Built once in init from the licence and the maxima/mac config entries, then passed to every
     * service call that loads, scores or rescores questions.
     */
    private LettoConfigDto confQuestionLoad;

    private String textFeedback = "";

    /**
     * Remaining time in minutes:seconds form, for example "4:07", written by onPollRemainingTime.
     */
    private String remainingTimeSec = "";

    //aktuell gewählter Begriff beim Matching
    private InputAnswer selBegriffDto = null;
    //aktuell gewählte Antwort beim Matching
    private InputAnswer selAntwortDto = null;

    /**
     * Parses matching drag and drop component ids. For example,
     * "questionForm:mcq:2:drag:5:dragArea" yields sqIndex 2 and nr 5; ids in any other form are
     * rejected by matches().
     */
    @Transient
    private static Pattern p = Pattern.compile("questionForm:mcq:(?<sqIndex>\\d+):((drag)|(drop)):(?<nr>\\d+):((drag)|(drop))Area");
    //zuletzt verarbeiteter Eingabetext der TeX-Vorschau
    private String oldInputText = "";
    //TeX Code für das Anzeigen der Formel für den Input
    private String ergTexPrev = "";

    //Nummer der gewählten Bilddatei
    private int fileNr = -1;

    private TestFrageDto testFrage;
    /**
     * Export selector handed to TestExportService.exportResultsDto; it starts as "best".
     */
    private String exportMode = "best";
    /**
     * Initialised in init from the licence's automatic-billing flag and passed to the CSV export.
     */
    private boolean onlyStarted = false;
    private ShowTestResults showTestResults = ShowTestResults.ALLE_ERGEBNISSE;
    private boolean showSchuelerBeispielNr;
    /**
     * Results table shared by the results, statistics and rescoring views.
     * putVersuchInResultsTable and sperrenTestVersuch replace rows in place, while showResults and
     * rescoreQuestion replace the whole object.
     */
    private TestResultsDto ergebnisse;
    /**
     * Per-question statistics filled by showFragenStatistik.
     */
    private List<InputQuestion> erg;

    /**
     * Holds the ids of attempts whose percentage changed during the last rescoreAll run; it is
     * reset at the start of every run.
     */
    private HashMap<Integer, Boolean> changedTestsRescore = new HashMap<>();
    private BarChartModel prozentAuswertung;
    private BarChartModel notenAuswertung;

    /**
     * Default is the opposite of the licence's automatic-billing flag; it is passed to
     * rescoreQuestion as the all-students switch.
     */
    private boolean showAllStudents = true;
    /**
     * Maps a user id to a student group name; filled by loadSchuelerGruppen.
     */
    Map<Integer, String> schuelerGruppen;
    /**
     * Default dialog size, overwritten from the dialogSize config entry by setDialogSize.
     */
    int width = 1000;
    int height = 600;
    private List<TestVersuchDto> testVersucheCurrent;

    private int frageNr = 0;
    /**
     * Maps a subquestion name to its rendered HTML text, used as table tooltips in the feedback
     * view.
     */
    private Map<String, String> tooltipsSq;

    /**
     * When true, sortResultTable orders rows by student group; when false, by full name.
     */
    private boolean sortedByGruppe = false;

    private String imgLink = "";

    /**
     * The test questions chosen through a results header; rescoreQuestions walks this list, so
     * selectTestFrageFromHeader must run first.
     */
    private List<TestFrageDto> testfragen;

    /**
     * Stored answer history of the current detail, loaded on request by loadTestAntworten.
     */
    private List<TestAntwortDto> testAntworten;

    //Variablen zum laden vom TestTree
    private DefaultTreeNode testRoot = null;

    /**
     * Student uploads of the current question, meaning every file whose isKorr flag is false.
     */
    public List<FileOnFileSystemDto> getStudentFiles() {
        return filesOnFilesystem.stream().filter(f -> !f.isKorr()).collect(Collectors.toList());
    }

    /**
     * Correction files of the current question, as stored by saveKorrektur.
     */
    public List<FileOnFileSystemDto> getKorrFiles() {
        return filesOnFilesystem.stream().filter(f -> f.isKorr()).collect(Collectors.toList());
    }

    private TreeNode selectedTestNode;

    /**
     * The services must be taken first because the rest of the session uses them. The tree is
     * built while test is still null. Without a licence the method stops early, and path,
     * imgService and confQuestionLoad stay null.
     */
    @PostConstruct
    public void init() {
        testsService = ConfigApplication.services.testsService;
        tdService = ConfigApplication.services.tdService;

        //Test Tree wird geladen
        initTestTree(login.getUser(), test);

        if (login.getLicence() == null) return;

        // With an automatically billed licence, the export defaults to started attempts and
        // results do not list all students; otherwise the reverse holds.
        onlyStarted = login.getLicence().isAutomaticBill();
        showAllStudents = !login.getLicence().isAutomaticBill();
        path = ConfigApplication.leTToProperties.propertyString("pathUserPhotos");
        // Falls back to the ID-based naming key when the config has no schuelerPhoto entry.
        imgBezeichnung = config.get("schuelerPhoto") == null ? "SokratesID" : (String) config.get("schuelerPhoto");

        imgService = ServerConfiguration.service.getFotoImageService();

        // Builds the same configuration twice: one copy is kept for this session's calls, and the
        // other is set on the shared tdService object that this bean also holds in tdService.
        confQuestionLoad = new LettoConfigDto(login.getLicence(), (String) config.get("maximaPath"), (String) config.get("moodle.mac"));
        ConfigApplication.services.tdService.setLettoConfigDto(new LettoConfigDto(login.getLicence(), (String) config.get("maximaPath"), (String) config.get("moodle.mac")));
    }

    /**
     * CDI observer for TestEvent; it only prints the event's message to standard output.
     */
    public void observe(@Observes TestEvent event) {
        System.out.println(event.message);
    }

    /**
     * Clears everything first, so a failed load leaves no stale test or attempt behind. On success
     * it loads the grading schema from the cache by the teacher-class id, then the user's own
     * attempts and the class info for that same id.
     */
    public void loadTest(int idTest) {
        clearTest();
        TestInhaltDto testInhalt = testsService.loadTestInhalt(idTest);
        if (testInhalt == null) {
            clearTest();
            return;
        }

        this.test = testInhalt;
        schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
        versuche = testsService.findTestVersucheByUserId(login.getIdUser(), test.getId());

        klassenInfo = ConfigApplication.services.beurteilungService.findKlassenInfo(test.getTestEigenschaften().getIdLk());

    }

    /***
     * Lädt den Test und startet einen neuen Testversuch oder öffnet den ersten vorhandenen
     *
     * @param idTest
     */
    public void loadAndStartTest(int idTest) {
        // Requires the test to have at least one group. With no earlier attempts it starts one in
        // the first group; otherwise it reopens the first attempt in the list rather than creating
        // a new one.
        loadTest(idTest);
        if (test == null) return;
        if (versuche.size() == 0) {
            startTestByGroupID(test.getTestGruppen().get(0).getId());
        } else {
            openTestVersuchByID(versuche.get(0).getId());
        }
    }

    /**
     * Called by client polling. If the timer reports an interruption while leaving is forbidden,
     * the timer is dropped first so that later polls do not repeat the lock. focusLostNoResponse
     * then finishes the attempt, and nextQuestion sees the focus-lost flag and shows the test
     * start page.
     */
    public void pollConnectionTimer() {
        //zu lange keine Abfrage: Versuch sperren und die Startseite des Tests zeigen
        if (connectionTimer != null && connectionTimer.isUnterbrochen() && isVerlassenVerboten()) {
            connectionTimer = null;
            focusLostNoResponse();
            nextQuestion();
        }
        // Each successful poll refreshes the timer, so an interruption is only reported when polls
        // stop arriving.
        if (connectionTimer != null) connectionTimer.update();
    }

    /***
     * @return true wenn der aktuelle Versuch offen ist und der Test nicht verlassen werden darf
     */
    private boolean isVerlassenVerboten() {
        // All four conditions must hold: an attempt exists, the test forbids leaving, the attempt
        // is still open, and this is not the example collection. Finished attempts and previews
        // are never locked.
        return testVersuch != null && test.getTestEigenschaften().isDontLeave() && !testVersuch.isFinished() && showMode != SHOWMODE.BEISPIELSAMMLUNG;
    }

    /**
     * Replaces only the test content; the attempt, the question and the results stay as they are.
     */
    public void reloadTest() {
        if (test == null) return;
        test = testsService.loadTestInhalt(test.getIdTest());
    }

    /**
     * Leaves versuche, klassenInfo and ergebnisse untouched, so views that use them still show the
     * previous test until the next load.
     */
    public void clearTest() {
        test = null;
        schema = null;
        inputQuestion = null;
        clearTestVersuch();
    }

    public void clearTestVersuch() {
        testVersuch = null;
    }

    /**
     * Switches to PREVIEW, not BEISPIELSAMMLUNG, so manual rescoring stays blocked while the
     * example collection is used.
     */
    public void initBeispielsammlung() {
        showMode = SHOWMODE.PREVIEW;
        testVersuch = null;
        test = null;
        versuche = null;
    }

    /***
     * Zurück zur aktuellen Testfrage
     */
    public void continueTest() {
        main.setViewNameNoStackBack("testsDto/testfrage");
    }

    public boolean isNewTestVersuchAvailable() {
        return testsService.isNewTestVersuchAvailable(test, versuche);
    }

    /***
     * Startet den Test ohne Angabe einer Testgruppe
     */
    public void startTest() {
        // Passes -1 as the group id, so the service chooses the group.
        startTestByGroupID(-1);
    }

    /***
     * Startet einen neuen Testversuch in der Testgruppe mit der übergebenen id
     *
     * @param id
     */
    public void startTestByGroupID(int id) {
        // loadTest reloads the test and clears any earlier attempt and question before the
        // password check. The check applies only when the test has a password, and the password
        // must match passwortTest exactly.
        if (test == null) return;
        loadTest(test.getIdTest());
        TestEigenschaftsDto t = test.getTestEigenschaften();
        if (!Cmd.isEmpty(t.getPassword()) && !t.getPassword().equals(passwortTest)) {
            Msg.err("Falsches Testpasswort!", "Sie können den Tets nur mit korrektem Passwort öffnen.");
            return;
        }

        // When the service allows a new attempt, it creates one, arms the connection timer if
        // leaving is forbidden, and opens the first question of the first Bereich; otherwise
        // nothing changes.
        if (isNewTestVersuchAvailable()) {
            testVersuch = testsService.createTestVersuch(test, login.getIdUser(), id, false);
            connectionTimer = isVerlassenVerboten() ? new ConnectionTimer() : null;
            selQuestionBereich(0, 0);
        }
    }

    /**
     * Creates an attempt for any given user id without a password check, connection timer or
     * navigation; it only loads the test and creates the attempt when one is allowed.
     */
    public void startTest(int idTest, int idUser, int idGruppe) {
        loadTest(idTest);
        if (isNewTestVersuchAvailable()) {
            testVersuch = testsService.createTestVersuch(test, idUser, idGruppe, false);
        }
    }

    /**
     * Same as the three-argument form but keeps the test that is already loaded instead of
     * reloading it.
     */
    public void startTest(int idUser, int idGruppe) {
        if (test == null) return;
        if (isNewTestVersuchAvailable()) {
            testVersuch = testsService.createTestVersuch(test, idUser, idGruppe, false);
        }
    }

    /**
     * The service returns the updated test content, which replaces the field; a RuntimeException
     * from the service is shown as an error message instead.
     */
    public void closeTest() {
        try {
            test = testsService.closeTest(test);
            Msg.info("Test wurde erfolgreich geschlossen", "");
        } catch (RuntimeException e) {
            Msg.err(e.getMessage(), "");
        }
    }

    /**
     * Passes the attempt's own finished state as closeVersuch, so a rescore keeps finished
     * attempts closed and open ones open.
     */
    public void rescoreTestVersuch(TestVersuchDto v) {
        rescoreTestVersuch(v, v.isFinished(), true);
    }

    public TestVersuchDto rescoreTestVersuch(TestVersuchDto v, boolean closeVersuch, boolean rescoreTestQuestions) {
        return rescoreTestVersuch(v, closeVersuch, rescoreTestQuestions, true, false);
    }

    /***
     * Bewertet den Testversuch v neu
     *
     * @return der neu bewertete Testversuch oder null bei einem Fehler
     */
    public TestVersuchDto rescoreTestVersuch(TestVersuchDto v, boolean closeVersuch, boolean rescoreTestQuestions, boolean msg, boolean clearLehrerBeurteilung) {
        ObjAndMsg<TestVersuchDto> ret = testsService.rescoreTestVersuch(v.getId(), test.getId(), closeVersuch, rescoreTestQuestions, false, clearLehrerBeurteilung,confQuestionLoad);
        if (!ret.isOk()) {
            Msg.err(ret.getMsg(), "");
            return null;
        }
        testVersuch = ret.object;
        main.showTestResultsTest(test.getId());
        if (msg) Msg.info("Ergebnisse wurden neu beurteilt!", "");
        return testVersuch;
    }

    /**
     * Decides whether the check button is offered. With no test it is offered; with no schema it
     * is not; in the example collection it always is. Otherwise the grading type for the test's
     * mode must allow checking, the question must not be an essay, and the service must still
     * accept answers.
     */
    public boolean isCheckPossible() {
        if (test == null) return true;
        if (schema == null) return false;

        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) return true;
        String mode = test.getTestEigenschaften().getMode();
        BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
        // If the grading type is missing from the cached schema, it is loaded from the database
        // and put into the schema's hash, so later calls for the same mode find it without a
        // database access.
        if (ba == null) {
            ba = ConfigApplication.services.beurteilungConfigServiceDatabase.loadBeurteilungsartByBezeichner(mode);
            if (ba == null) return false;
            schema.getBeurteilungsartHash().put(mode, ba);
        }

        if (ba.getBeurteilungsart().isCheckPossible()) {
            if (inputQuestion == null) return true;
            QuestionType typ = inputQuestion.getAngabe().getQuestionType();
            if (typ == QuestionType.MoodleEssay) return false;
            return isAnswerPossible();
        }
        return false;

    }

    /**
     * Requires a loaded question; the service decides from the detail, the attempt and the test
     * properties.
     */
    public boolean isAnswerPossible() {
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        return testsService.isAnswerPossible(testDetail, testVersuch, test.getTestEigenschaften());
    }

    /***
     * Schließt den Test und bewertet alle offenen Testversuche
     */
    public void stopTest() {
        try {
            test = testsService.closeTest(test);
            Msg.info("Test wurde erfolgreich geschlossen", "");
        } catch (RuntimeException e) {
            Msg.err(e.getMessage(), "");
            return;
        }

        // In the example collection only the test is closed; no attempts are rescored.
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) return;

        if (scoreNotStartedTests) testsService.insertEmptyVersuche(test.getIdTest());

        testsService.findOpenTestVersucheByTestId(test.getIdTest())
                .forEach(v -> rescoreTestVersuch(v, true, true, false, false));

        try {
            main.showTestResultsTest(test.getIdTest());
            ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();

            ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
            e.printStackTrace();
        }

    }

    /***
     * öffnen der Fragen wenn der Testversuch bereits hinterlegt ist.
     */
    public void openTestVersuchByID(int id) {
        reloadTest();
        TestVersuchDto v = testsService.loadTestVersuch(id, test, true);
        if (v == null) {
            Msg.err("Testversuch mit der id = " + id + " konnte nicht geladen werden.", "Dieser Testversuch wurde nicht in der DB gefunden!");
            return;
        }
        testVersuch = v;

        // A locked attempt is passed on to focusLost, which adds another protocol entry and
        // returns the user to the start page.
        if (v.isFocusLost()){focusLost(v); return;}

        v.setTest(test.getTestEigenschaften());
        // Only open attempts are refused outside the availability window; a finished attempt can
        // still be opened for review.
        if (!v.isFinished() && !testsService.isTestAvailable(test.getTestEigenschaften(), new Date())) {
            main.setViewName("testsDto/testTimeErr", "trApi", "openTestVersuchByID", v.getId());
            return;
        }

        if (!showTestVersuchResults(v)) return;

        //anonymer Test bereits beendet
        if (v.isFinished() && test.getTestEigenschaften().isAnonym()) {
            main.setViewName("testsDto/testresultAnonym", "trApi", "openTestVersuch", v);
            return;
        }

        // The protocol is appended to and saved at once. For example, reopening an open attempt
        // adds "F:" with the current time, while opening a finished one adds "E:" with the full
        // date.
        String protokoll = v.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        if (v.isFinished())
            protokoll += "E:" + Datum.simpleDateFormat.format(new Date()) + "\n";
        else
            protokoll += "F:" + Datum.simpleTimeFormat.format(new Date()) + "\n";
        v.setFocusLostProtokoll(protokoll);
        ConfigApplication.services.testsServiceDatabase.updateTestVersuchProtokoll(v.getId(), protokoll);

        // The timer is re-armed only when the reopened attempt is still locked against leaving.
        connectionTimer = isVerlassenVerboten() ? new ConnectionTimer() : null;
        int idTd = testsService.getIdNextDetail(v, test);
        selQuestion(idTd);

        main.setViewName("testsDto/testfrage", "form_questList", "trApi", "openTestVersuch", new Object[]{v});

        //Vollbild nur wenn FocusLost bei Größenänderung ausgelöst wird
        if (v.getTest().isFocuslostOnSizeChange() && !v.isFinished()) {
            org.primefaces.PrimeFaces.current().executeScript("fullscreen();");
        }

    }

    /**
     * Returns true when the caller should go on showing the question, and false after it has
     * switched to the results page. Finished attempts go to the results page unless their grading
     * type allows checking, in which case feedback is shown in the question view. Once a stop time
     * has passed, this diversion no longer applies.
     */
    private boolean showTestVersuchResults(TestVersuchDto v) {
        if (v.isFinished()) {
            // Reads fresh test content into a local variable that hides the field, so the stop
            // settings come from the database. The schema field must already be loaded for the
            // grading lookup.
            TestInhaltDto test = testsService.loadTestInhalt(this.test.getId());
            TestEigenschaftsDto t = test.getTestEigenschaften();
            if (!t.isStop() || t.getTestStop() == null || !t.getTestStop().before(new Date())) {
                String mode = t.getMode();
                BeurteilungsartDTO ba = schema.getBeurteilungsart(mode, "", true);
                if (ba == null)
                    ba = ConfigApplication.services.beurteilungConfigServiceDatabase.loadBeurteilungsartByBezeichner(mode);

                if (ba != null && ba.getBeurteilungsart().isCheckPossible()) return true;
                testVersuch = v;
                main.setViewName("testsDto/testresult", "trApi", "openTestVersuch", v);
                return false;
            }
        }
        return true;
    }

    /**
     * Outside the example collection, the current attempt is merged through the entity manager
     * inside the user transaction. Navigation happens afterwards whether the merge succeeded or
     * not.
     */
    public void cancelTest() {
        try {
            if (showMode != SHOWMODE.BEISPIELSAMMLUNG) {
                utx.begin();
                testVersuch = em.merge(testVersuch);
                utx.commit();
            }
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (IllegalStateException | SecurityException | SystemException e1) {
            }
            Msg.err(e.getMessage(), e.getStackTrace().toString());
        }
        main.navigateForce();
    }

    /**
     * Stores the answer without scoring and then moves to the next question; it does nothing when
     * the attempt is no longer open.
     */
    public void storeAnswerWeb() {
        if (!checkTestOpen()) return;

        if (inputQuestion == null) return;
        storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);
        nextQuestion();
    }

    /***
     * Lädt die nächste Frage im aktuellen Testversuch
     */
    public void nextQuestion() {

        // A locked attempt sends the user back to the start page and reloads the attempt list, so
        // the lock becomes visible there.
        if (testVersuch.isFocusLost()) {
            loadTest(test.getIdTest());
            main.setViewName("testsDto/testStart", "moodle", "windowChange");
            org.primefaces.PrimeFaces.current().ajax().update("main", "questList");
            org.primefaces.PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
            return;
        }

        TestDetailDto next = null;
        reloadTest();
        testVersuch = testsService.adaptTo(testVersuch, test);
        if (inputQuestion == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        TestBereichDetailsDto ber = testVersuch.getBereiche().stream()
                .filter(b -> b.getTestDetails().stream().anyMatch(td -> td.getId() == testDetail.getId()))
                .findFirst().orElse(testVersuch.getBereiche().get(0));

        if (ber == null) throw new RuntimeException("Kein Testbereich wurde gefunden");

        // Example: with Bereiche A (3 details) and B (2 details), being at A[2] gives pos 3, which
        // equals the size, so B[0] is next. Being at B[1] gives pos 2 and no later Bereich, so
        // next stays null. If indexOf does not find the detail, pos becomes 0 and the first detail
        // of that Bereich is chosen. Any exception here also leaves next null and leads to the
        // finish page.
        try {
            int pos = ber.getTestDetails().indexOf(testDetail) + 1;
           if (pos >= ber.getTestDetails().size()) {
               int indexBereich = testVersuch.getBereiche().indexOf(ber);
               if (indexBereich >= 0 && indexBereich +1 < testVersuch.getBereiche().size()) {
                   next = testVersuch.getBereiche().get(indexBereich+1).getTestDetails().get(0);
               }
           } else {
               next = ber.getTestDetails().get(pos);
            }
        } catch (Exception e) {
        }

        if (next == null) {
            main.setViewName("testsDto/testFinish", "trApi", "closeTestMsg", (Object[]) null);
            return;
        }
        loadQuestion(next);
    }

    /****
     * prüft ob der testVersuch noch offen ist
     * @return true wenn der Testversuch noch offen ist
     */
    private boolean checkTestOpen() {
        if (testVersuch == null) return false;
        // The finished flag is read before the refresh so that an attempt closed since then can be
        // told apart from one that was already finished when it was loaded.
        boolean isfinished = testVersuch.isFinished();
        aktualisiereTestVersuch();
        if (testVersuch.isFocusLost()){
            main.setViewName("testsDto/testStart", "moodle", "windowChange");
            org.primefaces.PrimeFaces.current().ajax().update("main", "questList");
            org.primefaces.PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
            return false;
        }

        if (showMode != SHOWMODE.BEISPIELSAMMLUNG) {
            TestVersuchDto v = testsService.loadTestVersuchSimple(testVersuch.getId());
            // An attempt that can no longer be found in the database counts as not open.
            if (v==null) return false;
            if (v.isFinished() && !isfinished) {
                main.setViewName("testsDto/testresult", "trApi", "checkTestOpen", (Object[]) null);
                return false;
            }
        }
        return true;
    }

    /**
     * Copies only the finished, focus-lost, cleared, protocol and target-points fields from the
     * repository copy; all other attempt data, such as the Bereiche, stays as it was loaded.
     */
    private void aktualisiereTestVersuch() {
        if (testVersuch == null)return;
        ConfigApplication.repos.testsRepository.findTestVersuchDto(testVersuch.getId()).ifPresent(vDb -> {
            testVersuch.setFinished(vDb.isFinished());
            testVersuch.setFocusLost(vDb.isFocusLost());
            testVersuch.setFocusLostCleared(vDb.isFocusLostCleared());
            testVersuch.setFocusLostProtokoll(vDb.getFocusLostProtokoll());
            testVersuch.setPunkteSoll(vDb.getPunkteSoll());
        });
    }

    /**
     * Toggles between the mobile and desktop layouts of matching questions.
     */
    public void changeMatchingView() {
        uaProc.setMobile(!uaProc.isMatchMobile());
    }

    /***
     * Auswahl des Datensatzes der Aufgabe
     */
    public void mischenWerte(int inc) {
        if (inputQuestion == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        int sel = testDetail.getSelektor();
        if (inc == 0) sel = VectorTools.random(0, 40);
        else {
            // Example: selector 39 with inc +1 becomes 40, and %40 gives 0; selector 0 with inc -1
            // becomes -1, then +40 gives 39.
            sel += inc;
            if (sel < 0) sel += 40;
        }
        sel %= 40;
        testDetail.setSelektor(sel);
        String dataset = testsService.loadDatasetString((int) testDetail.getIdQuestion(), sel);
        testDetail.setDataset(dataset);
        if (testDetail.getId() > 0) tdService.saveTestDetailDataset(testDetail.getId(), sel, dataset);

        loadQuestion(testDetail);
        resetQuestion();

        // In the example collection, the new selector is also handed to the moodleweb bean so that
        // both views show the same data set.
        if (showMode.equals(SHOWMODE.BEISPIELSAMMLUNG)) {
            LettoWeb lettoWeb = moodle.findBean("moodleweb");
            lettoWeb.setDsNr(sel);
        }
    }

    /***
     * Wählt die Frage mit den Request-Parametern nr und berNr aus
     */
    public void selQuestionBereichRemote() {
        try {
            Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
            String nrTxt = params.get("nr");
            String berTxt = params.get("berNr");
            int nr = Integer.parseInt(nrTxt);
            int berNr = Integer.parseInt(berTxt);
            selQuestionBereich(nr, berNr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param nr    ist die Position im Bereich nach der Liste in TestGruppe des Testversuches zB 0, 1, 2
     * @param berNr ist der Index des Bereiches in TestGruppe des Testversuches zB 0 oder 1
     */
    public void selQuestionBereich(Integer nr, Integer berNr) {
        // Only an attempt can be navigated this way. A locked attempt, an open attempt while a
        // teacher dialog has validation off, and a jump away from position 0 in an on-ramp test
        // are all refused before the results diversion is checked.
        if (testVersuch == null) return;

        // checkTestOpen runs first and has side effects: it refreshes the attempt status and may
        // already have switched the view.
        if (!checkTestOpen() && testVersuch.isFocusLost()) return;
        if (!testVersuch.isFinished() && !validation) return;
        // On-ramp tests allow only the first position of a Bereich to be chosen directly while the
        // attempt is open; later questions are reached through checkAnswerNext after a correct
        // answer.
        if (nr!=0 && test.getTestEigenschaften().isOnRamp() && !testVersuch.isFinished()) {
            Msg.warn("Die Fragen müssen in der korrekten Reihenfolge und RICHTIG beantwort sein, bevor sie zur nächsten Frage weiterschalten können", "Wählen Sie bitten den Button 'Prüfen und zur nächsten Frage'");
            return;
        }
        if (!showTestVersuchResults(testVersuch)) return;

        reloadTest();
        testVersuch = testsService.adaptTo(testVersuch, test);

        TestVersuchDto v = testVersuch;
        // A negative Bereich index is treated as 0, but nr is not adjusted; an out-of-range value
        // of either only produces the error message.
        if (berNr < 0) berNr = 0;
        TestDetailDto td = null;
        try {
            td = v.getBereiche().get(berNr).getTestDetails().get(nr);
        } catch (Exception e) {
            Msg.err("Frage konnte nicht geladen werden!", "");
            return;
        }
        selQuestion(td);
    }

    /***
     * Umfrage bzw. Preview ==> showMode = Beispielsammlung
     */
    public InputQuestion selQuestionPreview(long idQuestion, int dsNr, String dataset) {
        TestDetailDto td = new TestDetailDto();
        td.setIdQuestion(idQuestion);
        td.setSelektor(dsNr);
        td.setDataset(dataset);

        showMode = SHOWMODE.BEISPIELSAMMLUNG;
        inputQuestion = loadQuestion(td);
        return inputQuestion;
    }

    /**
     * Renders a question from XML; showMode is switched to the example collection, so answers are
     * never saved.
     */
    public InputQuestion selQuestionPreviewXml(String xml) {
        inputQuestion = Msg.handleObjAndMsg(ConfigApplication.services.tdService.loadTestQuestionFromXml(xml,confQuestionLoad));
        showMode = SHOWMODE.BEISPIELSAMMLUNG;
        return inputQuestion;
    }

    /**
     * @param idTestDetail ist die Id des TestDetails
     */
    public void selQuestion(int idTestDetail) {
        if (inputQuestion != null && !validation) return;
        TestDetailDto testDetail = inputQuestion != null ? inputQuestion.getTestDetail() : null;
        if (testDetail != null) {
            storeAnswer();
        }

        Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
        x.add("main");
        x.add("form_questList");
        TestVersuchDto v = testVersuch;
        if (v == null) {
            showMode = SHOWMODE.TEST;
            ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(idTestDetail);
            loadQuestion(ret);
            return;
        }

        TestEigenschaftsDto t = test.getTestEigenschaften();
        // The global showTestResults config entry overrides the test's own setting and shows all
        // results.
        boolean testErgebnisse = (boolean) config.get("showTestResults");

        ShowTestResults showTestResults = testErgebnisse ? ShowTestResults.ALLE_ERGEBNISSE : t.getTestResults();
        if (showTestResults == ShowTestResults.KEINE_ERGEBNISSE && v.isFinished()
                && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
            main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion", null);
            return;
        }

        //keine Ergebnisse darf nur für Schueler gelten
        boolean available = testsService.isTestAvailable(test.getTestEigenschaften(), new Date());
        // Example: a student with one allowed attempt who finished early cannot reopen its
        // questions while the test window is still open; after the window closes, the first check
        // alone decides.
        if (v.isFinished() && available && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
            main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion", null);
            return;
        }

        showMode = SHOWMODE.TEST;
        ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(idTestDetail);
        loadQuestion(ret);

        main.setViewName("testsDto/testfrage", "form_questList", "trApi", "selQuestion", new Object[]{id});
    }

    /***
     * Service wird für Fragen im Testaufruf durchgeführt
     * @param td
     */
    public void selQuestion(TestDetailDto td) {
        if (inputQuestion != null && !validation) return;
        if (td == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }

        //Antwort nur speichern, wenn der Testversuch noch nicht abgeschlossen ist
        TestVersuchDto v = testVersuch;
        if (v != null && !v.isFinished()) {
            if (td != null) storeAnswer();
        }

        TestEigenschaftsDto t = test.getTestEigenschaften();
        Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
        x.add("main");
        x.add("form_questList");


        boolean testErgebnisse = (boolean) config.get("showTestResults");

        ShowTestResults showTestResults = testErgebnisse ? ShowTestResults.ALLE_ERGEBNISSE : t.getTestResults();
        if (showTestResults == ShowTestResults.KEINE_ERGEBNISSE && v.isFinished()
                && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
            main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion", new Object[]{td});
            return;
        }

        //keine Ergebnisse darf nur für Schueler gelten
        boolean available = testsService.isTestAvailable(test.getTestEigenschaften(), new Date());
        if (v.isFinished() && available && t.getErlaubteVersuche() == 1 && login.getUser().getIsStudent()) {
            main.setViewName("testsDto/resultsForbidden", "form_questList", "trApi", "selQuestion", new Object[]{td});
            return;
        }

        showMode = SHOWMODE.TEST;
        loadQuestion(td);

        main.setViewName("testsDto/testfrage", "form_questList", "trApi", "selQuestion", new Object[]{id});
    }


    /***
     * @param idDetail ist die Id des TestDetails
     */
    private InputQuestion loadQuestion(int idDetail) {
        ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(idDetail);
        return loadQuestion(ret);

    }

    public void setShowTestResults(ShowTestResults showTestResults) { this.showTestResults = showTestResults; }

    /**
     * Lädt die Frage zum übergebenen TestDetail
     *
     * @param detail
     * @return die geladene Frage
     */
    private InputQuestion loadQuestion(TestDetailDto detail) {
        ObjAndMsg<InputQuestion> ret = detail.getId() > 0 ?
                tdService.loadTestQuestion(detail.getId()) :
                tdService.loadTestQuestion(detail, -1, true, confQuestionLoad);
        return loadQuestion(ret);
    }

    /**
     * Sets inputQuestion first, even to null, so a failed load also clears the previous question.
     * A decrypt error returns a placeholder question but leaves the field null.
     */
    private InputQuestion loadQuestion(ObjAndMsg<InputQuestion> ret) {
        inputQuestion = ret.object;
        if (inputQuestion == null) {
            if (ret.getMsg().equals("DecryptError")) return InputQuestionService.loadDecryptError();
            if (!ret.isOk()) Msg.err(ret.getMsg(), "");
            return null;
        }

        //soll Fragennummer in Test anzeigen
        TestDetailDto detail = inputQuestion.getTestDetail();
        boolean found = false;
        int nr = 1;
        // Numbers questions for the student by counting details over all Bereiche, starting at 1
        // and matching by test question id. Example: with Bereiche of 3 and 2 details, the second
        // detail of the second Bereich gets number 5.
        if (testVersuch != null) {
            for (TestBereichDetailsDto b : testVersuch.getBereiche()) {
                for (TestDetailDto td : b.getTestDetails()) {
                    if (td.getIdTestFrage() == detail.getIdTestFrage()) {
                        detail.setBpNrSchueler(nr);
                        found = true;
                        break;
                    }
                    nr++;
                }
                if (found) break;
            }
        }

        // A detail without points takes the question result's points as both its points and the
        // question's points; any failure here, such as a missing result, is ignored.
        try {
            if (detail.getPoints() == 0.0) {
                detail.setPoints(inputQuestion.getErgebnis().getPunkte());
                detail.setPointsQuestion(detail.getPoints());
            }
        } catch (Exception e) {
        }

        // The message is checked only after the numbering, so a load that returns a question
        // together with an error still leaves that question in the field but returns null.
        if (!ret.isOk()) {
            if (ret.getMsg().equals("DecryptError")) return InputQuestionService.loadDecryptError();
            Msg.err(ret.getMsg(), "");
            return null;
        } else {
            // On success the file list is rebuilt for the new detail, any camera stream in the
            // browser is stopped, and the photo and clip panels are closed.
            loadFilesOnFileSystem(detail, ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben"));
            org.primefaces.PrimeFaces.current().executeScript("stopStream();");
            showFotoAnswer = false;
            showClipAnswer = false;

            return inputQuestion;
        }
    }

    /**
     * Möglichkeit für das Abgeben des aktuellen Versuches
     */
    public void closeTestMsg() {
        if (inputQuestion != null) {
            if (!isValidation()) return;
            storeAnswer();
        }

        Collection<String> x = FacesContext.getCurrentInstance().getPartialViewContext().getRenderIds();
        x.add("main");
        x.add("form_questList");

        if (testVersuch.isFinished()) main.setViewName("testsDto/testClosed", "trApi", "closeTestMsg", (Object[]) null);
        else main.setViewName("testsDto/testFinish", "trApi", "closeTestMsg", (Object[]) null);
    }

    /***
     * Testversuch schliessen und im testVersuch Objekt setzen
     */
    public void closeTestVersuch() {
        if (rescoreTestVersuch(testVersuch, true, true) == null) return;

        clearQuestion();
        //wenn anonymer Test zeige anonyme Seite und speichere den übergeordneten Versuch
        if (testVersuch.getIdParentAnonym() > 0) {
            TestVersuchDto v = testsService.loadTestVersuchSimple(testVersuch.getIdParentAnonym());
            v.setIdVersuchAnonym(0);
            v.setPunkteIst(100.0);
            v.setPunkteSoll(100.0);
            v.setFinished(true);
            ObjAndMsg<TestVersuchDto> ret = testsService.saveTestVersuch(v, true);
            if (ret.isOk()) {
                testVersuch = ret.object;
            } else {
                Msg.err(ret.getMsg(), "");
            }
            main.setViewName("testsDto/testresultAnonym", "trApi", "closeTestVersuch", (Object[]) null);
            return;
        }
        if (!showTestVersuchResults(testVersuch)) return;
        main.setViewName("testsDto/testresult", "trApi", "closeTestVersuch", (Object[]) null);
    }

    /***
     * Testversuch wieder freigeben und in die Ergebnistabelle übernehmen
     */
    public void reOpenTestVersuch(int idVersuch) {
        ResultsConfigDto c = new ResultsConfigDto(test.getId(), -1, idVersuch, false, false, false, false, showNoGroups, false,null);
        ObjAndMsg<VersuchResultDto> v = testsService.reOpenTestVersuch(c);
        putVersuchInResultsTable(v);
    }

    /***
     * startet einen neuen Testversuch
     *
     * @param idGruppe
     * @return der neue Testversuch
     */
    public TestVersuchDto newTestVersuch(int idGruppe) {
        TestVersuchDto v = testsService.createTestVersuch(test, login.getIdUser(), idGruppe, false);
        try {
            if (showMode != SHOWMODE.BEISPIELSAMMLUNG) {
                v = Msg.handleObjAndMsg(testsService.saveTestVersuch(v));
            }
        } catch (Exception e) {
            Msg.err(e.getMessage(), "");
        }

        return v;
    }


    /**
     * @return true wenn angezeigt werden kann, ob die Loesung richtig/falsch war oder nicht.
     */
    public boolean isFeedbackPossible() {
        return isFeedbackPossible(false);
    }

    /**
     * Follows the test's feedback mode. Feedback after the test needs a finished attempt,
     * per-question feedback is always on, and no feedback is always off.
     */
    public boolean isGeneralFeedback() {
        if(testVersuch==null)return false;
        if (testVersuch.getTest() == null) return false;
        switch (test.getTestEigenschaften().getFeedback()) {
            case FeedbackAfterTest: return testVersuch.isFinished();
            case FeedbackQuestion: return true;
            case NoFeedback: return false;
        }
        return false;
    }

    /**
     * Any failure, such as a question without an answer, yields an empty text.
     */
    public String getGeneralFeedback() {
        try {
            return testsService.getFeedback(getLastAnswer().getBewertung());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Takes the feedback of the given subquestion, or of the whole question when no subquestion is
     * given.
     */
    public void showGeneralFeedback(InputSubQuestion sq) {
        textFeedback = (sq != null) ? sq.getAngabe().getFeedback() : inputQuestion.getAngabe().getFeedback();
    }

    /***
     * @param lehrer
     * @return true wenn das Feedback angezeigt werden darf
     */
    public boolean isFeedbackPossible(boolean lehrer) {
        if (test == null) {
            LettoWeb lettoWeb = moodle.findBean("moodleweb");
            return lettoWeb.isFeedback();
        }
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) return false;
        if (showMode == SHOWMODE.RESULT) return true;
        if (test == null) return false;

        if (test == null) {
            if (getLastAnswer() == null) return false;
            return true;
        }
        if (lehrer) return true;

        if (testVersuch == null) return true;

        if (testVersuch.isFinished()) return true;

        if (getLastAnswer() == null) return false;
        if (getLastAnswer().getBewertung() == null) return false;

        return false;
    }

    /***
     * Restzeit anzeigen falls eine Zeitbeschränkung im Test definiert ist
     */
    public void onPollRemainingTime() {
        if (testVersuch == null) return;
        if (!test.getTestEigenschaften().isBegrenzung()) return;
        Date d = new Date();
        int duration = (int) ((d.getTime() - testVersuch.getStartDatum().getTime()) / 1000);

        int rest = test.getTestEigenschaften().getDauer() * 60 - duration;
        remainingTimeSec = rest / 60 + ":" + String.format("%02d", rest % 60);
        if (rest <= 0) {
            storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);
            closeTestVersuch();
            Login.redirect("main.jsf");
            return;
        }
    }

    /**
     * Highlights the selected answer of a matching question in light green; every other entry gets
     * no color.
     */
    public String getMatchingColorAnswerDto(InputAnswer a) {
        if (selAntwortDto != null && a != null) {
            return selAntwortDto.equals(a) ? "#E5FFD3" : "";
        }
        return "";
    }

    public String getMatchingColorBegriffDto(InputAnswer a) {
        if (selBegriffDto != null && a != null) {
            return selBegriffDto.equals(a) ? "#E5FFD3" : "";
        }
        return "";
    }

    /***
     * Begriff und Antwort werden gewählt und zugeordnet.
     * Als Eingabe des Begriffes wird die shortanswer Angabe der Antwort gesetzt.
     */
    public void clickMatchingDto() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String text = params.get("id");
        Pattern p = Pattern.compile("questionForm:mcq:(?<sqnr>\\d+):zuo?:(?<nr>\\d+):(?<art>\\w+)");
        try {
            Matcher m1 = p.matcher(text);
            if (!m1.matches()) return;
            int sqnr = Integer.parseInt(m1.group("sqnr"));
            int nr = Integer.parseInt(m1.group("nr"));
            String art = m1.group("art");
            final InputSubQuestion sq = inputQuestion.getSubQuestions().get(sqnr);
            switch (art) {
                case "begriff":
                    selBegriffDto = sq.getMatchingInfos().getOpenLeft().get(nr);
                    break;
                case "answer":
                    selAntwortDto = sq.getMatchingInfos().getOpenRight().get(nr);
                    break;
            }

            if (selBegriffDto != null && selAntwortDto != null) {
                selBegriffDto.getInput().setInput(selAntwortDto.getHtml().getShortAnswer());
                selBegriffDto = null;
                selAntwortDto = null;

                FacesContext.getCurrentInstance().addMessage(null, new FacesMessage(FacesMessage.SEVERITY_INFO, "Info:", "Antwort zugeordnet"));
                // Clearing the matching infos lets the subquestion rebuild its open lists, so the
                // assigned pair disappears from them.
                MatchingService.clearMatchingInfos(sq);
            }

        } catch (Exception e) {
        }
    }

    /***
     * Begriff und Antwort werden zugeordnet
     */
    public void onMatchDrop(DragDropEvent event) {
        try {
            Matcher m1 = p.matcher(event.getDragId());
            if (!m1.matches()) return;
            int indexSq = Integer.parseInt(m1.group("sqIndex"));
            int dragId = Integer.parseInt(m1.group("nr"));
            Matcher m2 = p.matcher(event.getDropId());
            if (!m2.matches()) return;
            int dropId = Integer.parseInt(m2.group("nr"));

            if(inputQuestion.getSubQuestions().size() <= indexSq) return;
            InputSubQuestion sq = inputQuestion.getSubQuestions().get(indexSq);
            InputAnswer from = sq.getMatchingInfos().getOpenRight().get(dragId);
            InputAnswer to = sq.getMatchingInfos().getLeft().get(dropId);
            to.setAnswerServer(from.getAnswer());
            sq.setMatchingInfos(null);

        } catch (Exception e) {
        }
    }

    /**
     * Empties the term's input and clears the matching infos, so the answer becomes selectable
     * again.
     */
    public void deleteZuordnung(InputSubQuestion sq, InputAnswer a) {
        a.getInput().setInput("");
        sq.setMatchingInfos(null);
    }

    /***
     * prüft ob der aktuelle Benutzer Lehrer der Klasse ist, zur Aktivierung im Menue
     *
     * @return
     */
    public boolean isTestMenue() {
        if (test == null) return false;
        if (klassenInfo == null) return false;
        if (login.isSchueler()) return false;
        if (klassenInfo.getFremdLehrer().stream().anyMatch(l -> l.getIduser() == login.getIdUser()))
            return true;
        else if (klassenInfo.getUnterrichtendeLehrer().stream().anyMatch(l -> l.getIduser() == login.getIdUser()))
            return true;
        return false;
    }

    /***
     * Speichert eine hochgeladene Datei zur aktuellen Testfrage
     *
     * @param event
     */
    public void handleFileUpload(org.primefaces.event.FileUploadEvent event) {

        UploadedFile file = event.getFile();

        if (test == null) {
            Msg.err("Dokumente können nur zur Laufzeit eines Tests abgegeben werden!", "");
            return;
        }

        if (inputQuestion == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();

        try (InputStream input = file.getInputStream()) {

            String pathProjektAbgaben = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
            String path = pathProjektAbgaben + test.getTestEigenschaften().getPathToDocuments();
            if (!path.isEmpty()) Files.createDirectories(Paths.get(path));
            String fileName = file.getFileName();
            // Only the base name of the uploaded file is kept, so any directory parts the browser
            // sends are dropped before the name is built.
            if (fileName != null) fileName = FilenameUtils.getName(fileName);


            // Example: question "Q1", user "user7", detail 145 and file "report.pdf" give
            // "Q1_user7_145_report.pdf" before Cmd.renameFile adjusts it. An existing file with
            // the final name is overwritten.
            String name = testDetail.getFragenname() + "_" + testVersuch.getUsername() + "_" + testDetail.getId() + "_" + fileName;
            name = Cmd.renameFile(name);
            Files.copy(input, new File(path + "/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            testDetail.getFiles().add(path + "/" + name);
            tdService.saveTestDetailFilePath(testDetail);

            loadFilesOnFileSystem(testDetail, ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben"));
            org.primefaces.PrimeFaces.current().ajax().update("questionForm:filesToQuestion");
        } catch (IOException e) {
            Msg.err("Err. beim Speichern der Datei", "");
        }
        loadQuestion(testDetail);
    }

    /***
     * Setzt ein hochgeladenes Bild als Eingabe der Subquestion sq
     * @param event
     */
    public void handleImageSq(FileUploadEvent event) {
        sq.getInput().getFirstAnswer().setInput("");
        UploadedFile file = event.getFile();
        try(InputStream input = file.getInputStream()) {
            byte[] imageBytes = new byte[(int) file.getSize()];
            IOUtils.readFully(input, imageBytes);
            input.close();
            String typ = Cmd.getFileTyp(file.getFileName());
            String imageStr = "data:image/"+typ+"+xml;charset=utf-8;base64," + Base64.getEncoder().encodeToString(imageBytes);
            sq.getInput().getFirstAnswer().setInput(imageStr);
            org.primefaces.PrimeFaces.current().ajax().update("questionForm");
            org.primefaces.PrimeFaces.current().executeScript("PF('statusDialog').hide();");
        } catch (IOException e) {
            Msg.err("Err. beim Speichern der Datei", "");
        }
    }

    /**
     * Only paths listed on the current detail are removed. The list is updated and saved before
     * the file itself is deleted, so a failed delete leaves the file on disk but no longer linked.
     */
    public void delFileFromServer(String pfad) {
        if (inputQuestion == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        try {
            if (testDetail.getFiles().contains(pfad)) {
                testDetail.setFiles(testDetail.getFiles().stream().filter(x -> !x.equals(pfad)).collect(Collectors.toList()));
                tdService.saveTestDetailFilePath(testDetail);
                Path p = Paths.get(pfad);
                Files.delete(p);
            }
            loadFilesOnFileSystem(testDetail, ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben"));
            org.primefaces.PrimeFaces.current().ajax().update("questionForm:filesToQuestion");
        } catch (Exception x) {
            Msg.err("Fehler beim Löschen der Datei", x.getMessage());
        }
    }

    /**
     * Creates one entry per stored path of the detail; a null detail or a null file list gives an
     * empty list, never null.
     */
    public void loadFilesOnFileSystem(TestDetailDto td, String pathProjektAbgaben) {
        filesOnFilesystem = new ArrayList<>();
        if (td != null && td.getFiles() != null)
            for (String p : td.getFiles())
                filesOnFilesystem.add(new FileOnFileSystemDto(p, td));
    }

    /**
     * Uses the last path element as the download name; any failure, such as an invalid path, is
     * ignored.
     */
    public void loadFileFromServer(String path) {
        try {
            Path p = Paths.get(path);
            String name = p.getFileName().toString();
            loadFileFromServer(path, name);
        } catch (Exception e) {
        }
    }

    /**
     * @param path Filename under the path
     * @param name Name of the given file
     */
    public void loadFileFromServer(String path, String name) {
        try {
            if (!isInAbgabenFolder(path)) {
                Msg.err("Fehler beim Öffnen der Datei", "");
                return;
            }
            Path p = Paths.get(path);
            byte[] fileBytes = Files.readAllBytes(p);
            String ext = FilenameUtils.getExtension(path);
            Tools.download(fileBytes, ext, name);
        } catch (IOException e) {
            Msg.err("Fehler beim Öffnen der Datei", e.getMessage());
        }
    }

    /**
     * @param path Pfad einer Datei
     * @return true wenn die Datei im Verzeichnis pathProjektAbgaben liegt
     */
    private boolean isInAbgabenFolder(String path) {
        if (path == null) return false;
        String base = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
        if (base == null) base = "";
        String basePath = Paths.get(base).toAbsolutePath().normalize().toString();
        String filePath = Paths.get(path).toAbsolutePath().normalize().toString();
        return filePath.startsWith(basePath);
    }

    /**
     * Entfernt die aktuell geladene Frage
     */
    public void clearQuestion() {
        inputQuestion = null;
    }

    /**
     * Antwort vom HTML-Forumlar auf Server speichern, nicht bewerten, sonst wie bei checkanswer
     */
    public boolean storeAnswer() {
        if (testVersuch != null && !checkTestOpen()) return false;
        storeAnswerDetail(AnswerMode.nichtBeurteilen, inputQuestion);
        return true;
    }

    /***
     * Bewerten der Frage
     */
    public void checkAnswer() {
        storeAnswerDetail(AnswerMode.beurteilen);
    }

    /***
     * speichern, beurteilen und weiterschalten
     * checkAnswer und nextQuestion nacheinander
     */
    public void checkAnswerNext() {
        TestAntwortDto ans = storeAnswerDetail(AnswerMode.beurteilen);
        if (ans == null) return;
        if (ans != null && ans.getBewertung() == Score.OK)
            nextQuestion();
        else
            Msg.warn("Die Fragen müssen RICHTIG beantwort sein, bevor Sie zur nächsten Frage wechseln können", "Beantworten Sie die Frage bitte richtig und prüfen Sie erneut!");
    }

    public TestAntwortDto getLastAnswer() {
        if (inputQuestion == null) return null;
        if (inputQuestion.getTestDetail() == null) return null;
        return inputQuestion.getTestDetail().getTestAntwort();
    }

    /**
     * Empties the inputs of the current question; nothing is written to the database here.
     */
    public void resetQuestion() {
        TestsService.clearAnswers(inputQuestion);
    }

    /**
     * Outside a preview, the attempt must still be open; without a loaded question nothing
     * happens.
     */
    public TestAntwortDto storeAnswerDetail(AnswerMode mode) {
        if (!checkTestOpen() && testVersuch!=null) return null;
        if (inputQuestion == null) return null;
        return storeAnswerDetail(mode, inputQuestion);
    }

    /***
     * Speichert in der Datenbank und und beurteilt im Sinne des AnswerModes auch die Antwort
     * @param mode
     * @param inputQuestion
     * @return die gespeicherte Antwort
     */
    public TestAntwortDto storeAnswerDetail(AnswerMode mode, InputQuestion inputQuestion) {
        if (inputQuestion == null) return null;
        int idTd = inputQuestion.getIdTestDetail();
        TestDetailDto td = inputQuestion.getTestDetail();
        TestEigenschaftsDto t = null;
        // Outside the example collection, the test is reloaded so that stop settings and
        // membership are current. Preview mode uses default test properties.
        if (showMode != SHOWMODE.BEISPIELSAMMLUNG && test != null) {
            //prüfen ob diese Frage noch zu diesem Test gehört
            test = testsService.loadTestInhalt(test.getIdTest());
            t = test.getTestEigenschaften();
            boolean exists = testsService.checkTestDetailInTest(idTd);
            if (!exists) {
                Msg.err("Diese Testfrage existiert nicht mehr in diesem Test!", "Die Eingabe wird verworfen!");
                testVersuch = testsService.adaptTo(testVersuch, test);
                return null;
            }
        } else t = new TestEigenschaftsDto();

        // Once a test's stop time has passed, any store except a teacher's reScore closes and
        // rescores the attempt instead, and shows the time error page.
        if (mode != AnswerMode.reScore && t.isStop() && t.getTestStop() != null && t.getTestStop().before(new Date())) {
            ObjAndMsg<TestVersuchDto> msg = testsService.rescoreTestVersuch(td.getIdTestVersuch(), test.getId(), true, true, true, false,confQuestionLoad);
            if (!msg.isOk()) {
                Msg.err(msg.getMsg(), "");
                return null;
            }
            main.setViewName("testsDto/testTimeErr", "trApi", "loadTest", test.getIdTest());
            Msg.err("Test wurde abgebrochen!", "");
            return null;
        }

        TestAntwortDto a = inputQuestion.getInput();
        String answerString = ScoreService.getAnswerText(a);
        // An answer counts as changed if flagged or if its text differs from the text of the last
        // stored input.
        boolean changed = a.isChanged() || !answerString.equals(ScoreService.getAnswerText(inputQuestion.getInputOld()));
        // Unchanged answers are skipped, except in fixed-order tests where the answer has not been
        // saved yet (id 0). A plain store then returns at once; a scoring request returns only if
        // the answer is already scored. Example: unchanged and NotScored with mode beurteilen goes
        // on to be saved and scored.
        if (!changed && (!t.isFixReihenfolge() || a.getId() != 0)) {
            if (mode == AnswerMode.nichtBeurteilen) return a;
            if (mode == AnswerMode.beurteilen && a.getBewertung() != Score.NotScored) return a;
        }

        //Antwort bewerten bzw. in der Datenbank speichern
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) {
            a = tdService.score(mode, inputQuestion, false, t);
        } else if (changed || mode != AnswerMode.nichtBeurteilen || t.isFixReihenfolge()) {
            ObjAndMsg<TestAntwortDto> ret = tdService.saveAnswer(mode, a, false, t);
            if (ret == null) return null;
            if (!ret.isOk()) {
                Msg.err(ret.msg.getMeldung(), "");
                return null;
            }
            a = ret.object;
            if (showMode != SHOWMODE.BEISPIELSAMMLUNG) {
                tdService.saveStudentAnswerToDB(ret.object);
                findDetailInTestVersuch(idTd).ifPresent(tdx -> tdx.setTestAntwort(ret.object));
            }
        }

        // Individual teacher feedback is saved on its own whenever the detail is flagged as
        // changed.
        if (td.isChanged()) {
            tdService.saveTestDetailFeedback(td.getId(), td.getIndividualFeedback());
        }

        // Only details that exist in the database trigger a rescore of the attempt's result row.
        if (td.getId() > 0)
            testsService.rescoreTestVersuchResult(new ResultsConfigDto(test.getId(), -1, td.getIdTestVersuch(), false, false, false, false, showNoGroups, true,confQuestionLoad));

        // Clearing the flag and remembering the answer as the old input lets the next call detect
        // unchanged input.
        a.setChanged(false);
        inputQuestion.setInputOld(a);

        InputQuestionService.addAnswerToQuestion(inputQuestion, a);
        return a;
    }

    /**
     * Searches the details of every Bereich of the current attempt by id; without an attempt it
     * returns empty.
     */
    public Optional<TestDetailDto> findDetailInTestVersuch(int idDetail) {
        if (testVersuch == null) return Optional.empty();
        return testVersuch.getBereiche().stream().map(b -> b.getTestDetails()).flatMap(List::stream)
                .filter(td -> td.getId() == idDetail).findFirst();
    }

    /***
     * Macht am Client aus Input Latex-Code mit Hilfe des Server
     *
     * @param sq Subfrage mit Typ InputSubQuestion, Typ InputSubQuestion hat Methode parseEingabeTex
     */
    public void setTexPrevDto(InputSubQuestion sq) {
        String text = sq.getAnswerTextSubQuest();
        if (oldInputText.equals(text)) return;
        oldInputText = text;
        String tex = sq.parseEingabeTex(text);
        setErgTexPrev(tex);
        org.primefaces.PrimeFaces.current().ajax().update("inpTip");
        org.primefaces.PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /***
     * Macht am Client aus Input Latex-Code mit Hilfe des Server
     *
     * @param a Typ InputAnswer
     */
    public void setTexPrevFromAnswer(InputAnswer a) {
        String text = a.getInput().getInput();
        if (oldInputText.equals(text)) return;
        oldInputText = text;
        String tex = a.getParent().parseEingabeTex(text);
        setErgTexPrev(tex);
        org.primefaces.PrimeFaces.current().ajax().update("inpTip");
        org.primefaces.PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /**
     * Cloze drag and drop: "questionForm:drag:3:dragArea" dropped onto
     * "questionForm:mcq:1:dropArea" sets the first answer of subquestion 1 to answer text 3.
     * Unmatched ids and bad indexes are ignored.
     */
    public void onClozeDrop(DragDropEvent event) {
        Pattern p = Pattern.compile("questionForm:((drag)|(mcq)):(?<nr>\\d+):((drag)|(drop))Area");
        try {
            Matcher m1 = p.matcher(event.getDragId());
            if (!m1.matches()) return;
            int dragId = Integer.parseInt(m1.group("nr"));
            Matcher m2 = p.matcher(event.getDropId());
            if (!m2.matches()) return;
            int dropId = Integer.parseInt(m2.group("nr"));

            inputQuestion.getSubQuestions().get(dropId).getInput().getFirstAnswer().setInput(inputQuestion.getAnswerTexte().get(dragId));
        } catch (Exception e) {
        }
    }

    /**
     * Liest den Request-Parameter imgNr und setzt die Bild-Nr.
     */
    public void setFileNr() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        String nr = params.get("imgNr");
        try {
            fileNr = Integer.parseInt(nr);
        } catch (Exception e) {
            fileNr = -1;
        }
    }

    public void downloadFile() {
    }

    /***
     * Download Moodle Image
     *
     * @param f
     */
    public void loadMoodleFile(MoodleFile f) {
        byte[] b = f.getImage().getInhalt().getBytes();
        byte[] img = Base64.getMimeDecoder().decode(b);
        Tools.download(img, f.getFileType(), f.getFilename());
    }

    /**
     * Wird beim Wechsel in ein anderes Fenster ausgelöst
     */
    public void windowChange() {
        if (testVersuch == null) return;
        if (isVerlassenVerboten()) {
            focusLost(testVersuch);
            testVersuch = null;
        }
    }

    /**
     * Locks the given attempt. It is marked finished and focus-lost, the protocol gets an "X:"
     * entry with the time, and the attempt is saved. The test is then reloaded so that the attempt
     * list shows the lock, and the start page is rendered.
     */
    public void focusLost(TestVersuchDto testVersuch) {
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);

        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        protokoll += "X:" + Datum.simpleTimeFormat.format(new Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        testsService.saveTestVersuch(testVersuch);

        loadTest(test.getId());
        main.setViewName("testsDto/testStart", "moodle", "windowChange");
        org.primefaces.PrimeFaces.current().ajax().update("main", "questList");
        org.primefaces.PrimeFaces.current().executeScript("MathJax.Hub.Queue(['Typeset',MathJax.Hub]);");
    }

    /***
     * Bei fehlender Verbindung wird der Testversuch als FocusLost gewertet
     */
    public void focusLostNoResponse() {
        if (testVersuch==null)return;
        testVersuch.setFinished(true);
        testVersuch.setFocusLost(true);
        String protokoll = testVersuch.getFocusLostProtokoll();
        if (protokoll == null) protokoll = "";
        protokoll += "NoConn:" + Datum.simpleTimeFormat.format(new Date()) + ";\n";
        testVersuch.setFocusLostProtokoll(protokoll);
        testsService.saveTestVersuch(testVersuch);
    }

    /***
     * focus lost bei fenstergröße verändern auslöst
     *
     * @return
     */
    public boolean isFocusLostOnSizeChange() {
        TestEigenschaftsDto t = test.getTestEigenschaften();
        if (t == null) return false;
        if (!t.isDontLeave()) return false;
        return t.isFocuslostOnSizeChange();
    }

    /**************************************************************************
     * Auswertungen        */

    public void showResults(Integer idTest, Boolean polling) {
        test = testsService.loadTestInhalt(idTest);

        ResultsConfigDto conf = new ResultsConfigDto(-1, idTest, showNoGroups);
        conf.setAllStudents(!login.getLicence().isAutomaticBill());
        ergebnisse = testsService.loadTestResults(conf);
        userFotosForResult();
        klassenInfo = ConfigApplication.services.beurteilungService.findKlassenInfo(test.getTestEigenschaften().getIdLk());
        sortResultTable();

    }


    /**
     * Students return without any change; the statistics are computed per question through the
     * entity manager.
     */
    public void showFragenStatistik() {
        if(login.getUser().getIsStudent())return;
        LettoConfigDto lettoConfigDto = new LettoConfigDto(login.getLicence(), (String) config.get("maximaPath"), (String) config.get("moodle.mac"));
        erg = ErgebisStatistikService.loadErgebnisseProFrage(test.getId(), em, lettoConfigDto);
        main.setViewName("testsDto/fragenAuswertung", "trApi", "showTestResult", (Object[]) null);
    }

    /***
     * Fotos der Versuche laden
     */
    private void userFotosForResult() {
        String anzeigeConf = (String) config.get("angezeigteBeurteilungen");
        int idLk = test.getTestEigenschaften().getIdLk();
        String lkConf = ConfigApplication.repos.beurteilungsRepository.findConfig(idLk);
        anzeigeConf = Cmd.isEmpty(lkConf) ? anzeigeConf : lkConf;
        List<String> showTestModes = Arrays.asList(anzeigeConf.split(",")).stream().map(m->m.trim()).collect(Collectors.toList());
        if (!showTestModes.contains("Fotos")) return;

        ergebnisse.getGruppen().stream()
                .map(g -> g.getVersuche()).flatMap(Collection::stream)
                .forEach(v -> setFotoForVersuch(v));
    }

    /**
     * Uses the ID only when the ID key is configured and the ID is present; otherwise the first
     * name token moves to the end. Example: "Doe Jane" becomes "jane doe", then "jane.doe", and
     * after removing umlauts it ends as "jane.doe.jpg".
     */
    private void setFotoForVersuch(VersuchResultDto v) {
        String imgName = imgBezeichnung.equals("SokratesID") && v.getSokratesId() != null ? v.getSokratesId() :
                v.getFullname().replaceAll("([^ ]*)\\s*(.*)", "$2 $1").toLowerCase().trim().replaceAll("\\s\\s", ".").replaceAll("\\s", ".");
        imgName = imgName.toLowerCase().replaceAll(" ", ".");
        imgName = Cmd.removeUmlaute(imgName);
        imgName += ".jpg";
        // Without a photo service the row gets an empty photo URL.
        v.setFoto(imgService != null ? imgService.getURL(imgName) : "");
    }

    public void showResults() {
        if (test == null) return;
        showResults(test.getId(), false);
    }

    /**
     * Exports with the charset, separator and decimal settings from the config bean.
     */
    public void exportResults() {
        TestExportService.exportResultsDto(test.getIdTest(), onlyStarted, exportMode, config.getCharset(), config.getCsvTrennzeichen(), config.getCsvKomma());
    }

    public void showTestResult() {
        clearQuestion();
        main.setViewName("testsDto/testresult", "trApi", "showTestResult", (Object[]) null);
    }

    /**
     * Übernimmt die geänderte Antwort in das TestDetail und lädt die Seite neu
     */
    public void sendFeedback() {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        if (testDetail == null) return;
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) return;

        String newAnswer = JSON.objToJson(testDetail.getTestAntwort());
        if (!newAnswer.equals(testDetail.getTestAntwortJson()) || testDetail.isChanged())
            testDetail.setTestAntwortJson(newAnswer);

        Login.reloadPage();
    }

    /**
     * Finds the results row that holds the current detail. FindNextHelper chooses the same
     * question of another user in direction i. The current manual score is stored first, and then
     * that detail is opened for feedback.
     */
    public void rescoreNextUser(int i) {
        NextDetail next = null;
        for (TestGruppeResultsDto g : ergebnisse.getGruppen()){
            for (VersuchResultDto v : g.getVersuche()) {
                Optional<DetailResultlDto> tdOpt = v.getDetails().stream().filter(d -> d != null && d.getId() == inputQuestion.getTestDetail().getId()).findFirst();
                if (tdOpt.isPresent()) {
                    next = new FindNextHelper(g, v, tdOpt.get(), ergebnisse.getGruppen()).findNextUser(i);
                    break;
                }
            }
        }
        if (next!=null){
            rescoreBpManuell();
            setDetailFeedback(next.getTd());
        }
    }

    /**
     * Like rescoreNextUser, but moves to another question of the same user.
     */
    public void rescoreNextBp(int i){
        NextDetail next = null;
        for (TestGruppeResultsDto g : ergebnisse.getGruppen()){
            for (VersuchResultDto v : g.getVersuche()) {
                Optional<DetailResultlDto> tdOpt = v.getDetails().stream().filter(d -> d != null && d.getId() == inputQuestion.getTestDetail().getId()).findFirst();
                if (tdOpt.isPresent()) {
                    next = new FindNextHelper(g, v, tdOpt.get(), ergebnisse.getGruppen()).findNextBp(i);
                    break;
                }
            }
        }
        if (next!=null){
            rescoreBpManuell();
            setDetailFeedback(next.getTd());
        }
    }

    public void rescoreManuell() {
        try {
            rescoreBpManuell();
        } catch (Exception e) {
            Msg.err(e.getMessage(), "");
        }
    }

    /**
     * Scores the answer as stored in the database with reScore mode, ignoring edits that have not
     * been saved. It then saves the result and recomputes the attempt's row in the results table.
     */
    public void rescoreAutomatic() {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }

        TestDetailDto testDetail = inputQuestion.getTestDetail();
        //nur die in der Datenbank gespeicherte Antwort bewerten
        ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(testDetail.getId());
        if (ret.isOk()) {
            InputQuestion inp = ret.object;
            ObjAndMsg<TestAntwortDto> erg = tdService.score(AnswerMode.reScore, inp.getInput(), -1L, true, test.getTestEigenschaften());
            TestAntwortDto a = Msg.handleObjAndMsg(erg);
            tdService.saveStudentAnswerToDB(a);
            rescoreTestversuch(inputQuestion.getTestDetail().getIdTestVersuch(), false, false, false, false);
        }
    }

    /**
     * Turns a teacher's edited points into a teacher score. When only the feedback text changed,
     * that text alone is saved. Nothing happens in previews or the example collection.
     */
    private void rescoreBpManuell() {
        if (inputQuestion == null) return;
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) return;
        if (showMode == SHOWMODE.PREVIEW) return;

        TestDetailDto testDetail = inputQuestion.getTestDetail();
        if (inputQuestion.getInput().isChanged()) {
            TestAntwortDto a = inputQuestion.getInput();
            Score bewertung = Score.FALSCH_Lehrer;
            // A shortfall below 1% of the maximum still counts as fully correct. Example: maximum
            // 10 and 9.95 given leaves 0.05, under 0.1, so OK_Lehrer. 6 given is partly correct,
            // but becomes EINHEITENFEHLER_Lehrer if the automatic score was a unit error. 0 gives
            // FALSCH_Lehrer.
            if (inputQuestion.getTestDetail().getPoints() - a.getPoints() < 0.01 * testDetail.getPoints()) {
                //1% Unterschied verzeihen
                bewertung = Score.OK_Lehrer;
            } else if (a.getPoints() > 0)
                bewertung = Score.TEILWEISE_OK_Lehrer;
            if (a.getBewertung() == Score.EINHEITENFEHLER && bewertung == Score.TEILWEISE_OK_Lehrer) {
                bewertung = Score.EINHEITENFEHLER_Lehrer;
            }

            a.setBewertung(bewertung);
            a.setManuellScored(true);
            a.setUserReScore(login.getIdUser());
            // reScore mode skips the stop-time check, so teachers can grade after a test has
            // ended.
            storeAnswerDetail(AnswerMode.reScore, inputQuestion);
            rescoreTestversuch(inputQuestion.getTestDetail().getIdTestVersuch(), false, false, false, false);
        }
        //nur das individuelle Feedback speichern
        else if (inputQuestion.getTestDetail().isChanged()) {
            tdService.saveTestDetailFeedback(inputQuestion.getTestDetail().getId(), inputQuestion.getTestDetail().getIndividualFeedback());
        }
    }

    /***
     * Bewertet den Testversuch neu und übernimmt ihn in die Ergebnistabelle
     */
    public ObjAndMsg<VersuchResultDto> rescoreTestversuch(int idVersuch, boolean closeVersuch, boolean rescoreTestQuestions, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
        ObjAndMsg<VersuchResultDto> ret = testsService.rescoreTestVersuchResult(new ResultsConfigDto(test.getId(), -1, idVersuch, closeVersuch, rescoreTestQuestions, rescoreNotScored, clearLehrerBeurteilung, showNoGroups, true,confQuestionLoad));
        putVersuchInResultsTable(ret);
        return ret;
    }

    /**
     * Replaces matching rows in every group. A row matches first by attempt id, but only for saved
     * attempts with an id above 0. Failing that, it matches by user id, so a new attempt replaces
     * the user's placeholder row. Returns the attempt id, or -1 when the service failed.
     */
    private int putVersuchInResultsTable(ObjAndMsg<VersuchResultDto> ret) {
        VersuchResultDto v = Msg.handleObjAndMsg(ret);
        if (v != null) setFotoForVersuch(v);
        if (v != null && ergebnisse != null) {
            ergebnisse.getGruppen().stream().forEach(g -> {
                //Versuch in der Liste suchen
                int pos = -1;
                boolean found = false;
                for (VersuchResultDto versuchResultDto : g.getVersuche()) {
                    pos++;
                    if (versuchResultDto.getId() == v.getId() && v.getId() > 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    pos = -1;
                    for (VersuchResultDto versuchResultDto : g.getVersuche()) {
                        pos++;
                        if (versuchResultDto.getIdUser() == v.getIdUser()) {
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    g.getVersuche().set(pos, v);
                    PrimeFaces.current().ajax().update("ergTable");
                }
            });
        }
        return v != null ? v.getId() : -1;
    }

    public void rescoreAll() {
        rescoreAll(false, false, false, false);
    }
    public void rescoreAllClearLehrerBeurteilung() {
        rescoreAll(false, false, false, true);
    }

    /**
     * Resets the change map, then rescores each attempt of the test, with an optional empty
     * attempt for users who never started. An attempt is marked changed when the new getProzent
     * differs from the value computed before as PunkteIst / PunkteSoll.
     */
    public void rescoreAll(boolean closeVersuch, boolean scoreNotStartedTests, boolean rescoreNotScored, boolean clearLehrerBeurteilung) {
        changedTestsRescore = new HashMap<>();
        reloadTest();
        if (scoreNotStartedTests) testsService.insertEmptyVersuche(test.getIdTest());
        testsService.findTestVersucheByTestId(test.getIdTest())
                .forEach(v -> {
                    double prozOld = 0;
                    try {
                        prozOld = v.getPunkteIst() / v.getPunkteSoll();
                    } catch (Exception e) {
                    }
                    ObjAndMsg<VersuchResultDto> ret = rescoreTestversuch(v.getId(), closeVersuch, true, rescoreNotScored, clearLehrerBeurteilung);
                    if (ret.isOk() && ret.object.getProzent() != prozOld) changedTestsRescore.put(v.getId(), true);
                });
    }

    /**
     * Uses the questions chosen by selectTestFrageFromHeader; each rescore replaces the whole
     * results table.
     */
    public void rescoreQuestions(boolean clearLehrerBeurteilungen) {
        testfragen.forEach(f -> rescoreQuestion(f.getId(), clearLehrerBeurteilungen));
    }

    /***
     * rescore einer Frage
     *
     * @param idTestFrage
     */
    public void rescoreQuestion(int idTestFrage) { rescoreQuestion(idTestFrage, false); }

    /***
     * rescore einer Frage
     */
    public void rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung) { rescoreQuestion(idTestFrage, clearLehrerBeurteilung, false, test.getId()); }

    /***
     * rescore einer Frage in allen Testversuchen des Tests idTest
     *
     * @param idTestFrage
     */
    public void rescoreQuestion(int idTestFrage, boolean clearLehrerBeurteilung, boolean pointsChanged, int idTest) {
        ergebnisse = testsService.rescoreQuestion(idTestFrage, clearLehrerBeurteilung, idTest, showAllStudents, showNoGroups, confQuestionLoad);
        userFotosForResult();
        Msg.info("Neubewertung erfolgreich abgeschlossen: ", "");
    }

    public void blockTestVersuch(int idUser) {
        putVersuchInResultsTable(testsService.blockTestVersuch(new ResultsConfigDto(idUser, test.getId(), false)));
    }

    /***
     * alle Testversuche der Ergebnisliste sperren
     */
    public void blockAllTestVersuche() {
        ergebnisse.getGruppen().stream()
                .map(g -> g.getVersuche()).flatMap(Collection::stream)
                .map(v -> v.getIdUser())
                .forEach(idUser -> {
                    putVersuchInResultsTable(testsService.blockTestVersuch(new ResultsConfigDto(idUser, test.getId(), false)));
                });
    }

    /***
     * sperrt den Testversuch idVersuch und aktualisiert die Ergebnistabelle
     * @param idVersuch
     */
    public void sperrenTestVersuch(int idVersuch) {
        VersuchResultDto v = Msg.handleObjAndMsg(testsService.sperrenTestVersuch(new ResultsConfigDto(idVersuch, showNoGroups)));
        if (v != null && ergebnisse != null) {
            ergebnisse.getGruppen().stream().filter(g -> g.getIdGruppe() == v.getIdGruppe()).findFirst().ifPresent(g -> {
                //Versuch in der Liste suchen
                int pos = -1;
                boolean found = false;
                for (VersuchResultDto versuchResultDto : g.getVersuche()) {
                    pos++;
                    if (versuchResultDto.getId() == v.getId()) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    VersuchResultDto vTable = g.getVersuche().get(pos);
                    if (vTable != null) {
                        vTable.setFinished(v.isFinished());
                        vTable.setFocusLostCleared(v.isFocusLostCleared());
                        vTable.setFocusLost(v.isFocusLost());
                        vTable.setFocusLostProtokoll(v.getFocusLostProtokoll());
                    }
                    PrimeFaces.current().ajax().update("ergTable");
                }
            });
        }
    }

    public int createTestVersuch(int idUser) { return createTestVersuch(idUser, test.getId()); }

    /**
     * Returns the new attempt's id, or -1 when creation failed.
     */
    public int createTestVersuch(int idUser, int idTest) {
        return putVersuchInResultsTable(testsService.createTestVersuchResult(new ResultsConfigDto(idUser, idTest, false)));
    }
    /**************************************************************************
     * Statistische Berechnungen und Charts
     */

    private int getRandom(int min, int max) {
        return min + (int) (Math.random() * ((max - min) + 1));
    }

    /**
     * Reloads the results and counts finished attempts in 20 buckets of 5% each. Example: 17 of 20
     * points is 85%, and 85 / 5 = 17, so bucket 17 ("85% - 90%"). 100% gives 20 and is placed in
     * bucket 19. Open attempts are only counted as not graded.
     */
    private void setProzentStatistik() {

        prozentAuswertung = new BarChartModel();
        ChartSeries chart = new ChartSeries();
        chart.setLabel("Notenverteilung");

        ResultsConfigDto conf = new ResultsConfigDto(-1, test.getIdTest(), showNoGroups);
        conf.setAllStudents(!login.getLicence().isAutomaticBill());
        ergebnisse = testsService.loadTestResults(conf);
        userFotosForResult();
        if (ergebnisse == null) return;

        ArrayList<String> erg = new ArrayList<>();
        final int Anz = 20;
        double delta = 100 / Anz;
        AtomicInteger nichtBeurteilt = new AtomicInteger();
        int[] verteilung = new int[Anz];
        ergebnisse.getGruppen().stream()
                .map(g -> g.getVersuche()).flatMap(Collection::stream)
                .forEach(v -> {
                    if(v.isFinished()) {
                        try {
                            int i = (int) (v.getPunkteIst() / v.getPunkteSoll() * 100.0 / delta);
                            if (i >= Anz) i = Anz - 1;
                            verteilung[i]++;
                        } catch (Exception e) {
                        }
                    }else nichtBeurteilt.getAndIncrement();
                });

        int Proz_old = 0;
        for (int i = 0; i < verteilung.length; i++) {
            int Proz = (i + 1) * 100 / Anz;
            String mld = Proz_old + "% - " + Proz + "%: " + verteilung[i];
            Proz_old = Proz;
            erg.add(mld);
        }
        erg.add("Nicht beurteilt: " + nichtBeurteilt );
        int i = 1;
        // Bars are labelled by the upper bound of each bucket, so bucket 17 is plotted at "90".
        for (int proz : verteilung)
            chart.set((i++) * 5 + "", proz);
        prozentAuswertung.addSeries(chart);
    }

    /**
     * Reuses the results already loaded, loading them only when missing. Grade categories come
     * from the test mode's grading type in their defined order, keyed by text or else by symbol.
     * Only finished attempts whose grade matches a key are counted.
     */
    private void setNotenStatistik() {
        notenAuswertung = new BarChartModel();
        ChartSeries notenChart = new ChartSeries();
        notenChart.setLabel("Notenverteilung");

        if (ergebnisse == null) {
            ResultsConfigDto conf = new ResultsConfigDto(-1, test.getIdTest(), showNoGroups);
            conf.setAllStudents(!login.getLicence().isAutomaticBill());
            ergebnisse = testsService.loadTestResults(conf);
            userFotosForResult();
        }
        if (ergebnisse == null) return;

        //Notenliste aus der Beurteilungsart erzeugen
        HashMap<String, Integer> noten = new LinkedHashMap<>();
        if (schema == null)
            schema = ConfigApplication.beurtConfigCache.loadData(test.getTestEigenschaften().getIdLk());
        BeurteilungsartDTO ba = schema.getBeurteilungsartHash().get(test.getTestEigenschaften().getMode());
        ba.getBewertungen().forEach(b -> {
            if (b.getText() != null || b.getSymbol() != null) {
                noten.put(b.getText() != null ? b.getText() : b.getSymbol(), 0);
            }
        });
        //Notenverteilung für den Test erstellen
        ergebnisse.getGruppen().stream()
                .map(g -> g.getVersuche()).flatMap(Collection::stream)
                .forEach(v -> {
                    if(v.isFinished()) {
                        String note = v.getNote();
                        try {
                            if (noten.containsKey(note) && note != null)
                                noten.put(note, noten.get(note) + 1);
                        } catch (Exception e) {
                        }
                    }
                });
        for (String key : noten.keySet()) notenChart.set(key, noten.get(key));
        notenAuswertung.addSeries(notenChart);
    }

    /**
     * The percentage chart runs first because it reloads the results, which the grade chart then
     * reuses.
     */
    public void showStatistik() {
        setProzentStatistik();
        setNotenStatistik();
        main.setViewName("testsDto/statistik","trApi","showStatistik", (Object[]) null);
    }

    public List<TestVersuchDto> getTestVersuche(long idUser) {
        return testsService.findTestVersucheByUserId((int) idUser, test.getId());
    }

    public void printTest() {
        TestExportService.printTest(test.getIdTest(), login.getUserName(), confQuestionLoad, login.getUser());
    }

    /**
     * Clears the selected questions in the tree bean and tells the test tree to insert into the
     * current test before redirecting to the editor.
     */
    public String showMakeLetto() {
        TreeBean tree = moodle.findBean("tree");
        tree.setSelectedQuestions(null);
        TestTree testTree = moodle.findBean("testtree");
        testTree.setInsertIntoTestById(test.getId());
        Login.redirect("makeLetto/edit.jsf");
        return "";
    }


    public void delAnswer(int idTestAntwort, int idTestDetail) {
        tdService.delTestAntwort(idTestAntwort, idTestDetail);
    }

    /**
     * Deletes the attempt, then reloads the results table.
     */
    public void delTestVersuch(int id) {
        testsService.delTestVersuch(id);
        showResults(test.getIdTest(), false);
    }

    /***
     * @return Position der Frage im Testversuch
     */
    public String getBpNr(TestDetail d) {
        if (d == null) return "";
        int i = 1;
        for (TestDetail td : d.getTestVersuch().getTestDetails()) {
            if (td.getFrage().getId() == d.getFrage().getId()) break;
            i++;
        }
        return "" + i;
    }

    /***
     * setzt die Schülergruppen der Klasse in die map schuelerGruppen
     * @param a
     */
    public void loadSchuelerGruppen(Activity a) {
        if (a == null) return;
        int idLk = a.getLehrerKlasse().getId();
        String sql = "select new at.letto.beurteilung.dto.StudentGroupDto(g.id, u.id, g.gruppenName) from LehrerKlasse lk join lk.klasse k join k.schuelerKlasses sk join sk.user u join sk.schuelerGruppen g where g.gegenstand = lk.gegenstand and lk.id = :idLk";
        schuelerGruppen = em.createQuery(sql, StudentGroupDto.class).setParameter("idLk", idLk).getResultStream().collect(Collectors.toMap(StudentGroupDto::getIdUser, g -> g.getGruppenName(), (g, g1) -> g1));
    }


    /***
     * wird ausgelöst, wenn eine andere Fragenvariante, ausser der Erstvariante genommen werden soll
     * @param dsNr
     */
    public void setDataset(int dsNr) {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        testDetail.setSelektor(dsNr);
        String dataset = testsService.loadDatasetString((int) testDetail.getIdQuestion(), dsNr);
        testDetail.setDataset(dataset);
        if (testDetail.getId() > 0) tdService.saveTestDetailDataset(testDetail.getId(), dsNr, dataset);
        loadQuestion(testDetail);
    }

    /***
     * Berechenet die neue Summe für den Gesamtinput der Fragen aus den Subfragen s.
     */
    public void recalcPointsSubquestions() {
        inputQuestion.getInput().setPoints(inputQuestion.getInput().getSqAntworten().stream().filter(sq -> sq.getIst() != null).mapToDouble(sq -> sq.getIst() >= 0 ? sq.getIst() : 0).sum());
    }


    /***
     * Laden der Größe für die Dialogboxen
     */
    public void setDialogSize() {
        width = 1000;
        height = 600;
        String size = (String) config.get("dialogSize");
        String[] d = size.split(";");
        try {
            width = Integer.parseInt(d[0]);
            height = Integer.parseInt(d[1]);
        } catch (Exception e) {
        }
    }

    /**
     * Besides clearing the test, it turns validation off, which blocks question changes until it
     * is switched on again.
     */
    public void closeResultsDialog() {
        clear();
        org.primefaces.PrimeFaces.current().dialog().closeDynamic(null);
        validation = false;
    }

    public void clear() {
        clearTest();
    }

    public void loadTestVersuche(int aktId) {
        if (test == null) return;
        reloadTest();
        testVersucheCurrent = testsService.loadTestVersucheSimple(test.getId());
    }

    public void setPollingResults() {
        loadTestVersuche(-1);
        Login.redirect("pollresults.jsf");
    }

    public void showTestProtokoll() {
        main.setViewName("testsDto/testProtokoll", "trApi", "showTestProtokoll");
    }

    /**
     * Opens a results cell for teacher feedback in RESULT mode with all results shown. Tooltips
     * are built per subquestion name; duplicate names make Collectors.toMap throw. The changed
     * flags are cleared so that rescoreBpManuell only acts on edits made after opening.
     */
    public void setDetailFeedback(DetailResultlDto detail) {
        showTestResults = ShowTestResults.ALLE_ERGEBNISSE;
        setDialogSize();
        showMode = SHOWMODE.RESULT;
        if (detail == null) {
            inputQuestion = null;
            return;
        }
        inputQuestion = loadQuestion(detail.getId());

        if (inputQuestion == null) {
            Msg.err("Testfrage konnte nicht gefunden werden.", "");
            return;
        }

        //Tooltips der Subquestions für die Tabelle
        tooltipsSq = inputQuestion.getAngabe().getSubQuestions().stream().collect(Collectors.toMap(sq -> sq.getName(), sq -> new HTMLmain(sq.getHtmlText(), HTMLParser.HTMLPARSEMODE.GUI).toString(HTMLMODE.GUI,null,null,-1)));

        inputQuestion.getTestDetail().setBpNrSchueler(detail.getBpNr());
        inputQuestion.getTestDetail().setUser(detail.getUser());

        inputQuestion.getTestDetail().setChanged(false);
        inputQuestion.getInput().setChanged(false);
    }

    //damit im JSF ich auf #{i} zugreifen kann
    public Object[] createArray(int size) {
        return new Object[size];
    }

    /**
     * Saves the detail's edited data set, then reopens it through setDetailFeedback with a stub
     * row carrying the id, the number and the user.
     */
    public void changeTestangaben() {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        if (testDetail.getDataset() == null) return;

        DetailResultlDto d = new DetailResultlDto();
        d.setId(testDetail.getId());
        d.setBpNr(testDetail.getBpNrSchueler());
        d.setUser(testDetail.getUser());

        tdService.saveTestDetailDataset(testDetail.getId(), testDetail.getDataset());
        setDetailFeedback(d);
    }

    /**
     * Saves the start position entered for the selected results row, then clears the input field.
     */
    public void setStartReihenfolge() {
        testsService.saveTestVersuchStartPos(versuchResultDto.getId(), versuchResultDto.getIndexStartQuestion());
        versuchResultDto.setIndexStartQuestion("");
        org.primefaces.PrimeFaces.current().ajax().update("main");

    }

    public void sortByName() {
        sortedByGruppe = false;
        sortResultTable();
    }

    public void sortByGruppe() {
        sortedByGruppe = true;
        sortResultTable();
    }

    /**
     * German collation with SECONDARY strength ignores case but not accents. Each group's list is
     * replaced by a sorted copy, and the stable sort keeps the previous order among equal keys.
     */
    public void sortResultTable() {

        Collator collator = Collator.getInstance(Locale.GERMAN);
        collator.setStrength(Collator.SECONDARY);
        ergebnisse.getGruppen().stream()
                .forEach(g -> g.setVersuche(g.getVersuche().stream()
                        .sorted(Comparator.comparing(sortedByGruppe ? VersuchResultDto::getSchuelergruppe : VersuchResultDto::getFullname, collator))
                        .collect(Collectors.toList())));
    }


    public boolean isFocusLost() {
        if (versuche==null) return false;
        return versuche.stream().anyMatch(v->v.isFocusLost());
    }

    /**
     * Example: two allowed attempts and two existing ones means no new one; 0 allowed means no
     * limit. An open attempt also blocks a new one; after that, only the test's time window
     * decides.
     */
    public boolean isNewTestAvailable() {
        if (test==null) return false;
        boolean openTest = false;
        if (test.getTestEigenschaften().getMode() == null) return false;
        if (versuche != null) {
            int vAnz = versuche.size();
            int erl = test.getTestEigenschaften().getErlaubteVersuche();
            if (vAnz > 0 && vAnz>=erl && erl > 0) return false;
            for (TestVersuchDto v : versuche) {if (!v.isFinished()) openTest = true;}
        }
        if (openTest) return false;
        return testsService.isTestAvailable(test.getTestEigenschaften(), new Date());
    }

    /**
     * Colors a group by its position in the test, using the first five colors; groups past the
     * fifth or not found get black.
     */
    public String getGruppenFarbe() {
        if (testVersuch == null) return "";
        String[] cols = {"green", "red", "blue", "magenta", "orange", "black"};
        for (int i = 0; i < test.getTestGruppen().size()  && i<cols.length; i++) {
            if (test.getTestGruppen().get(i).getId() == testVersuch.getIdTestGruppe()) return cols[i];
        }
        return cols[5];
    }

    public String getFeedbackColor(TestDetailDto detail) {
        return ConfigApplication.services.testsService.getFeedbackColor(detail.getTestAntwort());
    }

    public long getAnzahlFragen(){
        if (testVersuch==null) return 0;
        return testVersuch.getBereiche().stream().map(b->b.getTestDetails()).flatMap(List::stream).count();
    }


    public void showImageDetail() {
        Map<String, String> params = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap();
        imgLink = params.get("imgLink");
    }

    public void toggleFeedbackMode() {
        if (showMode == SHOWMODE.BEISPIELSAMMLUNG) showMode = SHOWMODE.RESULT;
        else showMode = SHOWMODE.BEISPIELSAMMLUNG;
    }

    public void edit() {
        if (validation && inputQuestion!=null && inputQuestion.getTestDetail() != null) {
            int idFrage = inputQuestion.getTestDetail().getIdTestFrage();
            LettoWeb lettoWeb = moodle.findBean("moodleweb");
            lettoWeb.setEditMode(true);
            lettoWeb.edit(idFrage);
        }
    }

    /***
     * Speichert die hochgeladene Feedback-Datei zum aktuellen TestDetail
     * @param event
     */
    public void saveFeedbackFileToTestDetail(FileUploadEvent event) {
        if (inputQuestion == null) {
            Msg.err("Keine Frage zur Bearbeitung geladen!", "");
            return;
        }

        UploadedFile file = event.getFile();
        try (InputStream input = file.getInputStream()) {
            byte[] fileContent = new byte[(int) file.getSize()];
            IOUtils.readFully(input, fileContent);
            String webpath = tdService.saveFeedbackFileToTestDetail(inputQuestion.getIdTestDetail(), fileContent, file.getFileName());
            inputQuestion.getTestDetail().setFeedbackFilename(webpath);
            //entsprechendes Detail anpassen
            findTdDto(ergebnisse, inputQuestion.getTestDetail()).ifPresent(td -> td.setFeedbackDocument(webpath));
        } catch (Exception e) {
            Msg.err(e.getMessage(), e.getStackTrace().toString());
        }
    }

    /**
     * Searches the loaded results table by the detail's user and then by detail id.
     */
    private Optional<DetailResultlDto> findTdDto(TestResultsDto results, TestDetailDto td) {
        return ergebnisse.getGruppen().stream()
                .map(g -> g.getVersuche()).flatMap(Collection::stream)
                .filter(v -> v.getIdUser() == td.getIdUser() ).map(v->v.getDetails()).flatMap(Collection::stream)
                .filter(t_d-> t_d.getId() == td.getId()).findFirst();
    }

    /***
     * Feedback-Datei wird vom TestDetail entfernt
     */
    public void removeDocumentfromTestDetail() {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        if (testDetail == null) {
            Msg.err("Keine Frage zur Bearbeitung geladen!", "");
            return;
        }

        tdService.removeFeedbackFileFromTestDetail(testDetail.getId());
        testDetail.setFeedbackFilename("");
        testDetail.setFeedbackMd5("");
        findTdDto(ergebnisse, testDetail).ifPresent(td -> td.setFeedbackDocument(""));
    }

    /***
     * setzt die Testfragen zum Header
     * @param h
     */
    public void selectTestFrageFromHeader(HeaderResultsDto h) {
        if (test == null) return;
        Set<Integer> ids = h.getFragen().stream().map(f->f.getIdFrage()).collect(Collectors.toSet());
        testfragen = test.getTestGruppen().stream()
                .map(g-> g.getBereiche()).flatMap(List::stream)
                .map(b->b.getGruppierungen()).flatMap(List::stream)
                .map(g->g.getTestFragen()).flatMap(List::stream)
                .filter(tf-> ids.contains(tf.getId()))
                .collect(Collectors.toList());
    }

    public void showResultsInput() {
        ergebnisse = ConfigApplication.services.testsService.loadTestResultsInput(new ResultsConfigDto(-1, test.getIdTest(), showNoGroups));
        sortResultTable();
        main.setViewName("testsDto/testresultsInput", "trApi", "showStatistik", (Object[]) null);
    }

    /**
     * The edited row comes from the EL variable v and the column index selects its detail. The new
     * points are sent with the editing teacher's id, and the returned row replaces the old one.
     */
    public void onErgEdit(CellEditEvent event) {
        FacesContext context = FacesContext.getCurrentInstance();
        VersuchResultDto v = context.getApplication().evaluateExpressionGet(context, "#{v}", VersuchResultDto.class);
        DynamicColumn col = (DynamicColumn) event.getColumn();
        DetailResultlDto td = v.getDetails().get(col.getIndex());
        ObjAndMsg<VersuchResultDto> ret = ConfigApplication.services.testsService.editInputResultsTable(new EditResultsDto(v.getIdUser(), v.getId(), td.getIdTestFrage(), test.getId(), td.getPoints(), login.getIdUser(), showNoGroups, confQuestionLoad));
        putVersuchInResultsTable(ret);
    }

    public void loadTestAntworten() {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        TestDetailDto testDetail = inputQuestion.getTestDetail();
        if (testDetail == null) return;
        testAntworten = tdService.findTestAntwortenForDetail(testDetail.getId());
    }

    /**
     * Loads a stored answer from the history into the current question, replacing the inputs
     * shown.
     */
    public void setTestAntwortenForInput(TestAntwortDto a) {
        if (inputQuestion == null || inputQuestion.getTestDetail() == null) {
            Msg.err("Keine Frage ist aktuell geladen!", "");
            return;
        }
        if (a == null) return;
        if (inputQuestion == null) return;
        InputQuestionService.addAnswerToQuestion(inputQuestion, a);
    }

    /***
    Test-Tree läd und initialisiert den testRoot
     ***/
    public DefaultTreeNode getTestRoot() {
        if (testRoot == null && test!=null && login.isLehrer()) initTestTree(login.getUser(), test);
        return testRoot;
    }

    /**
     * Teachers and admins get six fixed entries, each linked to the test; for anyone else the root
     * stays null.
     */
    public void initTestTree(User u, TestInhaltDto t) {
        testRoot = null;
        //Testbaum
        if (u.getIsAdmin() || u.getIsTeacher()) {
            TreeLink testTree = new TreeLink("",null,null);
            testTree.addChild(new TreeLink("Zum Test", t));
            testTree.addChild(new TreeLink("Testeinstellungen", t));
            testTree.addChild(new TreeLink("Fragen bearbeiten", t));
            testTree.addChild(new TreeLink("Teststatistik", t));
            testTree.addChild(new TreeLink("Ergebnisse", t));
            testTree.addChild(new TreeLink("Test Beenden", t));

            testRoot = TreeLink.setRoot(testTree,true);
        }
    }

    /**
     * Downloads the stored file under the name StudentFileDto derives for it.
     */
    public void loadSchuelerFile(String filename, int idTd){
        StudentFileDto s = new StudentFileDto(filename, idTd);
        loadFileFromServer(filename,s.getZipName());
    }

    /**
     * Collects files from every results row. Details outside a question group (group id 0) match
     * by test question id; details in a group match by the question's grouping.
     */
    public void loadAsZip(TestFrageDto testFrage) {
        StudentFilesInTestDto f = new StudentFilesInTestDto(new Vector<>(), ergebnisse.getName(),testFrage.getName());

        ergebnisse.getGruppen().stream()
                .map(g->g.getVersuche()).flatMap(Collection::stream)
                .map(v->v.getDetails()).flatMap(Collection::stream)
                .filter(td-> td.getIdFragenGruppe() == 0 ? td.getIdTestFrage() == testFrage.getId() : td.getIdFragenGruppe() == testFrage.getGruppierung())
                .forEach(td->{f.add(td.getFiles(),td.getId());});

        TestExportService.loadAsZip(f);
    }

    /**
     * Uses the general image service, not the photo service, to build the URL of the feedback
     * file.
     */
    public String loadFeedbackStudent() {
        if (inputQuestion != null && inputQuestion.getTestDetail() != null) {
            ImageService imgService = ServerConfiguration.service.getImageService();
            return imgService.getURL(inputQuestion.getTestDetail().getFeedbackFilename());
        }
        return "";
    }

    /***
     * true wenn Lehrer oder Vortragender
     */
    public boolean isVortragender() {
        if (test == null) return false;
        if (klassenInfo == null) return false;
        String name = login.getUser().getFullName2().trim();
        if (klassenInfo.getLehrer().trim().equals(name)) return true;
        for (LehrerInfoDTO fl : klassenInfo.getFremdLehrer())
            if (fl.getIduser()==login.getUser().getId()) return true;
        return false;
    }

    public QuestionHtmlDTO showHtmlQuestion(Activity a) {
        return tdService.loadHtmlQuestion(a.getQuestion().getId(),confQuestionLoad).getHtmlDto();
    }

    /***
     * lädt Korrekturen als Zusatz zu den TestDetailFiles
     */
    public void uploadKorrektur(FileUploadEvent event) {
        UploadedFile f = event.getFile();
        try {
            if (FilenameUtils.getExtension(f.getFileName()).equals("zip")) {
                ZipInputStream zis = new ZipInputStream(f.getInputStream());
                ZipEntry entry;
                Map<String, InputStream> fileEntries = new HashMap<>();
                while ((entry = zis.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        Path p = Paths.get(entry.toString());
                        fileEntries.put(p.getFileName().toString(), convertZipInputStreamToInputStream(zis));
                    }
                }
                zis.close();
                f.getInputStream().close();
                fileEntries.keySet().forEach(k -> saveKorrektur(k, fileEntries.get(k)));
            } else {
                try (InputStream input = f.getInputStream()) {
                    saveKorrektur(f.getFileName(), input);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each zip entry is copied fully into memory, because the entry stream ends once the next
     * entry is read.
     */
    private InputStream convertZipInputStreamToInputStream(ZipInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copy(in, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Takes the digits just before the last dot. Example: "user_17_903.docx" gives 903, but
     * "report.v2.pdf" gives 2.
     */
    private static Pattern patternTdId = Pattern.compile("(\\d+)\\.[^.]*$");
    /**
     * Saves a correction only when the detail id in the file name loads. The file goes into the
     * test's document folder as "korr_" plus its base name and is added to the detail's file list.
     * It always returns an empty string, and failures are ignored.
     */
    private String saveKorrektur(String filename, InputStream input){
        //Id des TestDetails steht direkt vor der Dateiendung, z.B. korr_145652.pdf -> 145652
        Matcher m = patternTdId.matcher(filename);
        if (m.find()) {
            try {
                String id = m.group(1);
                int idTd = Integer.parseInt(id);
                ObjAndMsg<InputQuestion> ret = tdService.loadTestQuestion(idTd);
                if (ret.isOk()) {
                    String pathProjektAbgaben = ConfigApplication.leTToProperties.propertyString("pathProjektAbgaben");
                    String path = pathProjektAbgaben + test.getTestEigenschaften().getPathToDocuments();
                    if (!path.isEmpty()) Files.createDirectories(Paths.get(path));
                    if (filename != null) filename = FilenameUtils.getName(filename);

                    String name = "korr_" + filename;
                    name = Cmd.renameFile(name);
                    Files.copy(input, new File(path + "/" + name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    TestDetailDto td = ret.object.getTestDetail();
                    String korrName= path + "/" + name;
                    // The path is added only once, so uploading the same correction again
                    // overwrites the file without a second entry.
                    if (!td.getFiles().contains(korrName)) td.getFiles().add(path + "/" + name);
                    tdService.saveTestDetailFilePath(td);
                }
            } catch (Exception e) {}
        }
        return "";
    }


    /**************************************************************************
     * Setter und Getter Methoden  */
    public EntityManager getEm() {
        return em;
    }

    public UserTransaction getUtx() {
        return utx;
    }

    public Login getLogin() {
        return login;
    }

    public moodle getMain() {
        return main;
    }

    public ConfigBean getConfig() {
        return config;
    }

    public UserAgentProcessor getUaProc() {
        return uaProc;
    }

    public TestsService getTestsService() {
        return testsService;
    }

    public TestDetailServiceDatabase getTdService() {
        return tdService;
    }

    public TestInhaltDto getTest() {
        return test;
    }

    public TestVersuchDto getTestVersuch() {
        return testVersuch;
    }

    public VersuchResultDto getVersuchResultDto() {
        return versuchResultDto;
    }

    public List<TestVersuchDto> getVersuche() {
        return versuche;
    }

    public InputQuestion getInputQuestion() {
        return inputQuestion;
    }

    public InputSubQuestion getSq() {
        return sq;
    }

    public BeurteilungsconfigDTO getSchema() {
        return schema;
    }

    public int getId() {
        return id;
    }

    public int getTestZeit() {
        return testZeit;
    }

    public boolean isScoreNotStartedTests() {
        return scoreNotStartedTests;
    }

    public String getPasswortTest() {
        return passwortTest;
    }

    public boolean isShowFotoAnswer() {
        return showFotoAnswer;
    }

    public boolean isShowClipAnswer() {
        return showClipAnswer;
    }

    public SHOWMODE getShowMode() {
        return showMode;
    }

    public boolean isValidation() {
        return validation;
    }

    public KlassenInfoDTO getKlassenInfo() {
        return klassenInfo;
    }

    public List<FileOnFileSystemDto> getFilesOnFilesystem() {
        return filesOnFilesystem;
    }

    public ConnectionTimer getConnectionTimer() {
        return connectionTimer;
    }

    public String getPath() {
        return path;
    }

    public String getImgBezeichnung() {
        return imgBezeichnung;
    }

    public ImageService getImgService() {
        return imgService;
    }

    public boolean isShowNoGroups() {
        return showNoGroups;
    }

    public LettoConfigDto getConfQuestionLoad() {
        return confQuestionLoad;
    }

    public String getTextFeedback() {
        return textFeedback;
    }

    public InputAnswer getSelBegriffDto() {
        return selBegriffDto;
    }

    public InputAnswer getSelAntwortDto() {
        return selAntwortDto;
    }

    public String getOldInputText() {
        return oldInputText;
    }

    public String getErgTexPrev() {
        return ergTexPrev;
    }

    public int getFileNr() {
        return fileNr;
    }

    public TestFrageDto getTestFrage() {
        return testFrage;
    }

    public String getExportMode() {
        return exportMode;
    }

    public boolean isOnlyStarted() {
        return onlyStarted;
    }

    public ShowTestResults getShowTestResults() {
        return showTestResults;
    }

    public boolean isShowSchuelerBeispielNr() {
        return showSchuelerBeispielNr;
    }

    public TestResultsDto getErgebnisse() {
        return ergebnisse;
    }

    public List<InputQuestion> getErg() {
        return erg;
    }

    public BarChartModel getProzentAuswertung() {
        return prozentAuswertung;
    }

    public BarChartModel getNotenAuswertung() {
        return notenAuswertung;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrageNr() {
        return frageNr;
    }

    public Map<String, String> getTooltipsSq() {
        return tooltipsSq;
    }

    public boolean isSortedByGruppe() {
        return sortedByGruppe;
    }

    public String getImgLink() {
        return imgLink;
    }

    public List<TestFrageDto> getTestfragen() {
        return testfragen;
    }

    public List<TestAntwortDto> getTestAntworten() {
        return testAntworten;
    }

    public TreeNode getSelectedTestNode() {
        return selectedTestNode;
    }

    public void setEm(EntityManager em) {
        this.em = em;
    }

    public void setUtx(UserTransaction utx) {
        this.utx = utx;
    }

    public void setLogin(Login login) {
        this.login = login;
    }

    public void setMain(moodle main) {
        this.main = main;
    }

    public void setConfig(ConfigBean config) {
        this.config = config;
    }

    public void setUaProc(UserAgentProcessor uaProc) {
        this.uaProc = uaProc;
    }

    public void setTestsService(TestsService testsService) {
        this.testsService = testsService;
    }

    public void setTdService(TestDetailServiceDatabase tdService) {
        this.tdService = tdService;
    }

    public void setTest(TestInhaltDto test) {
        this.test = test;
    }

    public void setTestVersuch(TestVersuchDto testVersuch) {
        this.testVersuch = testVersuch;
    }

    public void setVersuchResultDto(VersuchResultDto versuchResultDto) {
        this.versuchResultDto = versuchResultDto;
    }

    public void setVersuche(List<TestVersuchDto> versuche) {
        this.versuche = versuche;
    }

    public void setInputQuestion(InputQuestion inputQuestion) {
        this.inputQuestion = inputQuestion;
    }

    public void setSq(InputSubQuestion sq) {
        this.sq = sq;
    }

    public void setSchema(BeurteilungsconfigDTO schema) {
        this.schema = schema;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTestZeit(int testZeit) {
        this.testZeit = testZeit;
    }

    public void setScoreNotStartedTests(boolean scoreNotStartedTests) {
        this.scoreNotStartedTests = scoreNotStartedTests;
    }

    public void setPasswortTest(String passwortTest) {
        this.passwortTest = passwortTest;
    }

    public void setShowFotoAnswer(boolean showFotoAnswer) {
        this.showFotoAnswer = showFotoAnswer;
    }

    public void setShowClipAnswer(boolean showClipAnswer) {
        this.showClipAnswer = showClipAnswer;
    }

    public void setShowMode(SHOWMODE showMode) {
        this.showMode = showMode;
    }

    public void setValidation(boolean validation) {
        this.validation = validation;
    }

    public void setKlassenInfo(KlassenInfoDTO klassenInfo) {
        this.klassenInfo = klassenInfo;
    }

    public void setFilesOnFilesystem(List<FileOnFileSystemDto> filesOnFilesystem) {
        this.filesOnFilesystem = filesOnFilesystem;
    }

    public void setConnectionTimer(ConnectionTimer connectionTimer) {
        this.connectionTimer = connectionTimer;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setImgBezeichnung(String imgBezeichnung) {
        this.imgBezeichnung = imgBezeichnung;
    }

    public void setImgService(ImageService imgService) {
        this.imgService = imgService;
    }

    public void setShowNoGroups(boolean showNoGroups) {
        this.showNoGroups = showNoGroups;
    }

    public void setConfQuestionLoad(LettoConfigDto confQuestionLoad) {
        this.confQuestionLoad = confQuestionLoad;
    }

    public void setTextFeedback(String textFeedback) {
        this.textFeedback = textFeedback;
    }

    public void setRemainingTimeSec(String remainingTimeSec) {
        this.remainingTimeSec = remainingTimeSec;
    }

    public void setSelBegriffDto(InputAnswer selBegriffDto) {
        this.selBegriffDto = selBegriffDto;
    }

    public void setSelAntwortDto(InputAnswer selAntwortDto) {
        this.selAntwortDto = selAntwortDto;
    }

    public void setOldInputText(String oldInputText) {
        this.oldInputText = oldInputText;
    }

    public void setErgTexPrev(String ergTexPrev) {
        this.ergTexPrev = ergTexPrev;
    }

    public void setFileNr(int fileNr) {
        this.fileNr = fileNr;
    }

    public void setTestFrage(TestFrageDto testFrage) {
        this.testFrage = testFrage;
    }

    public void setExportMode(String exportMode) {
        this.exportMode = exportMode;
    }

    public void setOnlyStarted(boolean onlyStarted) {
        this.onlyStarted = onlyStarted;
    }

    public void setShowSchuelerBeispielNr(boolean showSchuelerBeispielNr) {
        this.showSchuelerBeispielNr = showSchuelerBeispielNr;
    }

    public void setErgebnisse(TestResultsDto ergebnisse) {
        this.ergebnisse = ergebnisse;
    }

    public void setErg(List<InputQuestion> erg) {
        this.erg = erg;
    }

    public void setChangedTestsRescore(HashMap<Integer, Boolean> changedTestsRescore) {
        this.changedTestsRescore = changedTestsRescore;
    }

    public void setProzentAuswertung(BarChartModel prozentAuswertung) {
        this.prozentAuswertung = prozentAuswertung;
    }

    public void setNotenAuswertung(BarChartModel notenAuswertung) {
        this.notenAuswertung = notenAuswertung;
    }

    public void setSchuelerGruppen(Map<Integer, String> schuelerGruppen) {
        this.schuelerGruppen = schuelerGruppen;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setTestVersucheCurrent(List<TestVersuchDto> testVersucheCurrent) {
        this.testVersucheCurrent = testVersucheCurrent;
    }

    public void setFrageNr(int frageNr) {
        this.frageNr = frageNr;
    }

    public void setTooltipsSq(Map<String, String> tooltipsSq) {
        this.tooltipsSq = tooltipsSq;
    }

    public void setSortedByGruppe(boolean sortedByGruppe) {
        this.sortedByGruppe = sortedByGruppe;
    }

    public void setImgLink(String imgLink) {
        this.imgLink = imgLink;
    }

    public void setTestfragen(List<TestFrageDto> testfragen) {
        this.testfragen = testfragen;
    }

    public void setTestAntworten(List<TestAntwortDto> testAntworten) {
        this.testAntworten = testAntworten;
    }

    public void setTestRoot(DefaultTreeNode testRoot) {
        this.testRoot = testRoot;
    }

    public void setSelectedTestNode(TreeNode selectedTestNode) {
        this.selectedTestNode = selectedTestNode;
    }
    //====================================== direkte getter und setter ==================================================
    public String getRemainingTimeSec() {
        return remainingTimeSec;
    }

    /**
     * Lets the results view mark rows whose percentage changed in the last rescoreAll run.
     */
    public HashMap<Integer, Boolean> getChangedTestsRescore() {
        return changedTestsRescore;
    }

    public boolean isShowAllStudents() {
        return showAllStudents;
    }

    public void setShowAllStudents(boolean showAllStudents) {
        this.showAllStudents = showAllStudents;
    }

    public Map<Integer, String> getSchuelerGruppen() {
        return schuelerGruppen;
    }

    public List<TestVersuchDto> getTestVersucheCurrent() {
        return testVersucheCurrent;
    }

    /**
     * Immutable message carrier delivered to observe through CDI events.
     */
    public static class TestEvent {
        private final String message;

        public TestEvent(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

}
