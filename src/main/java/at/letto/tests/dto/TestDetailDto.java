/*
 * Carries one question of a test attempt for one user: ids, dataset, achieved and maximum points,
 * the answer as object and as JSON, attached files and feedback.
 */
package at.letto.tests.dto;

import at.letto.testquestion.dto.TestAntwortDto;
import java.util.List;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter @EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class TestDetailDto {
    /**
     * Lombok builds equals and hashCode from id alone, so two details with the same id count as
     * equal in sets and maps whatever their other fields hold.
     */
    @EqualsAndHashCode.Include
    private int id;
    private long idQuestion;
    private int idTestFrage;
    private int idTestVersuch;
    private int idUser;
    private int selektor;
    private String dataset;
    private int bpNrSchueler;
    private double points;
    private double pointsQuestion;
    private String fragenname;
    private List<String> files;
    private TestAntwortDto testAntwort;
    private String testAntwortJson;
    private boolean changed;
    private String individualFeedback;
    private String user;
    private String feedbackFilename;
    private String feedbackMd5;
}
