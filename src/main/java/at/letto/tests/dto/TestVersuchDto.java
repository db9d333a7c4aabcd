/*
 * Carries one user's test attempt: the test settings, per-area question details, start date,
 * finished state, focus-loss flags and protocol, and achieved against maximum points, with Lombok
 * getters and setters.
 */
package at.letto.tests.dto;

import java.util.Date;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TestVersuchDto {
    private int id;
    private int idTestGruppe;
    private int idParentAnonym;
    private int idVersuchAnonym;
    private String username;
    private TestEigenschaftsDto test;
    private List<TestBereichDetailsDto> bereiche;
    private Date startDatum;
    private boolean finished;
    private boolean focusLost;
    private boolean focusLostCleared;
    private String focusLostProtokoll;
    private double punkteIst;
    private double punkteSoll;
    private String indexStartQuestion;
}
