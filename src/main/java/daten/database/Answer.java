/*
 * JPA entity for one answer of a SubQuestion, with its fraction, tolerance, unit and feedback. It
 * owns the parent link that SubQuestion.answers maps by.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Answer {
    @Id @GeneratedValue
    private int id;
    @ManyToOne
    private SubQuestion parent;
    private double fraction;
    private String format;
    /**
     * Only text gets a 4000-character column; the other strings use the provider's default length.
     */
    @Column(length = 4000)
    private String text;
    private String feedback;
    private double tolerance;
    private int correctAnswerFormat;
    private int correctAnswerLength;
    private String maxima;
    private String answer;
    private String einheit;
}
