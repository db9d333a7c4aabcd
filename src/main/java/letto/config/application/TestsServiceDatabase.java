package letto.config.application;

import at.letto.testquestion.service.TestsService;
import daten.database.SchuelerKlasse;
import daten.database.Test;
import daten.database.TestVersuch;
import java.util.Set;

public class TestsServiceDatabase {

    private final Datenbank db;

    public TestsServiceDatabase(Datenbank db) {
        this.db = db;
    }

    /** legt für jeden Schüler der Klasse des Tests ohne Testversuch einen offenen Testversuch an */
    public void insertNotwendigeSchuelerVersuche(Set<Integer> testIds) {
        TestsService ts = ConfigApplication.services.testsService;
        for (int idTest : testIds) {
            Test t = db.getEm().find(Test.class, idTest);
            for (SchuelerKlasse sk : t.getActivity().getLehrerKlasse().getKlasse().getSchuelerKlasses()) {
                int idUser = sk.getUser().getId();
                if (Boolean.TRUE.equals(sk.getUser().getIsStudent()) && ts.findTestVersucheByUserId(idUser, idTest).isEmpty())
                    ts.createTestVersuch(TestsService.toDto(t), idUser, -1, false);
            }
        }
    }

    public void updateTestVersuchProtokoll(int idTestVersuch, String protokoll) {
        db.write(em -> {
            em.find(TestVersuch.class, idTestVersuch).setFocusLostProtokoll(protokoll);
            return null;
        });
    }
}
