/*
 * Options for loading and rescoring test results.
 */
package at.letto.testquestion.dto.testresult;

import at.letto.tools.LettoConfigDto;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @AllArgsConstructor
public class ResultsConfigDto {
    private int idTest;
    private int idUser;
    private int idVersuch;
    private boolean closeVersuch;
    private boolean rescoreTestQuestions;
    private boolean rescoreNotScored;
    private boolean clearLehrerBeurteilung;
    private boolean showNoGroups;
    private boolean allStudents;
    private LettoConfigDto lettoConfigDto;

    /**
     * The argument order differs from the field order: (-1, 42, true) sets idUser to -1 and idTest
     * to 42. idVersuch becomes -1, and every flag except showNoGroups is false.
     */
    public ResultsConfigDto(int idUser, int idTest, boolean showNoGroups) {
        this(idTest, idUser, -1, false, false, false, false, showNoGroups, false, null);
    }

    /**
     * For a single attempt, idTest is 0 and idUser is -1.
     */
    public ResultsConfigDto(int idVersuch, boolean showNoGroups) {
        this(0, -1, idVersuch, false, false, false, false, showNoGroups, false, null);
    }
}
