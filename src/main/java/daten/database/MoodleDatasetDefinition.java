/*
 * JPA entity for one dataset variable of a Question, with its value range from minimum to maximum,
 * decimals, item count and unit.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

@Entity
@Getter @Setter
public class MoodleDatasetDefinition {
    private String items;
    private String status;
    private String name;
    private String type;
    private String distribution;
    private double minimum;
    private double maximum;
    private int decimals;
    private int itemcount;
    private String zahlenbereich;
    private int ziffern;
    private String einheit;
    @Id @GeneratedValue
    private int id;
    /**
     * Owning side of Question.datasetDefinitions. That collection cascades all operations down to
     * these rows.
     */
    @ManyToOne
    private Question parent;
}
