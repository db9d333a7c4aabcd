/*
 * JPA entity for a block of text and the files embedded in it.
 */
package daten.database;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class MoodleText {
    @Lob
    private String text;
    @Id @GeneratedValue
    private int id;
    /**
     * Cascade ALL, so persisting or removing a text does the same to its MoodleFile rows.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
    private List<MoodleFile> files;
    private String format;
}
