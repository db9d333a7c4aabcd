/*
 * JPA entity for a section of a TestGruppe that holds TestFrage rows.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class TestBereich {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private TestGruppe gruppe;
    private String name;
    /**
     * Inverse side of TestFrage.bereich, loaded in id order, with no cascade.
     */
    @OneToMany(mappedBy = "bereich")
    @OrderBy("id")
    private List<TestFrage> fragen;
}
