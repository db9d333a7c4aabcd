/*
 * One question entry of a test, by id and name, with the number of its grouping.
 */
package at.letto.tests.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestFrageDto {
    private int id;
    private String name;
    private int gruppierung;
}
