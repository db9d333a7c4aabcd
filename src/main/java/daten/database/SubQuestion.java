/*
 * JPA entity for one part of a Question. It owns the parent link that Question.subQuestions maps
 * by.
 */
package daten.database;

import java.util.List;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class SubQuestion {
    private Boolean shuffleAnswers;
    private int schwierigkeit;
    @Id @GeneratedValue
    private int id;
    private double grade;
    private String mode;
    private String name;
    /**
     * Answers cascade all operations and load in id order. Answer.parent is the owning side.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<Answer> answers;
    private String maxima;
    @ManyToOne
    private Question parent;
    private String pluginInfo;
}
