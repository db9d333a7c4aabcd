package at.letto.testquestion.dto.testresult;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.io.FilenameUtils;

/** Datei eines Schülers zu einem TestDetail */
@Getter @Setter
public class StudentFileDto {
    private String filename;
    private int idTd;

    public StudentFileDto(String filename, int idTd) {
        this.filename = filename;
        this.idTd = idTd;
    }

    /** Name mit der Id des TestDetails vor der Endung, damit Korrekturen wieder zugeordnet werden */
    public String getZipName() {
        String ext = FilenameUtils.getExtension(filename);
        return FilenameUtils.getBaseName(filename) + "_" + idTd + (ext.isEmpty() ? "" : "." + ext);
    }
}
