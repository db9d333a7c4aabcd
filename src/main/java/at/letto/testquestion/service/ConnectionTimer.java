package at.letto.testquestion.service;

import java.io.Serializable;
import java.util.Date;
import lombok.Getter;

@Getter
public class ConnectionTimer implements Serializable {
    //Zeitpunkt der letzten Abfrage des Clients
    private Date lastPoll = new Date();

    public void update() {
        lastPoll = new Date();
    }
}
