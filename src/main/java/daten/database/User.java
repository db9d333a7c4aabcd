/*
 * JPA entity for a user, mapped to the table users, with role flags and class memberships.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;
import java.util.List;

@Entity
@Table(name = "users")
@Getter @Setter
public class User {
    @Id @GeneratedValue
    private int id;
    private String name;
    private String nachname;
    private String vorname;
    private String sokratesId;
    private Boolean isStudent;
    private Boolean isAdmin;
    private Boolean isTeacher;
    @OneToMany(mappedBy = "user")
    private List<SchuelerKlasse> schuelerKlasses;

    /**
     * Puts nachname first, then a space, then vorname: nachname "X" and vorname "Y" give "X Y".
     * Java writes a null part as "null".
     */
    public String getFullName2() {
        return nachname + " " + vorname;
    }
}
