/*
 * JPA entity for one group of a Test, made up of sections.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class TestGruppe {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private Test test;
    private String name;
    /**
     * Inverse side of TestBereich.gruppe, loaded in id order, with no cascade.
     */
    @OneToMany(mappedBy = "gruppe")
    @OrderBy("id")
    private List<TestBereich> bereiche;
}
