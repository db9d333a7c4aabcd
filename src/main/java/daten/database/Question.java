/*
 * JPA entity for a question, at the root of a tree: datasetDefinitions, subQuestions and
 * moodleTexte hang below it. All three collections cascade all operations, so persisting or
 * removing a Question does the same for them. The primitive flags default to false, while the
 * boxed Boolean fields can be null.
 */
package daten.database;

import at.letto.dto.enums.QuestionType;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class Question {
    private boolean randomDataset;
    private boolean konstanteMitProzent;
    @Id @GeneratedValue
    private int id;
    private String md5;
    private String name;
    private double punkte;
    /**
     * Stored as the constant's name, so renaming a QuestionType constant leaves existing rows
     * unreadable.
     */
    @Enumerated(EnumType.STRING)
    private QuestionType questionType;
    private int revNrServer;
    private int idUser;
    /**
     * Inverse side of MoodleDatasetDefinition.parent, loaded in id order.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<MoodleDatasetDefinition> datasetDefinitions;
    /**
     * Inverse side of SubQuestion.parent, loaded in id order.
     */
    @OneToMany(mappedBy = "parent", cascade = CascadeType.ALL)
    @OrderBy("id")
    private List<SubQuestion> subQuestions;
    private double abzug;
    private Boolean hidden;
    private String tag;
    private Boolean noAutoCorrect;
    private Boolean single;
    private String answerNumbering;
    private int unitGradingType;
    private double unitPenalty;
    private int showUnits;
    private Boolean unitsLeft;
    private Boolean synchronize;
    /**
     * Holds up to 4000 characters, more than the default string column.
     */
    @Column(length = 4000)
    private String maxima;
    private String responseFormat;
    private int responseFieldLines;
    private int attachments;
    private Boolean usecase;
    private String units;
    private String plugins;
    private boolean sendToParser;
    private boolean streng;
    private boolean useSymbolicMode;
    private Boolean shuffleAnswers;
    private String questionInfo;
    private boolean addDocumentsPossible;
    private double abzugMax;
    /**
     * Has no back reference: the foreign key QUESTION_ID sits in the MoodleText table. The list
     * starts empty, so texts can be added to a new Question right away.
     */
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "QUESTION_ID")
    @OrderBy("id")
    private List<MoodleText> moodleTexte = new ArrayList<>();
}
