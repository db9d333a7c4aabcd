/*
 * Builds the teacher information for one LehrerKlasse: its teacher's name, its extra teachers, and
 * every teacher who has a LehrerKlasse in the same class.
 */
package letto.config.application;

import at.letto.beurteilung.dto.KlassenInfoDTO;
import at.letto.beurteilung.dto.LehrerInfoDTO;
import daten.database.LehrerKlasse;
import daten.database.User;

import java.util.stream.Collectors;

public class BeurteilungService {

    private final Datenbank db;

    public BeurteilungService(Datenbank db) {
        this.db = db;
    }

    /** Lehrer der Lehrer-Klasse, alle in der Klasse unterrichtenden Lehrer und die Fremdlehrer */
    public KlassenInfoDTO findKlassenInfo(int idLk) {
        // An unknown id yields null instead of a DTO.
        LehrerKlasse lk = db.getEm().find(LehrerKlasse.class, idLk);
        if (lk == null) return null;
        KlassenInfoDTO info = new KlassenInfoDTO();
        // The teacher shows as "nachname vorname" through getFullName2.
        info.setLehrer(lk.getLehrer().getFullName2());
        info.setFremdLehrer(lk.getFremdLehrer().stream().map(BeurteilungService::info).collect(Collectors.toList()));
        // distinct lists a teacher once even with several subjects in the class. This teacher's
        // own entry is included, since its LehrerKlasse matches too.
        info.setUnterrichtendeLehrer(db.getEm().createQuery("select distinct l.lehrer from LehrerKlasse l where l.klasse = :k", User.class)
                .setParameter("k", lk.getKlasse()).getResultStream().map(BeurteilungService::info).collect(Collectors.toList()));
        return info;
    }

    /**
     * Only the user id goes into the LehrerInfoDTO.
     */
    private static LehrerInfoDTO info(User u) {
        LehrerInfoDTO l = new LehrerInfoDTO();
        l.setIduser(u.getId());
        return l;
    }
}
