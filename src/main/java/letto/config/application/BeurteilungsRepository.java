/*
 * Reads the config string stored on a LehrerKlasse.
 */
package letto.config.application;

import daten.database.LehrerKlasse;

public class BeurteilungsRepository {

    private final Datenbank db;

    public BeurteilungsRepository(Datenbank db) {
        this.db = db;
    }

    /** angezeigte Beurteilungen der Lehrer-Klasse */
    public String findConfig(int idLk) {
        // Returns null both for an unknown id and for a LehrerKlasse without config.
        LehrerKlasse lk = db.getEm().find(LehrerKlasse.class, idLk);
        return lk == null ? null : lk.getConfig();
    }
}
