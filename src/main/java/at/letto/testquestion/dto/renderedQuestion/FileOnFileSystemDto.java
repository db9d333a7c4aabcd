/*
 * Describes a stored file by its path, its bare name and whether it is a teacher correction.
 */
package at.letto.testquestion.dto.renderedQuestion;

import at.letto.tests.dto.TestDetailDto;
import lombok.Getter;
import lombok.Setter;
import org.apache.commons.io.FilenameUtils;

/** Abgegebene Datei zu einem TestDetail, korr = Korrektur des Lehrers */
@Getter @Setter
public class FileOnFileSystemDto {
    private String path;
    private String name;
    private boolean korr;

    public FileOnFileSystemDto(String path, TestDetailDto td) {
        this.path = path;
        // Only the last path segment counts: abgaben/7/korr_a.pdf gives the name korr_a.pdf and
        // sets korr to true.
        name = FilenameUtils.getName(path);
        korr = name.startsWith("korr_");
    }
}
