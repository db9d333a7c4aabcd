/*
 * Plain data holder with a label and the checkPossible flag; Lombok adds the accessors.
 */
package at.letto.beuteilungsschema.dto;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class BeurteilungsartTyp {
    private String bezeichner;
    private boolean checkPossible;
}
