/*
 * Application-wide bean that exposes config.properties values to pages. get turns exactly "true"
 * and "false" into Boolean and returns every other value unchanged; the typed getters cast the
 * result to String.
 */
package makeLettoWeb.dialoge;

import letto.config.application.ConfigApplication;

import javax.enterprise.context.ApplicationScoped;
import javax.inject.Named;

/** Einstellungen aus config.properties für Beans und Seiten */
@Named("config")
@ApplicationScoped
public class ConfigBean {

    public Object get(String key) {
        String value = ConfigApplication.leTToProperties.propertyString(key);
        if ("true".equals(value) || "false".equals(value)) return Boolean.valueOf(value);
        return value;
    }

    public String getCharset() { return (String) get("charset"); }

    public String getCsvTrennzeichen() { return (String) get("csvTrennzeichen"); }

    public String getCsvKomma() { return (String) get("csvKomma"); }
}
