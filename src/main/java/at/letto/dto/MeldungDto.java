/*
 * Wraps one message text; ObjAndMsg uses it to carry errors.
 */
package at.letto.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class MeldungDto {
    private String meldung;
}
