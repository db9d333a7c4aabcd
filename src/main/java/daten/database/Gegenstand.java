/*
 * JPA entity for a school subject, with only an id and a name.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Gegenstand {
    @Id @GeneratedValue
    private int id;
    private String name;
}
