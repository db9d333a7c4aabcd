/*
 * Reads settings from the classpath file config.properties. A system property with the same key
 * takes precedence.
 */
package letto.config.application;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Einstellungen aus config.properties, eine gleichnamige System-Property überschreibt den Wert */
public class ApplicationProperties {

    private final Properties properties = new Properties();

    public ApplicationProperties() {
        try (InputStream in = ApplicationProperties.class.getResourceAsStream("/config.properties")) {
            // If the file is missing, the settings stay empty. Reading as UTF-8 keeps umlauts
            // intact.
            if (in != null) properties.load(new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read failure stops construction with an unchecked exception.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public String propertyString(String key) {
        // Lookup order: system property first, then the file, and null when neither has the key.
        return System.getProperty(key, properties.getProperty(key));
    }
}
