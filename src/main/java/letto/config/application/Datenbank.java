package letto.config.application;

import javax.persistence.EntityManager;
import javax.transaction.UserTransaction;
import java.util.function.Function;

/** Zugriff auf die Datenbank: Lesen direkt über den EntityManager, Schreiben in einer Transaktion */
public class Datenbank {

    private final EntityManager em;
    private final UserTransaction utx;

    public Datenbank(EntityManager em, UserTransaction utx) {
        this.em = em;
        this.utx = utx;
    }

    public EntityManager getEm() {
        return em;
    }

    /** führt job in einer Transaktion aus, bei einem Fehler wird zurückgerollt */
    public <T> T write(Function<EntityManager, T> job) {
        try {
            utx.begin();
            T ret = job.apply(em);
            utx.commit();
            return ret;
        } catch (Exception e) {
            try {
                utx.rollback();
            } catch (Exception e1) {
            }
            if (e instanceof RuntimeException) throw (RuntimeException) e;
            throw new RuntimeException(e.getMessage(), e);
        }
    }
}
