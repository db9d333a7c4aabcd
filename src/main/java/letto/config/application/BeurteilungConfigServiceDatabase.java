/*
 * Loads grading types from the database and converts them to DTOs. The static toDto is also used
 * by BeurtConfigCache.
 */
package letto.config.application;

import at.letto.beuteilungsschema.dto.BeurteilungsartDTO;
import at.letto.beuteilungsschema.dto.BeurteilungsartTyp;
import at.letto.beuteilungsschema.dto.BewertungDTO;
import daten.database.Beurteilungsart;

import java.util.stream.Collectors;

public class BeurteilungConfigServiceDatabase {

    private final Datenbank db;

    public BeurteilungConfigServiceDatabase(Datenbank db) {
        this.db = db;
    }

    public BeurteilungsartDTO loadBeurteilungsartByBezeichner(String bezeichner) {
        // Returns the first Beurteilungsart whose bezeichner matches, as a DTO, or null when none
        // does.
        return db.getEm().createQuery("select b from Beurteilungsart b where b.bezeichner = :b", Beurteilungsart.class)
                .setParameter("b", bezeichner).getResultStream().findFirst().map(BeurteilungConfigServiceDatabase::toDto).orElse(null);
    }

    /**
     * Copies bezeichner and checkPossible into a BeurteilungsartTyp. Each Bewertung becomes a
     * BewertungDTO with text, symbol and prozent.
     */
    static BeurteilungsartDTO toDto(Beurteilungsart b) {
        BeurteilungsartDTO dto = new BeurteilungsartDTO();
        BeurteilungsartTyp typ = new BeurteilungsartTyp();
        typ.setBezeichner(b.getBezeichner());
        typ.setCheckPossible(b.isCheckPossible());
        dto.setBeurteilungsart(typ);
        // The list keeps the entity's order, prozent descending: steps 50, 90, 75 arrive as 90,
        // 75, 50.
        dto.setBewertungen(b.getBewertungen().stream().map(bw -> {
            BewertungDTO d = new BewertungDTO();
            d.setText(bw.getText());
            d.setSymbol(bw.getSymbol());
            d.setProzent(bw.getProzent());
            return d;
        }).collect(Collectors.toList()));
        return dto;
    }
}
