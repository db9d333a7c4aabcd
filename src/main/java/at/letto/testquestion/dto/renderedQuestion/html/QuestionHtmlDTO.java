/*
 * Name and statement HTML of a question, filled by loadHtmlQuestion.
 */
package at.letto.testquestion.dto.renderedQuestion.html;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class QuestionHtmlDTO {
    private String name;
    private String html;
}
