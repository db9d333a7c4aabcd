/*
 * Sends downloads through the current JSF response. Every public method ends in send, which resets
 * the response, sets the type, length and attachment headers, writes the bytes and marks the
 * response complete.
 */
package letto;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

/** Downloads über die JSF-Response */
public class Tools {
    public static void download(byte[] bytes, String extension, String name) {
        // Asks the container for the MIME type of a dummy name with the given extension. When the
        // container knows none, it falls back to application/octet-stream.
        String mime = FacesContext.getCurrentInstance().getExternalContext().getMimeType("datei." + extension);
        send(bytes, mime == null ? "application/octet-stream" : mime, name);
    }

    public static void downloadFile(String filename, String mimeType) {
        byte[] bytes;
        try {
            bytes = Files.readAllBytes(Paths.get(filename));
        } catch (Exception e) {
            downloadError("Fehler beim Laden der Datei " + filename);
            return;
        }
        // The download is named after the last element of the path, without its folders.
        send(bytes, mimeType, Paths.get(filename).getFileName().toString());
    }

    public static void downloadPDF(String filename) {
        downloadFile(filename, "application/pdf");
    }

    public static void downloadZIP(String filename) {
        downloadFile(filename, "application/zip");
    }

    public static void downloadError(String message) {
        // The message goes out as Fehler.txt, UTF-8 encoded.
        send(message.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8", "Fehler.txt");
    }

    private static void send(byte[] bytes, String mimeType, String name) {
        FacesContext fc = FacesContext.getCurrentInstance();
        ExternalContext ec = fc.getExternalContext();
        // Clears any headers or content already buffered, so only this download is sent.
        ec.responseReset();
        ec.setResponseContentType(mimeType);
        // The length comes from the byte array, which matches what is written below.
        ec.setResponseContentLength(bytes.length);
        // The file name goes into the header inside quotes, as given.
        ec.setResponseHeader("Content-Disposition", "attachment; filename=\"" + name + "\"");
        try (OutputStream out = ec.getResponseOutputStream()) {
            out.write(bytes);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e.getMessage(), e);
        }
        // Tells JSF the response is done, so no page is rendered on top of the file.
        fc.responseComplete();
    }
}
