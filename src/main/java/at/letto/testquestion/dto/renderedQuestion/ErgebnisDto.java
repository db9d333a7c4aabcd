package at.letto.testquestion.dto.renderedQuestion;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class ErgebnisDto {
    private double punkte;
    //Fragenstatistik: Punkteschnitt und Anzahl je Bewertung
    private double schnitt;
    private java.util.Map<String, Integer> anzahl;
}
