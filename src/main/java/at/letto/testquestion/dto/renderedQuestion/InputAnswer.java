package at.letto.testquestion.dto.renderedQuestion;

import at.letto.testquestion.dto.AnswerInputDto;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class InputAnswer {
    //Eingabe, bei Zuordnungen nur bei den Begriffen links
    private AnswerInputDto input;
    private AnswerHtmlDto html = new AnswerHtmlDto();
    private String answer;
    private InputSubQuestion parent;

    public InputAnswer(InputSubQuestion parent, AnswerInputDto input, String answer) {
        this.parent = parent;
        this.input = input;
        this.answer = answer;
        html.setShortAnswer(answer);
    }

    /** die am Server zugeordnete Antwort ist die Eingabe */
    public String getAnswerServer() {
        return input == null ? null : input.getInput();
    }

    public void setAnswerServer(String answerServer) {
        input.setInput(answerServer);
    }
}
