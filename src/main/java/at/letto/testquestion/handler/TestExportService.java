/*
 * Turns test results into downloads: a CSV with one row per student, a PDF of a test's questions,
 * and a zip of student files. Each method ends in a Tools download, an error download, or, for
 * printTest with an unknown id, nothing at all.
 */
package at.letto.testquestion.handler;

import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.testquestion.dto.testresult.ResultsConfigDto;
import at.letto.testquestion.dto.testresult.StudentFileDto;
import at.letto.testquestion.dto.testresult.StudentFilesInTestDto;
import at.letto.testquestion.dto.testresult.TestResultsDto;
import at.letto.testquestion.dto.testresult.VersuchResultDto;
import at.letto.tools.Cmd;
import at.letto.tools.LettoConfigDto;
import at.letto.tools.ZipFileWriter;
import at.letto.tools.tex.Tex;
import daten.database.Test;
import daten.database.User;
import daten.moodle.MoodleException;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import letto.Tools;
import letto.config.application.ConfigApplication;

/** Export der Ergebnisse als CSV, Ausdruck der Fragen eines Tests und Schülerdateien als Zip */
public class TestExportService {

    /** CSV: eine Zeile je Schüler mit Punkten, Prozent, Note und den Punkten je Frage */
    public static void exportResultsDto(int idTest, boolean onlyStarted, String exportMode, String charset,
                                        String csvTrennzeichen, String csvKomma) {
        // idUser is -1 and showNoGroups is true. The first load runs with allStudents false; the
        // same conf is reused below with it set to true.
        ResultsConfigDto conf = new ResultsConfigDto(-1, idTest, true);
        conf.setAllStudents(false);
        TestResultsDto erg = ConfigApplication.services.testsService.loadTestResults(conf);
        Map<Integer, VersuchResultDto> schueler = new LinkedHashMap<>();
        for (VersuchResultDto v : versuche(erg))
            schueler.merge(v.getIdUser(), v, (a, b) -> "best".equals(exportMode) ? (b.getPunkteIst() > a.getPunkteIst() ? b : a) : (b.getId() > a.getId() ? b : a));
        if (!onlyStarted) {
            conf.setAllStudents(true);
            // putIfAbsent only adds users who have no row yet, so an attempt chosen above is never
            // replaced.
            for (VersuchResultDto v : versuche(ConfigApplication.services.testsService.loadTestResults(conf))) schueler.putIfAbsent(v.getIdUser(), v);
        }
        List<VersuchResultDto> zeilen = new ArrayList<>(schueler.values());
        // German collation sorts umlauts next to their base letters; a null name sorts as empty.
        zeilen.sort(Comparator.comparing(v -> v.getFullname() == null ? "" : v.getFullname(), Collator.getInstance(Locale.GERMAN)));
        StringBuilder sb = new StringBuilder(String.join(csvTrennzeichen, "Name", "Punkte", "Prozent", "Note"));
        if (erg.getHeaders() != null) erg.getHeaders().forEach(h -> sb.append(csvTrennzeichen).append(h.getName()));
        for (VersuchResultDto v : zeilen) {
            // Prozent is punkteIst / punkteSoll * 100. With punkteSoll 0 this is NaN or infinite,
            // and zahl writes an empty cell.
            sb.append("\n").append(v.getFullname()).append(csvTrennzeichen).append(zahl(v.getPunkteIst(), csvKomma))
                    .append(csvTrennzeichen).append(zahl(v.getPunkteIst() / v.getPunkteSoll() * 100, csvKomma)).append(csvTrennzeichen).append(v.getNote() == null ? "" : v.getNote());
            // One cell per detail in list order, empty for a null detail; a null list adds no
            // cells.
            if (v.getDetails() != null)
                for (DetailResultlDto d : v.getDetails()) sb.append(csvTrennzeichen).append(d == null ? "" : zahl(d.getPoints(), csvKomma));
        }
        sb.append("\n");
        // Charset.forName throws for an unknown charset name before anything is downloaded.
        Tools.download(sb.toString().getBytes(Charset.forName(charset)), "csv", Cmd.renameFile(erg.getName()) + ".csv");
    }

    private static List<VersuchResultDto> versuche(TestResultsDto erg) {
        return erg.getGruppen().stream().flatMap(g -> g.getVersuche().stream()).collect(Collectors.toList());
    }

    private static String zahl(double d, String komma) {
        // Rounds half up to two decimals, drops trailing zeros and replaces the point with komma.
        // With a comma, 12.345 gives 12,35 and 50.0 gives 50.
        return Double.isFinite(d) ? BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString().replace(".", komma) : "";
    }

    /** PDF mit den Fragen aller Gruppen des Tests */
    public static void printTest(int idTest, String userName, LettoConfigDto conf, User user) {
        Test t = ConfigApplication.repos.testsRepository.findTestById(idTest).orElse(null);
        if (t == null) return;
        try {
            Tools.downloadPDF(Tex.generatePDF(t, userName, conf));
        } catch (MoodleException e) {
            Tools.downloadError("Fehler beim Drucken\n\n" + e.getInfo());
        }
    }

    /** Dateien der Schüler zu einer Frage als Zip */
    public static void loadAsZip(StudentFilesInTestDto files) {
        // The pathTex value is joined to the cleaned name without a separator. Entries get the
        // _idTd names from getZipName.
        String zipName = ConfigApplication.leTToProperties.propertyString("pathTex") + Cmd.renameFile(files.getTestName() + "-" + files.getFrageName()) + ".zip";
        try {
            ZipFileWriter zip = new ZipFileWriter(zipName);
            for (StudentFileDto f : files.getFiles()) zip.addFile(new File(f.getFilename()), f.getZipName());
            zip.close();
        } catch (IOException e) {
            // On an IOException only the error is downloaded and the zip download is skipped.
            Tools.downloadError("Fehler beim Erstellen der Zip-Datei\n\n" + e.getMessage());
            return;
        }
        Tools.downloadZIP(zipName);
    }
}
