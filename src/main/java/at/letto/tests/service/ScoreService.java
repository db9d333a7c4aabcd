/*
 * Scores a student's answer to a question whose dataset is already inserted, and lists the
 * answer's inputs as text. score walks the subquestions in order and asks bewerte for the fraction
 * each one reached. It weights that fraction by the subquestion's share of the grade sum and
 * scales it to the question's points, then derives an overall rating. A one-element array carries
 * the unit-error flag across all subquestions, and the answer object is changed in place and
 * returned.
 */
package at.letto.tests.service;

import at.letto.dto.enums.AnswerMode;
import at.letto.dto.enums.QuestionType;
import at.letto.dto.enums.Score;
import at.letto.testfrage.dto.AnswerDTO;
import at.letto.testfrage.dto.QuestionDTO;
import at.letto.testfrage.dto.SubQuestionDTO;
import at.letto.testquestion.dto.AnswerInputDto;
import at.letto.testquestion.dto.SqAntwortDto;
import at.letto.testquestion.dto.TestAntwortDto;
import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;
import at.letto.tools.Cmd;
import java.util.List;
import java.util.stream.IntStream;
import net.objecthunter.exp4j.ExpressionBuilder;

public class ScoreService {

    /** alle Eingaben der Antwort als Text, leer ohne Eingabe */
    public static String getAnswerText(TestAntwortDto answer) {
        // Each non-blank input becomes one trimmed line "i.j=input" with subquestion index i and
        // input index j, e.g. input "5 m" in the second field of subquestion 1 gives "1.1=5 m"; a
        // null answer or only blank inputs give an empty string.
        StringBuilder s = new StringBuilder();
        if (answer != null) for (int i = 0; i < answer.getSqAntworten().size(); i++) {
            List<AnswerInputDto> l = answer.getSqAntworten().get(i).getAnswers();
            for (int j = 0; j < l.size(); j++)
                if (!Cmd.isEmpty(l.get(j).getInput())) s.append(i).append('.').append(j).append('=').append(l.get(j).getInput().trim()).append('\n');
        }
        return s.toString();
    }

    /** bewertet a zur Angabe q mit eingesetztem Datensatz, eine Lehrerbeurteilung bleibt bei reScore ohne clearLehrerBeurteilung */
    public static TestAntwortDto score(QuestionDTO q, TestAntwortDto a, double punkte, AnswerMode mode, boolean clearLehrerBeurteilung) {
        // In reScore mode a manually scored answer is returned untouched unless
        // clearLehrerBeurteilung is set; every other path drops the manual flag and the user's
        // re-score value before scoring anew.
        if (mode == AnswerMode.reScore && a.isManuellScored() && !clearLehrerBeurteilung) return a;
        a.setManuellScored(false);
        a.setUserReScore(0);
        List<SubQuestionDTO> sqs = q.getSubQuestions();
        // Essay questions, essay subquestions or mode nichtBeurteilen leave the whole answer
        // unscored: each subquestion gets ist null, points stay 0 and the rating is NotScored.
        boolean notScored = mode == AnswerMode.nichtBeurteilen || q.getQuestionType() == QuestionType.MoodleEssay
                || sqs.stream().anyMatch(sq -> "essay".equals(sq.getMode()));
        // The sum of subquestion grades is the denominator that turns each grade into a share of
        // punkte.
        double summe = sqs.stream().mapToDouble(SubQuestionDTO::getGrade).sum();
        double points = 0;
        boolean alle = true;
        // A one-element array lets bewerte raise the unit-error flag from any subquestion; it is
        // only ever switched on, never back off.
        boolean[] einheitenfehler = {false};
        for (int i = 0; i < sqs.size(); i++) {
            while (a.getSqAntworten().size() <= i) a.getSqAntworten().add(new SqAntwortDto());
            double frac = notScored ? 0 : bewerte(sqs.get(i), a.getSqAntworten().get(i), q.getUnitPenalty(), einheitenfehler);
            // Example: grades 1 and 3 give summe 4; with punkte 8 and fractions 1 and 0.5 the
            // shares are 1*1/4*8 = 2 and 3*0.5/4*8 = 3, so points is 5 and the rating
            // TEILWEISE_OK. A grade sum of 0 yields 0 for every subquestion.
            double ist = summe > 0 ? sqs.get(i).getGrade() * frac / summe * punkte : 0;
            a.getSqAntworten().get(i).setIst(notScored ? null : ist);
            points += ist;
            // A subquestion counts as fully right only above 0.999999, absorbing rounding in
            // fractions; with no subquestions alle stays true and the rating is OK.
            alle &= frac > 0.999999;
        }
        a.setPoints(points);
        // Precedence: NotScored, then any unit error, then all fully right (OK), then some points
        // (TEILWEISE_OK), otherwise FALSCH.
        a.setBewertung(notScored ? Score.NotScored : einheitenfehler[0] ? Score.EINHEITENFEHLER
                : alle ? Score.OK : points > 0 ? Score.TEILWEISE_OK : Score.FALSCH);
        return a;
    }

