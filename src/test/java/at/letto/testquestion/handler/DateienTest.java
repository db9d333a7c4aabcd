/*
 * Tests the file handling of TestRunningHandler: a student's uploads for the essay question, a
 * teacher's corrections as single files and as zip archives, downloads, and feedback documents.
 * Before each test the upload and tex paths point to a fresh temporary directory through system
 * properties, and they are cleared afterwards. Uploads are mocked PrimeFaces events, and downloads
 * are read back from the inherited download buffer.
 */
package at.letto.testquestion.handler;

import at.letto.testquestion.dto.renderedQuestion.FileOnFileSystemDto;
import at.letto.testquestion.dto.testresult.DetailResultlDto;
import at.letto.tests.dto.TestDetailDto;
import at.letto.tests.dto.TestFrageDto;
import daten.database.MoodleFile;
import letto.TestBasis;
import letto.config.application.ConfigApplication;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.file.UploadedFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

class DateienTest extends TestBasis {

    @TempDir
    Path tmp;

    @BeforeEach
    void pfade() {
        // Both paths point to the same temporary directory, which JUnit deletes after each test,
        // so every written file lands there.
        System.setProperty("pathProjektAbgaben", tmp + "/");
        System.setProperty("pathTex", tmp + "/");
    }

    @AfterEach
    void pfadeWeg() {
        // Clearing the properties stops them from leaking into other test classes running in the
        // same JVM.
        System.clearProperty("pathProjektAbgaben");
        System.clearProperty("pathTex");
    }

    private FileUploadEvent datei(String name, byte[] inhalt) throws Exception {
        UploadedFile f = mock(UploadedFile.class);
        when(f.getFileName()).thenReturn(name);
        when(f.getSize()).thenReturn((long) inhalt.length);
        // thenAnswer builds a new stream for each call, so the handler can read the content more
        // than once; thenReturn would hand out one stream that is already used up.
        when(f.getInputStream()).thenAnswer(i -> new ByteArrayInputStream(inhalt));
        FileUploadEvent e = mock(FileUploadEvent.class);
        when(e.getFile()).thenReturn(f);
        return e;
    }

    /** anna beim Aufsatz der Schularbeit, gibt a.txt ab */
    private TestRunningHandler anna() throws Exception {
        TestRunningHandler s = handler("anna");
        s.loadTest(1);
        s.startTest();
        List<TestDetailDto> tds = s.getTestVersuch().getBereiche().get(0).getTestDetails();
        // Selects the last detail of the first section, which is the essay question described
        // above.
        s.selQuestion(tds.get(tds.size() - 1));
        s.handleFileUpload(datei("a.txt", "eins".getBytes()));
        return s;
    }

    private int id(TestRunningHandler s) {
        return s.getInputQuestion().getTestDetail().getId();
    }

    private String inhalt() {
        // Returns only what was downloaded since the last call, then resets the buffer so the next
        // download is checked on its own.
        String s = download.toString(StandardCharsets.UTF_8);
        download.reset();
        return s;
    }

    private List<String> namen(List<FileOnFileSystemDto> l) {
        return l.stream().map(FileOnFileSystemDto::getName).collect(Collectors.toList());
    }

    @Test
    void schuelerGibtDateienAbLoeschtUndLaedtSieBilderDerFrage() throws Exception {
        TestRunningHandler s = anna();
        int id = id(s);
        // The directory part is dropped, ü becomes ue and the space becomes an underscore, so
        // "C:\x\Brüche 2.txt" is stored as Aufsatz_anna_<id>_Brueche_2.txt.
        s.handleFileUpload(datei("C:\\x\\Brüche 2.txt", "zwei".getBytes()));
        List<FileOnFileSystemDto> f = s.getStudentFiles();
        assertEquals(List.of("Aufsatz_anna_" + id + "_a.txt", "Aufsatz_anna_" + id + "_Brueche_2.txt"), namen(f));
        s.delFileFromServer(f.get(0).getPath());
        assertFalse(Files.exists(Path.of(f.get(0).getPath())));
        assertEquals(1, s.getStudentFiles().size());
        s.loadFileFromServer(f.get(1).getPath());
        assertEquals("zwei", inhalt());
        // A path that climbs out of the upload directory ends with the error message checked next,
        // not with file content.
        s.loadFileFromServer(tmp + "/../geheim.txt");
        assertEquals("Fehler beim Öffnen der Datei ", meldungen());
        MoodleFile m = em.find(daten.database.Question.class, 1).getMoodleTexte().get(0).getFiles().get(0);
        s.loadMoodleFile(m);
        // The image is stored as Base64, so the download must equal the decoded bytes; bytes 1 to
        // 3 of a PNG file read "PNG".
        assertArrayEquals(Base64.getDecoder().decode(m.getImage().getInhalt()), download.toByteArray());
        assertEquals("PNG", new String(download.toByteArray(), 1, 3));
        requestParameter.put("imgNr", "2");
        requestParameter.put("imgLink", "/x.png");
        // setFileNr and showImageDetail take imgNr and imgLink from the request parameters set
        // just above.
        s.setFileNr();
        s.showImageDetail();
        assertEquals(2, s.getFileNr());
        assertEquals("/x.png", s.getImgLink());
    }

