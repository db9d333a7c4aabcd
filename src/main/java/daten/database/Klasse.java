/*
 * JPA entity for a school class. schuelerKlasses is the inverse side of SchuelerKlasse.klasse and
 * lists the class's student memberships.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class Klasse {
    @Id @GeneratedValue
    private int id;
    private String name;
    @OneToMany(mappedBy = "klasse")
    private List<SchuelerKlasse> schuelerKlasses;
}