    /** Anteil 0..1 der erreichten Punkte einer Subquestion */
    private static double bewerte(SubQuestionDTO sq, SqAntwortDto s, double unitPenalty, boolean[] einheitenfehler) {
        List<AnswerDTO> answers = sq.getAnswers();
        // The first input field, trimmed and never null, is what num and text modes compare;
        // matching reads all fields instead.
        String in = s.getFirstAnswer().getInput() == null ? "" : s.getFirstAnswer().getInput().trim();
        double best = 0;
        switch (sq.getMode()) {
            case "matching":
                // Matching counts positions j where the expected answer equals input j exactly,
                // case-sensitive and untrimmed; extra inputs are ignored and missing ones count as
                // wrong, e.g. 3 of 4 pairs right gives 0.75.
                long ok = IntStream.range(0, Math.min(answers.size(), s.getAnswers().size()))
                        .filter(j -> answers.get(j).getAnswer() != null && answers.get(j).getAnswer().equals(s.getAnswers().get(j).getInput())).count();
                return answers.isEmpty() ? 0 : (double) ok / answers.size();
            case "num":
                // zahlUndEinheit splits the input; z[0] is evaluated by exp4j with decimal commas
                // read as points, and z[1] is compared with each answer's unit.
                String[] z = InputSubQuestion.zahlUndEinheit(in);
                double x;
                try {
                    x = new ExpressionBuilder(z[0].replace(',', '.')).build().evaluate();
                } catch (RuntimeException e) {
                    // An input exp4j cannot parse or evaluate scores 0 for this subquestion.
                    return 0;
                }
                boolean fehler = false;
                for (AnswerDTO an : answers) {
                    double v = new ExpressionBuilder(an.getAnswer()).build().evaluate();
                    // Without a positive tolerance the allowed deviation is relative, 1e-9 of the
                    // correct value, so a correct value of 0 needs an exact match.
                    double tol = an.getTolerance() > 0 ? an.getTolerance() : 1e-9 * Math.abs(v);
                    // A unit error needs a non-blank answer unit that differs from the entered
                    // one; it cuts the fraction by unitPenalty, e.g. fraction 1 with penalty 0.2
                    // gives 0.8.
                    boolean ef = !Cmd.isEmpty(an.getEinheit()) && !an.getEinheit().trim().equals(z[1]);
                    double f = an.getFraction() * (ef ? 1 - unitPenalty : 1);
                    // Among answers within tolerance the highest penalised fraction wins, and
                    // fehler keeps only that winner's unit error; a fraction of 0 or below is
                    // never chosen.
                    if (Math.abs(x - v) <= tol && f > best) {
                        best = f;
                        fehler = ef;
                    }
                }
                // OR-ing keeps unit errors found in earlier subquestions.
                einheitenfehler[0] |= fehler;
                return best;
            default:
                // Other modes compare each answer text with the input, trimmed and ignoring case,
                // and keep the best fraction of any match.
                for (AnswerDTO an : answers)
                    if (an.getText() != null && an.getText().trim().equalsIgnoreCase(in)) best = Math.max(best, an.getFraction());
                return best;
        }
    }
}
