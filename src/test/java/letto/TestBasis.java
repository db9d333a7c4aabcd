/*
 * Common base for every test class here: before each test it creates a fresh in-memory H2 database
 * under its own name, wires it with a local UserTransaction through ConfigStart.init, and replaces
 * FacesContext and PrimeFaces with Mockito mocks. The mocks feed messages, redirects, EL bean
 * lookups, request parameters and headers and the response stream into fields that tests read or
 * fill. login and handler build a logged-in user and a TestRunningHandler wired and registered as
 * beans. After each test the static mocks are released and the EntityManager and its factory
 * closed.
 */
package letto;

import at.letto.testquestion.handler.TestRunningHandler;
import at.letto.tools.Licence;
import daten.database.User;
import letto.config.application.ConfigStart;
import letto.login.Login;
import letto.login.UserAgentProcessor;
import makeLettoWeb.LettoWeb;
import makeLettoWeb.dialoge.ConfigBean;
import makeLettoWeb.neu.TestTree;
import makeLettoWeb.neu.TreeBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;
import org.primefaces.PrimeFaces;

import javax.faces.application.FacesMessage;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

/** Grundlage der Tests: H2 im Speicher mit den Demodaten, verdrahtet wie im Server, JSF und PrimeFaces gemockt */
public abstract class TestBasis {

    /**
     * Counter that gives each test its own database URL and EclipseLink session name so no test
     * sees another's data; it is static because JUnit creates a new instance for each test method.
     */
    private static int nr = 0;

    protected EntityManagerFactory emf;
    protected EntityManager em;
    protected UserTransaction utx;
    protected FacesContext faces;
    protected ExternalContext ec;
    /**
     * Filled by the mocked addMessage with its second argument; meldungen() turns them into text.
     */
    protected final List<FacesMessage> meldungen = new ArrayList<>();
    /**
     * Targets passed to ExternalContext.redirect, recorded instead of followed.
     */
    protected final List<String> redirects = new ArrayList<>();
    /**
     * Objects returned by EL lookups, keyed by the bean name without "#{" and "}".
     */
    protected final Map<String, Object> beans = new HashMap<>();
    /**
     * Live maps returned by the mocked ExternalContext, so values put in during a test reach the
     * handler on its next read.
     */
    protected final Map<String, String> requestParameter = new HashMap<>();
    protected final Map<String, String> requestHeader = new HashMap<>();
    /**
     * Receives what the code writes to the response output stream.
     */
    protected final ByteArrayOutputStream download = new ByteArrayOutputStream();
    private MockedStatic<FacesContext> facesStatic;
    private MockedStatic<PrimeFaces> primeFacesStatic;

