/*
 * Input state of one subquestion: its statement, the SqAntwortDto it writes to and one InputAnswer
 * per field. Matching data is built lazily from answers and cached until it is set back to null.
 * Typed values can be split into number and unit.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.testfrage.dto.SubQuestionDTO;
import at.letto.testquestion.dto.SqAntwortDto;
import at.letto.tools.Cmd;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class InputSubQuestion {
    private MatchingInfos matchingInfos;
    private SqAntwortDto input;
    private SubQuestionDTO angabe;
    //eine Antwort je Eingabe, bei Zuordnungen zuerst die Begriffe, dann die Antworten
    private List<InputAnswer> answers = new ArrayList<>();

    private static final Pattern zahlEinheit = Pattern.compile("([^A-Za-zΩµ°%]*(?:[eE][-+]?\\d+)?)\\s*(.*)");

    /**
     * Both accessors go through getFirstAnswer, so input must be set, and an empty answer list
     * gains a blank field.
     */
    public String getAnswerTextSubQuest() {
        return input.getFirstAnswer().getInput();
    }

    public void setAnswerTextSubQuest(String text) {
        input.getFirstAnswer().setInput(text);
    }

    /** Zuordnungen: wird neu erzeugt, wenn es auf null gesetzt wurde */
    public MatchingInfos getMatchingInfos() {
        // Built only in matching mode while the cache is null; addAnswerToQuestion and
        // clearMatchingInfos reset it. Example: terms A and B with inputs x and empty, and options
        // x and y, give openLeft [B] and openRight [y]. An option whose text any term already
        // holds is dropped, so duplicate option texts drop together.
        if (matchingInfos == null && "matching".equals(angabe.getMode())) {
            List<InputAnswer> left = answers.stream().filter(a -> a.getInput() != null).collect(Collectors.toList());
            Set<String> used = left.stream().map(a -> a.getInput().getInput()).collect(Collectors.toSet());
            matchingInfos = new MatchingInfos();
            matchingInfos.setLeft(left);
            matchingInfos.setOpenLeft(left.stream().filter(a -> Cmd.isEmpty(a.getInput().getInput())).collect(Collectors.toList()));
            matchingInfos.setOpenRight(answers.stream().filter(a -> a.getInput() == null && !used.contains(a.getAnswer())).collect(Collectors.toList()));
        }
        return matchingInfos;
    }

    /** zerlegt eine Eingabe in Zahlenteil und Einheit */
    public static String[] zahlUndEinheit(String text) {
        // The pattern matches any string, so matches() cannot fail. Group 1 is the leading run of
        // non-letters plus an optional exponent, and group 2 is the rest. 1.2e3 kV gives [1.2e3,
        // kV]; null gives two empty strings.
        Matcher m = zahlEinheit.matcher(text == null ? "" : text.trim());
        m.matches();
        return new String[]{m.group(1).trim(), m.group(2).trim()};
    }

    /** Eingabe als TeX für die Vorschau */
    public String parseEingabeTex(String text) {
        String[] z = zahlUndEinheit(text);
        // 2*10^3 V becomes 2\cdot 10^{3}\,\mathrm{V}. An exponent in parentheses is braced as a
        // whole.
        String tex = z[0].replace("*", "\\cdot ").replaceAll("\\^\\s*(-?[\\w.,]+|\\([^)]*\\))", "^{$1}");
        return z[1].isEmpty() ? tex : tex + "\\,\\mathrm{" + z[1] + "}";
    }
}
