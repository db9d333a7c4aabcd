/*
 * Reads tests and test attempts through the entity manager that Datenbank holds, without opening a
 * transaction. Single lookups are wrapped in Optional, so an unknown id gives an empty result
 * instead of null.
 */
package letto.config.application;

import at.letto.testquestion.service.TestsService;
import at.letto.tests.dto.TestVersuchDto;
import daten.database.Test;
import daten.database.TestVersuch;
import java.util.List;
import java.util.Optional;

public class TestsRepository {

    private final Datenbank db;

    public TestsRepository(Datenbank db) {
        this.db = db;
    }

    public Optional<Test> findTestById(int idTest) {
        return Optional.ofNullable(db.getEm().find(Test.class, idTest));
    }

    public Optional<TestVersuch> findTestVersuchById(int idTestVersuch) {
        return Optional.ofNullable(db.getEm().find(TestVersuch.class, idTestVersuch));
    }

    /**
     * Orders by attempt id so callers get a stable order; a test without attempts, or an unknown
     * test id, gives an empty list.
     */
    public List<TestVersuch> findTestVersucheEntities(int idTest) {
        return db.getEm().createQuery("select v from TestVersuch v where v.test.id = :id order by v.id", TestVersuch.class)
                .setParameter("id", idTest).getResultList();
    }

    public Optional<TestVersuchDto> findTestVersuchDto(int idTestVersuch) {
        return findTestVersuchById(idTestVersuch).map(TestsService::toDto);
    }
}
