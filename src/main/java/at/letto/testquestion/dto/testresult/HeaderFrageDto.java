/*
 * Identifies one question column of a results header.
 */
package at.letto.testquestion.dto.testresult;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class HeaderFrageDto {
    private int idFrage;
}
