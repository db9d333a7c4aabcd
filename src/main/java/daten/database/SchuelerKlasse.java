/*
 * JPA entity for one student's membership in a class. It owns both links and attaches groups
 * through the join table SCHUELERKLASSE_GRUPPE.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class SchuelerKlasse {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private User user;
    @ManyToOne
    private Klasse klasse;
    @ManyToMany
    @JoinTable(name = "SCHUELERKLASSE_GRUPPE")
    private List<SchuelerGruppe> schuelerGruppen;
}
