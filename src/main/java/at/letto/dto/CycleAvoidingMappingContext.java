/*
 * Remembers source-to-target pairs during one mapping run, matched by reference identity rather
 * than equals. getMappedInstance returns null for a source not stored yet and casts without
 * checking targetType.
 */
package at.letto.dto;

import java.util.IdentityHashMap;
import java.util.Map;

public class CycleAvoidingMappingContext {

    private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getMappedInstance(Object source, Class<T> targetType) {
        return (T) knownInstances.get(source);
    }

    public void storeMappedInstance(Object source, Object target) {
        knownInstances.put(source, target);
    }
}
