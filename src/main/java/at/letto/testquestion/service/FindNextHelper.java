/*
 * Walks a results table. Rows are the attempts of all groups, flattened in order, and columns are
 * positions in an attempt's detail list.
 */
package at.letto.testquestion.service;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.TestGruppeResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/** sucht in der Ergebnistabelle das nächste TestDetail: gleiche Frage beim nächsten Schüler oder nächste Frage beim selben Schüler */
public class FindNextHelper {

    private final List<VersuchResultDto> versuche;
    private final VersuchResultDto versuch;
    private final int spalte;

    public FindNextHelper(TestGruppeResultsDto gruppe, VersuchResultDto versuch, DetailResultlDto detail,
                          List<TestGruppeResultsDto> gruppen) {
        this.versuche = gruppen.stream().map(TestGruppeResultsDto::getVersuche).flatMap(Collection::stream).collect(Collectors.toList());
        this.versuch = versuch;
        this.spalte = versuch.getDetails().indexOf(detail);
    }

    public NextDetail findNextUser(int i) {
        // i is the step: 1 moves to later rows, -1 to earlier ones. Rows whose list is too short
        // or holds null in this column are skipped. With rows A, B and C, starting at B with step
        // 1, only C is checked; null is returned when none fits.
        for (int pos = versuche.indexOf(versuch) + i; pos >= 0 && pos < versuche.size(); pos += i) {
            List<DetailResultlDto> d = versuche.get(pos).getDetails();
            if (spalte < d.size() && d.get(spalte) != null) return new NextDetail(d.get(spalte));
        }
        return null;
    }

    public NextDetail findNextBp(int i) {
        List<DetailResultlDto> d = versuch.getDetails();
        // Steps the same way along the attempt's own columns, skipping null details.
        for (int pos = spalte + i; pos >= 0 && pos < d.size(); pos += i)
            if (d.get(pos) != null) return new NextDetail(d.get(pos));
        return null;
    }
}
