/*
 * Holds the Vector that add fills and loadAsZip reads, plus the test and question names used for
 * the zip name.
 */
package at.letto.testquestion.dto.testresult;

import java.util.List;
import java.util.Vector;
import lombok.Getter;
import lombok.Setter;
import at.letto.testquestion.dto.renderedQuestion.FileOnFileSystemDto;

/** Schülerdateien einer Frage eines Tests */
@Getter @Setter
public class StudentFilesInTestDto {
    private Vector<StudentFileDto> files;
    private String testName;
    private String frageName;

    public StudentFilesInTestDto(Vector<StudentFileDto> files, String testName, String frageName) {
        this.files = files;
        this.testName = testName;
        this.frageName = frageName;
    }

    /** fügt die Dateien eines TestDetails ohne Korrekturen hinzu */
    public void add(List<String> files, int idTd) {
        // A null list adds nothing. Names that start with korr_, judged on the last path segment,
        // are skipped; the rest are appended with idTd.
        if (files == null) return;
        for (String f : files)
            if (!new FileOnFileSystemDto(f, null).isKorr()) this.files.add(new StudentFileDto(f, idTd));
    }
}
