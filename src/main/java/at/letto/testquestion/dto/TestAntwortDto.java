/*
 * One answer to a test detail: scoring state plus one SqAntwortDto per subquestion, in subquestion
 * order. Id 0 marks an answer that is not yet stored.
 */
package at.letto.testquestion.dto;

import at.letto.dto.enums.Score;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TestAntwortDto {
    private int id;
    private int idTestDetail;
    private Date datum;
    private Score bewertung;
    private boolean changed;
    private double points;
    private boolean manuellScored;
    private int userReScore;
    private List<SqAntwortDto> sqAntworten = new ArrayList<>();
}
