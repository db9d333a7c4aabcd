/*
 * JPA entity that gives an activity a name and links it to one LehrerKlasse and one Question.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Activity {
    @Id @GeneratedValue
    private int id;
    private String name;
    @ManyToOne
    private LehrerKlasse lehrerKlasse;
    @ManyToOne
    private Question question;
}
