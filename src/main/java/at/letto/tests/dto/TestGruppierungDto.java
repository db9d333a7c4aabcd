/*
 * Holds the questions of one grouping, the innermost level below group and area.
 */
package at.letto.tests.dto;

import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter @Setter @NoArgsConstructor @AllArgsConstructor
public class TestGruppierungDto {
    private List<TestFrageDto> testFragen;
}
