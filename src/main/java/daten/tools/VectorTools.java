package daten.tools;

import java.util.concurrent.ThreadLocalRandom;

public class VectorTools {
    /** Zufallszahl von min (inklusive) bis max (exklusive) */
    public static int random(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max);
    }
}
