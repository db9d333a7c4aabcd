package letto.config.application;

import daten.database.TestVersuch;
import java.util.Set;

public class TestsServiceDatabase {

    private final Datenbank db;

    public TestsServiceDatabase(Datenbank db) {
        this.db = db;
    }

    /** legt für jeden Schüler der Klasse des Tests ohne Testversuch einen offenen Testversuch an */
    public void insertNotwendigeSchuelerVersuche(Set<Integer> testIds) {
        testIds.forEach(ConfigApplication.services.testsService::insertVersuche);
    }

    public void updateTestVersuchProtokoll(int idTestVersuch, String protokoll) {
        db.write(em -> {
            em.find(TestVersuch.class, idTestVersuch).setFocusLostProtokoll(protokoll);
            return null;
        });
    }
}
