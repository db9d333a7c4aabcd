/*
 * JPA entity for one user's attempt at a Test in a given TestGruppe. It records the start, finish
 * and focus-loss state and the points achieved against the points possible. Its details hang below
 * it and share its lifecycle.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.Date;
import java.util.List;

@Entity
@Getter @Setter
public class TestVersuch {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private Test test;
    @ManyToOne
    private User user;
    @ManyToOne
    private TestGruppe testGruppe;
    @Temporal(TemporalType.TIMESTAMP)
    private Date startdatum;
    private boolean finished;
    private boolean focusLost;
    private boolean focusLostCleared;
    @Column(length = 4000)
    private String focusLostProtokoll;
    private double punkteIst;
    private double punkteSoll;
    private int idParentAnonym;
    private int idVersuchAnonym;
    private String indexStartQuestion;
    /**
     * Cascade ALL with orphanRemoval: removing a detail from this list deletes it, and through
     * TestDetail its answers too.
     */
    @OneToMany(mappedBy = "testVersuch", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<TestDetail> testDetails;

    /**
     * Takes the name from the linked Test, so test must be set.
     */
    public String getName() {
        return test.getName();
    }
}
