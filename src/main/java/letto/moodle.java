/*
 * Session bean of the main page. Each view change can push the view name, bean name, method name
 * and arguments onto a history list. navigateForce pops the current entry and replays the previous
 * one by calling that bean method again through reflection, and the navigating flag keeps the
 * replayed call from pushing a new entry. The bean also loads, with JPQL, the tests and question
 * activities that belong to the logged-in user's classes.
 */
package letto;

import at.letto.testquestion.handler.TestRunningHandler;
import daten.database.Activity;
import daten.database.Test;
import letto.login.Login;
import lombok.Getter;
import lombok.Setter;
import org.primefaces.PrimeFaces;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Hauptseite: angezeigter Teil (viewName) und Verlauf der Ansichten für den Zurück-Button */
@Named("moodle")
@SessionScoped
public class moodle implements Serializable {

    private static final long serialVersionUID = 1L;

    @Inject @Setter
    private Login login;
    @PersistenceContext @Setter
    private transient EntityManager em;

    @Getter
    private String viewName = "";
    //Verlauf: Ansicht, Bean, Methode und Parameter
    private final List<Object[]> stack = new ArrayList<>();
    private boolean navigating = false;

    @SuppressWarnings("unchecked")
    public static <T> T findBean(String name) {
        FacesContext context = FacesContext.getCurrentInstance();
        return (T) context.getApplication().evaluateExpressionGet(context, "#{" + name + "}", Object.class);
    }

    public void setViewNameNoStackBack(String viewName) {
        this.viewName = viewName;
        // Renames the top entry instead of pushing a new one, so a later back step replays the
        // same method but ends on this view.
        if (!stack.isEmpty()) stack.get(stack.size() - 1)[0] = viewName;
    }

    public void setViewName(String viewName, String beanName, String methodName, Object... params) {
        this.viewName = viewName;
        // navigateForce's replayed method calls setViewName again; skipping the push here stops
        // the history from growing with each back step.
        if (!navigating) stack.add(new Object[]{viewName, beanName, methodName, params});
    }

    public void setViewName(String viewName, String update, String beanName, String methodName, Object... params) {
        setViewName(viewName, beanName, methodName, params);
        // The update argument is a PrimeFaces client id whose component is re-rendered after the
        // view change.
        PrimeFaces.current().ajax().update(update);
    }

    /** Ergebnisse des Tests für Lehrer anzeigen */
    public void showTestResultsTest(int idTest) {
        // Non-teachers get neither the results nor a view change.
        if (!login.isLehrer()) return;
        TestRunningHandler trApi = findBean("trApi");
        trApi.showResults(idTest, false);
        setViewName("testsDto/testresults", "moodle", "showTestResultsTest", idTest);
    }

    /** zurück zur vorigen Ansicht, deren Bean-Methode erneut aufgerufen wird */
    public void navigateForce() {
        // Drops the current view so that the new top is the one to return to; with only one entry,
        // the history ends up empty and viewName becomes "".
        if (!stack.isEmpty()) stack.remove(stack.size() - 1);
        if (stack.isEmpty()) {
            viewName = "";
            return;
        }
        Object[] entry = stack.get(stack.size() - 1);
        Object[] params = entry[3] == null ? new Object[0] : (Object[]) entry[3];
        navigating = true;
        try {
            Object bean = findBean((String) entry[1]);
            for (Method m : bean.getClass().getMethods())
                if (m.getName().equals(entry[2]) && m.getParameterCount() == params.length) {
                    m.invoke(bean, params);
                    break;
                }
        } catch (Exception e) {
        } finally {
            navigating = false;
        }
        // Set after the replay so the stored view name wins over whatever the replayed method set.
        viewName = (String) entry[0];
    }

    /** Tests der Klassen des Benutzers */
    public List<Test> getTests() {
        if (login.getUser() == null) return new ArrayList<>();
        // A test counts if the user is the class's teacher, a co-teacher (fremdLehrer) or a
        // student of the class. The left joins keep classes that have no co-teachers or students,
        // and distinct removes the duplicates those joins produce.
        return em.createQuery("select distinct t from Test t join t.activity a join a.lehrerKlasse lk left join lk.fremdLehrer f "
                + "left join lk.klasse k left join k.schuelerKlasses sk "
                + "where lk.lehrer.id = :id or f.id = :id or sk.user.id = :id order by t.name", Test.class)
                .setParameter("id", login.getIdUser()).getResultList();
    }

    /** Fragen-Aktivitäten der Klassen des Lehrers */
    public List<Activity> getFragen() {
        if (!login.isLehrer()) return new ArrayList<>();
        // Only activities that carry a question, for classes the user teaches or co-teaches.
        return em.createQuery("select distinct a from Activity a join a.lehrerKlasse lk left join lk.fremdLehrer f "
                + "where a.question is not null and (lk.lehrer.id = :id or f.id = :id) order by a.name", Activity.class)
                .setParameter("id", login.getIdUser()).getResultList();
    }
}
