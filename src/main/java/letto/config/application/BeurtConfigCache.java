/*
 * Caches one BeurteilungsconfigDTO per LehrerKlasse id. On the first request for an id it builds
 * the DTO from the database, and later calls for that id return the same object.
 */
package letto.config.application;

import at.letto.beuteilungsschema.dto.BeurteilungsconfigDTO;
import daten.database.Beurteilungsart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Beurteilungsarten je Lehrer-Klasse, einmal geladen */
public class BeurtConfigCache {

    private final Datenbank db;
    /**
     * ConcurrentHashMap lets several request threads share the cache.
     */
    private final Map<Integer, BeurteilungsconfigDTO> cache = new ConcurrentHashMap<>();

    public BeurtConfigCache(Datenbank db) {
        this.db = db;
    }

    public BeurteilungsconfigDTO loadData(int idLk) {
        // computeIfAbsent runs the query only when the id has no entry yet. The result fills the
        // hash with every Beurteilungsart in the database, keyed by bezeichner, and converted by
        // BeurteilungConfigServiceDatabase.toDto.
        return cache.computeIfAbsent(idLk, id -> {
            BeurteilungsconfigDTO conf = new BeurteilungsconfigDTO();
            db.getEm().createQuery("select b from Beurteilungsart b", Beurteilungsart.class).getResultList()
                    .forEach(b -> conf.getBeurteilungsartHash().put(b.getBezeichner(), BeurteilungConfigServiceDatabase.toDto(b)));
            return conf;
        });
    }
}
