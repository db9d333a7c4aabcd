/*
 * JPA entity that stores image content as a large text object.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Image {
    @Id @GeneratedValue
    private int id;
    @Lob
    private String inhalt;
}
