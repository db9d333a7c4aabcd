/*
 * Builds a zip archive on disk entry by entry. The constructor creates missing parent folders and
 * opens the stream, each addFile call copies one file's bytes into a new entry, and close must
 * come last to finish the archive. ZipOutputStream rejects a second entry with a name already
 * used.
 */
package at.letto.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileWriter {
    private final ZipOutputStream zip;

    public ZipFileWriter(String zipFilename) throws IOException {
        File f = new File(zipFilename).getAbsoluteFile();
        Files.createDirectories(f.getParentFile().toPath());
        zip = new ZipOutputStream(new FileOutputStream(f));
    }

    public void addFile(File file, String entryName) throws IOException {
        zip.putNextEntry(new ZipEntry(entryName));
        Files.copy(file.toPath(), zip);
        zip.closeEntry();
    }

    public void addFile(String filename) throws IOException {
        File f = new File(filename);
        // The entry is named after the file alone, so its folder path is not stored in the
        // archive.
        addFile(f, f.getName());
    }

    public void close() throws IOException {
        zip.close();
    }
}
