/*
 * Carries the settings of one test as plain fields with Lombok getters and setters: identity and
 * access (idLk, name, password, mode), timing (testStart, testStop, dauer), allowed attempts,
 * result and feedback display, and behaviour flags such as fixReihenfolge, dontLeave and
 * focuslostOnSizeChange.
 */
package at.letto.tests.dto;

import at.letto.dto.enums.FeedbackType;
import at.letto.dto.enums.ShowTestResults;
import java.util.Date;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class TestEigenschaftsDto {
    private int idLk;
    private String name;
    private String password;
    private String mode;
    private boolean anonym;
    private boolean stop;
    private Date testStart;
    private Date testStop;
    private ShowTestResults testResults;
    private int erlaubteVersuche;
    private boolean onRamp;
    private FeedbackType feedback;
    private boolean begrenzung;
    private int dauer;
    private boolean fixReihenfolge;
    private String pathToDocuments;
    private boolean dontLeave;
    private boolean focuslostOnSizeChange;
}
