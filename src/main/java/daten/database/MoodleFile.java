/*
 * JPA entity for a file embedded in a MoodleText, with its HTML tag attributes. getFileType
 * derives the type from the file name.
 */
package daten.database;

import lombok.Getter;
import lombok.Setter;

import javax.persistence.*;

import org.apache.commons.io.FilenameUtils;

@Entity
@Getter @Setter
public class MoodleFile {
    private String tagWidth;
    private String tagHeight;
    private String tagAlt;
    private String tagTitle;
    private String tagStyle;
    /**
     * Cascade ALL, so saving or removing the file does the same to its Image row.
     */
    @ManyToOne(cascade = CascadeType.ALL)
    private Image image;
    private String filename;
    @ManyToOne
    private MoodleText parent;
    private int breite;
    @Id @GeneratedValue
    private int id;

    /**
     * Returns the text after the last dot, for example "png" for "bild.png", and an empty string
     * when there is no dot.
     */
    public String getFileType() {
        return FilenameUtils.getExtension(filename);
    }
}
