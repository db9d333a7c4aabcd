/*
 * JPA entity for one question instance within a test attempt. It holds the chosen selektor and
 * dataset, the points, the feedback and the stored files, and its answers hang below it.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class TestDetail {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private TestVersuch testVersuch;
    @ManyToOne
    private TestFrage frage;
    private int selektor;
    private String dataset;
    private double points;
    @Column(length = 4000)
    private String individualFeedback;
    private String feedbackFilename;
    private String feedbackMd5;
    @Column(length = 4000)
    private String files;
    /**
     * Cascade ALL persists new answers with the detail. orphanRemoval deletes an answer's row once
     * it is removed from this list.
     */
    @OneToMany(mappedBy = "testDetail", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("id")
    private List<TestAntwort> antworten;
}
