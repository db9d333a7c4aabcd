/*
 * Answer to one subquestion: a Double ist and its input fields.
 */
package at.letto.testquestion.dto;

import java.util.ArrayList;
import java.util.List;
import javax.json.bind.annotation.JsonbTransient;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SqAntwortDto {
    private Double ist;
    private List<AnswerInputDto> answers = new ArrayList<>();

    @JsonbTransient
    public AnswerInputDto getFirstAnswer() {
        if (answers.isEmpty()) answers.add(new AnswerInputDto());
        return answers.get(0);
    }
}