    @Test
    void korrekturenEinzelnUndAlsZipDazuUndAlleDateienEinerFrageAlsZip() throws Exception {
        TestRunningHandler s = anna();
        int id = id(s), id2 = s.getTestVersuch().getBereiche().get(0).getTestDetails().get(0).getId();
        TestRunningHandler h = handlerMitLizenz("lehrer");
        h.showResults(1, false);
        // A single correction is tied to the detail whose id appears in its file name.
        h.uploadKorrektur(datei("korr_" + id + ".pdf", "k".getBytes()));
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            for (String n : new String[]{"ordner/a_" + id + ".txt", "b_" + id2 + ".txt"}) {
                z.putNextEntry(new ZipEntry(n));
                z.write("k".getBytes());
            }
        }
        // Each zip entry is assigned to the detail whose id is in its name, and the folder part is
        // dropped, so "ordner/a_<id>.txt" belongs to anna's essay while "b_<id2>.txt" goes to the
        // first detail.
        h.uploadKorrektur(datei("korr.zip", zip.toByteArray()));
        h.loadFilesOnFileSystem(ConfigApplication.services.tdService.loadTestQuestion(id).object.getTestDetail(), null);
        // Corrections get the prefix korr_, so the single upload is listed as korr_korr_<id>.pdf;
        // anna's own file stays separate as the only student file.
        assertEquals(List.of("korr_korr_" + id + ".pdf", "korr_a_" + id + ".txt"), namen(h.getKorrFiles()));
        assertEquals(1, h.getStudentFiles().size());
        assertTrue(ConfigApplication.services.tdService.loadTestQuestion(id2).object.getTestDetail().getFiles().get(0).endsWith("/korr_b_" + id2 + ".txt"));

        h.loadAsZip(new TestFrageDto(4, "Aufsatz", 0));
        String zipDatei = inhalt();
        // The zip of the question's files holds the student file under this name and leaves out
        // every correction.
        assertTrue(zipDatei.contains("Aufsatz_anna_" + id + "_a_" + id + ".txt") && !zipDatei.contains("korr"));
        h.loadSchuelerFile(h.getStudentFiles().get(0).getPath(), id);
        assertEquals("eins", inhalt());
        // A single student file is sent as an attachment, with its stored name in the
        // Content-Disposition header.
        verify(ec).setResponseHeader("Content-Disposition", "attachment; filename=\"Aufsatz_anna_" + id + "_a_" + id + ".txt\"");
    }

    @Test
    void feedbackDateiSpeichernBeimSchuelerZeigenUndEntfernen() throws Exception {
        TestRunningHandler s = anna();
        int id = id(s);
        TestRunningHandler h = handlerMitLizenz("lehrer");
        h.showResults(1, false);
        // Searches every attempt row of the first group for anna's essay detail; null entries are
        // skipped because rows can contain them.
        DetailResultlDto d = h.getErgebnisse().getGruppen().get(0).getVersuche().stream().flatMap(v -> v.getDetails().stream()).filter(x -> x != null && x.getId() == id).findFirst().get();
        h.setDetailFeedback(d);
        h.saveFeedbackFileToTestDetail(datei("fb.pdf", "fb".getBytes()));
        // The feedback file is stored under feedback/ with the detail id as prefix.
        assertEquals("feedback/" + id + "_fb.pdf", d.getFeedbackDocument());
        s.selQuestion(s.getInputQuestion().getTestDetail());
        // The student sees the same file under the public prefix /dateien/abgaben/.
        assertEquals("/dateien/abgaben/feedback/" + id + "_fb.pdf", s.loadFeedbackStudent());
        h.removeDocumentfromTestDetail();
        // Removing the feedback deletes the file in the temporary directory and resets the
        // reference to "".
        assertFalse(Files.exists(tmp.resolve("feedback/" + id + "_fb.pdf")));
        assertEquals("", d.getFeedbackDocument());
    }
}
