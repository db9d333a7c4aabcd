/*
 * One results header; exportResultsDto writes each header's name as a CSV column title.
 */
package at.letto.testquestion.dto.testresult;

import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class HeaderResultsDto {
    private String name;
    private List<HeaderFrageDto> fragen = new ArrayList<>();
}
