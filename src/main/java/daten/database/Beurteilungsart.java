/*
 * JPA entity for a grading type and its grade steps.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class Beurteilungsart {
    @Id @GeneratedValue
    private int id;
    private String bezeichner;
    private boolean checkPossible;
    /**
     * Inverse side of Bewertung.beurteilungsart. The steps load by prozent descending, for example
     * 90, 75, 50.
     */
    @OneToMany(mappedBy = "beurteilungsart")
    @OrderBy("prozent DESC")
    private List<Bewertung> bewertungen;
}
