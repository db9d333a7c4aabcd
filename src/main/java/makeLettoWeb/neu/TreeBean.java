/*
 * Session-scoped, untyped holder of the questions selected on the editor page; Lombok generates
 * its getter and setter.
 */
package makeLettoWeb.neu;

import lombok.Getter;
import lombok.Setter;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import java.io.Serializable;

/** Auswahl der Fragen auf der Editor-Seite */
@Named("tree")
@SessionScoped
@Getter @Setter
public class TreeBean implements Serializable {
    private static final long serialVersionUID = 1L;
    private Object selectedQuestions;
}
