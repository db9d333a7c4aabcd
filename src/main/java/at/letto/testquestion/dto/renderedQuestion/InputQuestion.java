/*
 * Question prepared for input, filled by render and addAnswerToQuestion. It holds the mapped
 * statement, the subquestions, the working copy of the answer in input and the stored answer in
 * inputOld; for cloze it also holds answerTexte.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.tests.dto.TestDetailDto;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class InputQuestion {
    private QuestionDTO angabe;
    private TestDetailDto testDetail;
    private ErgebnisDto ergebnis;
    private List<InputSubQuestion> subQuestions;
    private int idTestDetail;
    private TestAntwortDto input;
    private TestAntwortDto inputOld;
    private List<String> answerTexte;
    //Text nach dem letzten Platzhalter einer Subquestion
    private String htmlEnde = "";
}
