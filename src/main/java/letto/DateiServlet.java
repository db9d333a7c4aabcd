package letto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import letto.config.application.ConfigApplication;

/** liefert Dateien aus pathProjektAbgaben (/dateien/abgaben/..) und pathUserPhotos (/dateien/fotos/..) */
@WebServlet("/dateien/*")
public class DateiServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Limit 3 keeps subfolders in the last part: "/abgaben/a/b.pdf" splits into "", "abgaben",
        // "a/b.pdf". A null pathInfo becomes "null", which gives one part and so a 404.
        String[] teile = String.valueOf(req.getPathInfo()).split("/", 3);
        // Fewer than three parts, or an unknown first segment, leaves ordner empty, which leads to
        // the 404 below.
        String ordner = teile.length < 3 ? "" : teile[1].equals("abgaben") ? "pathProjektAbgaben" : teile[1].equals("fotos") ? "pathUserPhotos" : "";
        Path base = Paths.get(ordner.isEmpty() ? "" : ConfigApplication.leTToProperties.propertyString(ordner)).toAbsolutePath().normalize();
        // normalize removes "..", so the startsWith check sees the real target; a path that leaves
        // base gets 404.
        Path p = base.resolve(teile[teile.length - 1]).normalize();
        if (ordner.isEmpty() || !p.startsWith(base) || !Files.isRegularFile(p)) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        // The type comes from the file extension as known to the servlet container.
        resp.setContentType(req.getServletContext().getMimeType(p.toString()));
        Files.copy(p, resp.getOutputStream());
    }
}
