/*
 * JPA entity for a test: its time window, duration, allowed attempts, behaviour flags and feedback
 * settings. Its groups hang below it as TestGruppe rows.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import at.letto.dto.enums.FeedbackType;
import at.letto.dto.enums.ShowTestResults;
import java.util.Date;
import java.util.List;

@Entity
@Getter @Setter
public class Test {
    @Id @GeneratedValue
    private int id;
    /**
     * One-to-one link, so each test points to exactly one Activity.
     */
    @OneToOne
    private Activity activity;
    private String name;
    private String mode;
    private String password;
    /**
     * TIMESTAMP keeps both date and time for the start and stop limits.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date testStart;
    @Temporal(TemporalType.TIMESTAMP)
    private Date testStop;
    private boolean stop;
    private boolean begrenzung;
    private int dauer;
    private int erlaubteVersuche;
    private boolean dontLeave;
    private boolean focuslostOnSizeChange;
    private boolean anonym;
    private boolean onRamp;
    private boolean fixReihenfolge;
    /**
     * Both enums are stored by constant name.
     */
    @Enumerated(EnumType.STRING)
    private FeedbackType feedback;
    @Enumerated(EnumType.STRING)
    private ShowTestResults testResults;
    private String pathToDocuments;
    /**
     * Inverse side of TestGruppe.test with no cascade, so groups must be saved and removed on
     * their own.
     */
    @OneToMany(mappedBy = "test")
    @OrderBy("id")
    private List<TestGruppe> gruppen;
}
