/*
 * Parameters for editing the points of one question in one attempt. All fields are set through the
 * all-arguments constructor in declaration order.
 */
package at.letto.testquestion.dto.testresult;

import at.letto.tools.LettoConfigDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class EditResultsDto {
    private int idUser;
    private int idVersuch;
    private int idTestFrage;
    private int idTest;
    private double points;
    private int idUserEditor;
    private boolean showNoGroups;
    private LettoConfigDto lettoConfigDto;
}