    @BeforeEach
    void basisStart() throws Exception {
        Map<String, Object> p = new HashMap<>();
        // RESOURCE_LOCAL with an empty JTA data source makes EclipseLink connect through the JDBC
        // settings below instead of a container data source.
        p.put("javax.persistence.transactionType", "RESOURCE_LOCAL");
        p.put("javax.persistence.jtaDataSource", "");
        p.put("javax.persistence.jdbc.driver", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open,
        // until the JVM ends.
        p.put("javax.persistence.jdbc.url", "jdbc:h2:mem:test" + (++nr) + ";DB_CLOSE_DELAY=-1");
        p.put("eclipselink.session-name", "test" + nr);
        p.put("eclipselink.logging.level", "SEVERE");
        emf = Persistence.createEntityManagerFactory("tests", p);
        em = emf.createEntityManager();
        // The UserTransaction wraps the EntityManager's local transaction, so code using utx
        // commits on the same em the tests read.
        utx = new TestTransaction();
        ConfigStart.init(em, utx);

        // Deep stubs allow chained calls such as getPartialViewContext().getRenderIds() to be
        // stubbed in one step.
        faces = mock(FacesContext.class, RETURNS_DEEP_STUBS);
        ec = mock(ExternalContext.class);
        when(faces.getExternalContext()).thenReturn(ec);
        // A new list is returned for each call, so render ids added by the code do not pile up.
        when(faces.getPartialViewContext().getRenderIds()).thenAnswer(i -> new ArrayList<String>());
        doAnswer(i -> meldungen.add(i.getArgument(1))).when(faces).addMessage(any(), any());
        when(faces.getApplication().evaluateExpressionGet(any(), anyString(), any()))
                .thenAnswer(i -> beans.get(((String) i.getArgument(1)).replaceAll("[#{}]", "")));
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn("/main.jsf");
        when(ec.getRequest()).thenReturn(request);
        when(ec.getRequestContextPath()).thenReturn("");
        when(ec.getRequestParameterMap()).thenReturn(requestParameter);
        when(ec.getRequestHeaderMap()).thenReturn(requestHeader);
        when(ec.getResponseOutputStream()).thenReturn(download);
        doAnswer(i -> redirects.add(i.getArgument(0))).when(ec).redirect(anyString());
        // Static mocks are bound to the current thread and must be closed in basisEnde; a second
        // mockStatic of the same class on this thread would otherwise fail.
        facesStatic = mockStatic(FacesContext.class);
        facesStatic.when(FacesContext::getCurrentInstance).thenReturn(faces);
        primeFacesStatic = mockStatic(PrimeFaces.class);
        primeFacesStatic.when(PrimeFaces::current).thenReturn(mock(PrimeFaces.class, RETURNS_DEEP_STUBS));
    }

    @AfterEach
    void basisEnde() {
        facesStatic.close();
        primeFacesStatic.close();
        em.close();
        emf.close();
    }

    /** angemeldeter Benutzer wie nach login() */
    protected Login login(String name) {
        Login login = new Login();
        login.setEm(em);
        login.setName(name);
        // getSingleResult throws if the name matches no user or several; login() itself is not
        // called, so no message or redirect is recorded.
        login.setUser(em.createQuery("select u from User u where u.name = :n", User.class).setParameter("n", name).getSingleResult());
        return login;
    }

    /** Handler trApi wie ihn der Container erzeugt */
    protected TestRunningHandler handler(String name) {
        return handler(login(name));
    }

    /** Handler eines Lehrers mit Schullizenz, die nur in Tests gesetzt wird */
    protected TestRunningHandler handlerMitLizenz(String name) {
        Login login = login(name);
        login.setLicence(new Licence());
        return handler(login);
    }

    /**
     * Builds the main bean and the handler on the same em and login, wired like the container
     * would.
     */
    protected TestRunningHandler handler(Login login) {
        moodle main = new moodle();
        main.setLogin(login);
        main.setEm(em);
        TestRunningHandler h = new TestRunningHandler();
        h.setEm(em);
        h.setUtx(utx);
        h.setLogin(login);
        h.setMain(main);
        h.setConfig(new ConfigBean());
        h.setUaProc(new UserAgentProcessor());
        // Each call replaces the previous entries, so EL lookups resolve to the latest handler.
        beans.put("trApi", h);
        beans.put("moodle", main);
        beans.put("login", login);
        beans.put("moodleweb", new LettoWeb());
        beans.put("tree", new TreeBean());
        beans.put("testtree", new TestTree());
        // init runs last, after all setters and bean registrations it may rely on.
        h.init();
        return h;
    }

    /** Texte aller gezeigten Meldungen */
    protected String meldungen() {
        // One line per message, summary and detail separated by a space; tests search it with
        // contains.
        return meldungen.stream().map(m -> m.getSummary() + " " + m.getDetail()).collect(Collectors.joining("\n"));
    }

    /** Transaktion über die RESOURCE_LOCAL-Transaktion des EntityManagers */
    private class TestTransaction implements UserTransaction {
        public void begin() { em.getTransaction().begin(); }
        public void commit() { em.getTransaction().commit(); }
        /**
         * Rolls back only an active transaction, so a rollback after commit or without begin does
         * not throw IllegalStateException.
         */
        public void rollback() { if (em.getTransaction().isActive()) em.getTransaction().rollback(); }
        public void setRollbackOnly() { em.getTransaction().setRollbackOnly(); }
        public int getStatus() { return em.getTransaction().isActive() ? Status.STATUS_ACTIVE : Status.STATUS_NO_TRANSACTION; }
        /**
         * A timeout is ignored.
         */
        public void setTransactionTimeout(int seconds) { }
    }
}
