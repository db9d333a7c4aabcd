/*
 * JPA entity for one recorded answer to a TestDetail, with its time, JSON payload, points and
 * score.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import at.letto.dto.enums.Score;
import java.util.Date;

@Entity
@Getter @Setter
public class TestAntwort {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private TestDetail testDetail;
    @Temporal(TemporalType.TIMESTAMP)
    private Date datum;
    @Lob
    private String sqJson;
    private double points;
    /**
     * Stored by Score constant name.
     */
    @Enumerated(EnumType.STRING)
    private Score bewertung;
    private boolean manuellScored;
    private int userReScore;
}
