/*
 * Converts objects to JSON text and back through one Jsonb instance created once when the class
 * loads.
 */
package at.letto.tools;

import java.lang.reflect.Type;
import javax.json.bind.Jsonb;
import javax.json.bind.JsonbBuilder;

public class JSON {

    private static final Jsonb jsonb = JsonbBuilder.create();

    public static String objToJson(Object o) {
        return jsonb.toJson(o);
    }

    public static <T> T jsonToObj(String json, Type type) {
        return jsonb.fromJson(json, type);
    }
}
