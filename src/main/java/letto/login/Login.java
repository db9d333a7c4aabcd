/*
 * Session bean for signing in. login() looks the entered name up in the users table, keeps the
 * first match in user and redirects to main.jsf; the role checks and the id and name getters then
 * read that kept user. The static redirect and reloadPage helpers navigate relative to the current
 * request and report I/O failures as messages instead of throwing.
 */
package letto.login;

import at.letto.tools.Licence;
import daten.database.User;
import letto.components.Msg;
import lombok.Getter;
import lombok.Setter;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.servlet.http.HttpServletRequest;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Anmeldung: Stand-in ohne Passwort- oder Anmeldedienst, jeder Benutzername aus der Tabelle users wird angenommen.
 * Eine Lizenz wird hier nie ausgestellt, getLicence() bleibt null.
 */
@Named("login")
@SessionScoped
@Getter @Setter
public class Login implements Serializable {

    private static final long serialVersionUID = 1L;

    @PersistenceContext
    private transient EntityManager em;

    private String name = "";
    private User user;
    private Licence licence;

    public void login() {
        // Blank or whitespace-only names are rejected before any query is run; the query uses the
        // trimmed name, so " anna " finds the user anna.
        if (name == null || name.trim().isEmpty()) {
            Msg.err("Bitte einen Benutzernamen eingeben!", "");
            return;
        }
        List<User> users = em.createQuery("select u from User u where u.name = :name", User.class)
                .setParameter("name", name.trim()).getResultList();
        if (users.isEmpty()) {
            Msg.err("Unbekannter Benutzer: " + name, "");
            return;
        }
        // If several rows share the name, the first row of the unordered result wins.
        user = users.get(0);
        redirect("main.jsf");
    }

    /**
     * Expects user to be set, either by login() or by the generated setter.
     */
    public int getIdUser() {
        return user.getId();
    }

    public String getUserName() {
        return user.getName();
    }

    public boolean isSchueler() {
        // Boolean.TRUE.equals treats a null flag as false, and a missing user also gives false.
        return user != null && Boolean.TRUE.equals(user.getIsStudent());
    }

    public boolean isLehrer() {
        // Admins count as teachers here, even without the teacher flag.
        return user != null && (Boolean.TRUE.equals(user.getIsTeacher()) || Boolean.TRUE.equals(user.getIsAdmin()));
    }

    /** leitet auf page relativ zum Kontextpfad weiter */
    public static void redirect(String page) {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        try {
            ec.redirect(ec.getRequestContextPath() + "/" + page);
        } catch (IOException e) {
            Msg.err(e.getMessage(), "");
        }
    }

    public static void reloadPage() {
        ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
        try {
            // Redirects to the current request URI, so the browser fetches the page again with a
            // GET; getRequestURI excludes the query string, so request parameters are not carried
            // over.
            ec.redirect(((HttpServletRequest) ec.getRequest()).getRequestURI());
        } catch (IOException e) {
            Msg.err(e.getMessage(), "");
        }
    }
}
