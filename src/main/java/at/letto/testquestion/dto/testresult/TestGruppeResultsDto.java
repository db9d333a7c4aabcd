/*
 * Results of one group. exportResultsDto and FindNextHelper flatten the attempts of all groups in
 * list order.
 */
package at.letto.testquestion.dto.testresult;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TestGruppeResultsDto {
    private List<VersuchResultDto> versuche = new ArrayList<>();
    private int idGruppe;
    private String name;

    public TestGruppeResultsDto(int idGruppe, String name) {
        this.idGruppe = idGruppe;
        this.name = name;
    }
}
