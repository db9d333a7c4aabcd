/*
 * Text typed into one input field; it starts empty, not null.
 */
package at.letto.testquestion.dto;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class AnswerInputDto {
    private String input = "";
}
