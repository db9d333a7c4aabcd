package at.letto.testquestion.service;

import at.letto.testquestion.dto.renderedQuestion.InputSubQuestion;

public class MatchingService {
    /** die Zuordnungen werden beim nächsten Zugriff aus den Eingaben neu erzeugt */
    public static void clearMatchingInfos(InputSubQuestion sq) {
        sq.setMatchingInfos(null);
    }
}
