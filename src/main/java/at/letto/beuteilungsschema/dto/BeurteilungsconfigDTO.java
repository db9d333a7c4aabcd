/*
 * Maps a mode key to its BeurteilungsartDTO. getBeurteilungsart looks up only by mode and returns
 * null for a mode not in the map.
 */
package at.letto.beuteilungsschema.dto;

import java.util.HashMap;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class BeurteilungsconfigDTO {
    private Map<String, BeurteilungsartDTO> beurteilungsartHash = new HashMap<>();

    public BeurteilungsartDTO getBeurteilungsart(String mode, String gegenstand, boolean standard) {
        return beurteilungsartHash.get(mode);
    }
}
