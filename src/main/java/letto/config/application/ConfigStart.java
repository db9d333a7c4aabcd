/*
 * Fills the static fields of ConfigApplication once the application scope starts. One Datenbank
 * over the injected EntityManager and UserTransaction is shared by every repository, service and
 * the cache.
 */
package letto.config.application;

import at.letto.testquestion.service.TestDetailServiceDatabase;
import at.letto.testquestion.service.TestsService;

import javax.annotation.Resource;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Initialized;
import javax.enterprise.event.Observes;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.transaction.UserTransaction;

/** Füllt beim Start der Anwendung die ConfigApplication */
@ApplicationScoped
public class ConfigStart {

    @PersistenceContext(unitName = "tests")
    private EntityManager em;
    @Resource
    private UserTransaction utx;

    /**
     * CDI calls this when the application scope is initialized, after injection, so em and utx are
     * set.
     */
    public void start(@Observes @Initialized(ApplicationScoped.class) Object init) {
        init(em, utx);
    }

    /**
     * Static and parameter-driven, so it can also be called with another EntityManager and
     * transaction.
     */
    public static void init(EntityManager em, UserTransaction utx) {
        Datenbank db = new Datenbank(em, utx);
        ConfigApplication.leTToProperties = new ApplicationProperties();
        // The Repos and Services containers are created before their fields are set, because each
        // assignment below writes into them.
        ConfigApplication.repos = new Repos();
        ConfigApplication.repos.testsRepository = new TestsRepository(db);
        ConfigApplication.repos.beurteilungsRepository = new BeurteilungsRepository(db);
        ConfigApplication.services = new Services();
        ConfigApplication.services.testsService = new TestsService(db);
        ConfigApplication.services.tdService = new TestDetailServiceDatabase(db);
        ConfigApplication.services.testsServiceDatabase = new TestsServiceDatabase(db);
        ConfigApplication.services.beurteilungService = new BeurteilungService(db);
        ConfigApplication.services.beurteilungConfigServiceDatabase = new BeurteilungConfigServiceDatabase(db);
        ConfigApplication.beurtConfigCache = new BeurtConfigCache(db);
        // Also sets the server services used through at.letto.ServerConfiguration.
        at.letto.ServerConfiguration.service = new at.letto.ServerServices();
    }
}
