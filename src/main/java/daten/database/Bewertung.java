/*
 * JPA entity for one grade step: a text, a symbol and a prozent threshold, owned by a
 * Beurteilungsart.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Bewertung {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private Beurteilungsart beurteilungsart;
    private String text;
    private String symbol;
    private double prozent;
}
