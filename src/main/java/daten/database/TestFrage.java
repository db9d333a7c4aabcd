/*
 * JPA entity that places a Question into a TestBereich with its own points and a gruppierung
 * number.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class TestFrage {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private TestBereich bereich;
    @ManyToOne
    private Question question;
    private int gruppierung;
    private double punkte;
}
