/*
 * JPA entity that ties one teacher, one class and one subject together, plus further teachers and
 * a config string.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Getter @Setter
public class LehrerKlasse {
    @Id @GeneratedValue
    private int id;
    private String bezeichnung;
    @ManyToOne
    private Klasse klasse;
    @ManyToOne
    private Gegenstand gegenstand;
    @ManyToOne
    private User lehrer;
    /**
     * fremdLehrer is kept in its own join table, LEHRERKLASSE_FREMDLEHRER, apart from the single
     * lehrer column.
     */
    @ManyToMany
    @JoinTable(name = "LEHRERKLASSE_FREMDLEHRER")
    private List<User> fremdLehrer;
    private String config;
}
