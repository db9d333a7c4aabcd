/*
 * For each question of a test, in id order, builds an ErgebnisDto from the last answers of all
 * attempts: a count per rating and the average points. Two queries load every question and every
 * detail of the test up front, and the details are matched to their question in memory. Each
 * result is paired with the question mapped to a DTO.
 */
package letto.service;

import at.letto.dto.CycleAvoidingMappingContext;
import at.letto.testquestion.dto.renderedQuestion.ErgebnisDto;
import at.letto.testquestion.dto.renderedQuestion.InputQuestion;
import at.letto.testquestion.service.QuestionMapperImpl;
import at.letto.tools.LettoConfigDto;
import daten.database.TestAntwort;
import daten.database.TestDetail;
import daten.database.TestFrage;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import javax.persistence.EntityManager;

/** Auswertung je Frage eines Tests: Punkteschnitt und Anzahl je Bewertung */
public class ErgebisStatistikService {
    public static List<InputQuestion> loadErgebnisseProFrage(int idTest, EntityManager em, LettoConfigDto conf) {
        List<TestFrage> fragen = em.createQuery("select f from TestFrage f where f.bereich.gruppe.test.id = :id order by f.id", TestFrage.class)
                .setParameter("id", idTest).getResultList();
        List<TestDetail> details = em.createQuery("select d from TestDetail d where d.testVersuch.test.id = :id", TestDetail.class)
                .setParameter("id", idTest).getResultList();
        QuestionMapperImpl mapper = new QuestionMapperImpl();
        List<InputQuestion> ret = new ArrayList<>();
        for (TestFrage f : fragen) {
            ErgebnisDto e = new ErgebnisDto();
            e.setPunkte(f.getPunkte());
            e.setAnzahl(new LinkedHashMap<>());
            double summe = 0;
            int n = 0;
            for (TestDetail d : details) {
                if (d.getFrage().getId() != f.getId()) continue;
                // Only the last answer of a detail counts; a detail with no answers is counted
                // under "nicht beantwortet" and contributes 0 points.
                TestAntwort a = d.getAntworten().isEmpty() ? null : d.getAntworten().get(d.getAntworten().size() - 1);
                // merge starts each rating at 1 and adds 1 per further detail; the LinkedHashMap
                // keeps the ratings in the order they first appear.
                e.getAnzahl().merge(a == null ? "nicht beantwortet" : String.valueOf(a.getBewertung()), 1, Integer::sum);
                summe += a == null ? 0 : a.getPoints();
                n++;
            }
            // Averages over all details of the question, unanswered ones included: answers worth 4
            // and 2 plus one empty detail give 6 / 3 = 2. A question without details gets 0
            // instead of a division by zero.
            e.setSchnitt(n == 0 ? 0 : summe / n);
            InputQuestion q = new InputQuestion();
            q.setAngabe(mapper.mapDto(f.getQuestion(), new CycleAvoidingMappingContext()));
            q.setErgebnis(e);
            ret.add(q);
        }
        return ret;
    }
}
