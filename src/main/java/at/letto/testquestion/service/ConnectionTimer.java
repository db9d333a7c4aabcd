package at.letto.testquestion.service;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;

@Getter
public class ConnectionTimer implements Serializable {
    //längste erlaubte Zeit ohne Abfrage in ms (drei Poll-Intervalle zu 30s)
    public static final long MAX_PAUSE = 90000;

    //Zeitpunkt der letzten Abfrage des Clients
    private Date lastPoll = new Date();

    public void update() {
        lastPoll = new Date();
    }

    /** @return true wenn die letzte Abfrage länger als MAX_PAUSE zurückliegt */
    public boolean isUnterbrochen() {
        return System.currentTimeMillis() - lastPoll.getTime() > MAX_PAUSE;
    }
}
