/*
 * Hands out URL builders for two file folders, fotos and abgaben. Each OrdnerImageService stores
 * only its folder name and puts the current request path in front of each name.
 */
package at.letto;

import at.letto.globalinterfaces.ImageService;
import java.io.Serializable;
import javax.faces.context.FacesContext;

/** URLs der Dateien, die letto.DateiServlet aus den Ordnern pathUserPhotos und pathProjektAbgaben liefert */
public class ServerServices {

    public ImageService getFotoImageService() {
        return new OrdnerImageService("fotos");
    }

    public ImageService getImageService() {
        return new OrdnerImageService("abgaben");
    }

    public static class OrdnerImageService implements ImageService, Serializable {
        private final String ordner;

        public OrdnerImageService(String ordner) {
            this.ordner = ordner;
        }

        @Override
        public String getURL(String name) {
            FacesContext fc = FacesContext.getCurrentInstance();
            // Without a FacesContext or a context path, the prefix is empty. Context /letto,
            // folder abgaben and name feedback/12_a.pdf give
            // /letto/dateien/abgaben/feedback/12_a.pdf.
            String ctx = fc == null ? "" : fc.getExternalContext().getRequestContextPath();
            return (ctx == null ? "" : ctx) + "/dateien/" + ordner + "/" + name;
        }
    }
}
