/*
 * Loaded results of a test: groups of attempts, column headers and the test name.
 */
package at.letto.testquestion.dto.testresult;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TestResultsDto {
    private List<TestGruppeResultsDto> gruppen;
    private List<HeaderResultsDto> headers;
    private String name;
}
