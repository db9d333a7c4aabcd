/*
 * Session-scoped holder of the id of the test that questions get inserted into; Lombok generates
 * its getter and setter.
 */
package makeLettoWeb.neu;

import lombok.Getter;
import lombok.Setter;

import javax.enterprise.context.SessionScoped;
import javax.inject.Named;
import java.io.Serializable;

/** Test, in den Fragen eingefügt werden */
@Named("testtree")
@SessionScoped
@Getter @Setter
public class TestTree implements Serializable {
    private static final long serialVersionUID = 1L;
    private int insertIntoTestById;
}
