/*
 * Prepares InputQuestion objects for display. One method builds a fixed placeholder for questions
 * that cannot be decrypted; the other binds an answer's input fields to the subquestions by index.
 */
package at.letto.testquestion.service;

import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testquestion.dto.AnswerInputDto;
import at.letto.testquestion.dto.SqAntwortDto;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.ErgebnisDto;
import at.letto.testquestion.dto.renderedQuestion.InputAnswer;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.tools.JSON;
import java.util.ArrayList;
import java.util.List;

public class InputQuestionService {

    public static InputQuestion loadDecryptError() {
        // Every list and the result are set but empty, and the message goes into htmlEnde.
        QuestionDTO q = new QuestionDTO();
        q.setName("DecryptError");
        q.setSubQuestions(new ArrayList<>());
        InputQuestion iq = new InputQuestion();
        iq.setAngabe(q);
        iq.setHtmlEnde("Die Frage ist verschlüsselt und kann nicht angezeigt werden!");
        iq.setErgebnis(new ErgebnisDto());
        iq.setSubQuestions(new ArrayList<>());
        iq.setInput(new TestAntwortDto());
        return iq;
    }

    /** eine Kopie der Antwort wird die Eingabe der Frage, ihre AnswerInputDto sind die Eingabefelder */
    public static void addAnswerToQuestion(InputQuestion inputQuestion, TestAntwortDto answer) {
        // The JSON round trip gives a separate copy for editing, while the original answer goes
        // onto the test detail.
        TestAntwortDto a = JSON.jsonToObj(JSON.objToJson(answer), TestAntwortDto.class);
        inputQuestion.setInput(a);
        if (inputQuestion.getTestDetail() != null) inputQuestion.getTestDetail().setTestAntwort(answer);
        for (int i = 0; i < inputQuestion.getSubQuestions().size(); i++) {
            InputSubQuestion sq = inputQuestion.getSubQuestions().get(i);
            // Answer i belongs to subquestion i; any missing ones are appended blank.
            if (a.getSqAntworten().size() <= i) a.getSqAntworten().add(new SqAntwortDto());
            SqAntwortDto s = a.getSqAntworten().get(i);
            List<AnswerDTO> angaben = sq.getAngabe().getAnswers();
            boolean matching = "matching".equals(sq.getAngabe().getMode());
            while (s.getAnswers().size() < (matching ? angaben.size() : 1)) s.getAnswers().add(new AnswerInputDto());
            List<InputAnswer> answers = new ArrayList<>();
            if (matching) {
                // For matching, the terms bound to their fields come first, then every option
                // text, sorted and without a field; three pairs give six entries.
                for (int j = 0; j < angaben.size(); j++) answers.add(new InputAnswer(sq, s.getAnswers().get(j), angaben.get(j).getText()));
                angaben.stream().map(AnswerDTO::getAnswer).sorted().forEach(t -> answers.add(new InputAnswer(sq, null, t)));
            } else answers.add(new InputAnswer(sq, s.getFirstAnswer(), null));
            sq.setInput(s);
            sq.setAnswers(answers);
            // Clears the cache so getMatchingInfos rebuilds it from the new fields.
            sq.setMatchingInfos(null);
        }
    }
}
