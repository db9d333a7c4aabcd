/*
 * JPA entity for a named student group within a subject. SchuelerKlasse links students to these
 * groups.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class SchuelerGruppe {
    @Id @GeneratedValue
    private int id;
    private String gruppenName;
    @ManyToOne
    private Gegenstand gegenstand;
}
