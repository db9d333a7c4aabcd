/*
 * A rating with display text, symbol and percentage; Lombok adds accessors.
 */
package at.letto.beuteilungsschema.dto;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class BewertungDTO {
    private String text;
    private String symbol;
    private double prozent;
}
