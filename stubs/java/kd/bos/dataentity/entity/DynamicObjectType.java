package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Map;

/**
 * Host stand-in: the type of a {@link DynamicObject}, its entity name and, for parameter
 * entities, the declared field types (boolean, integer, decimal, string).
 */
public class DynamicObjectType {

    private final String name;

    private final Map<String, Object> fields;

    public DynamicObjectType(String name) {
        this(name, Collections.<String, Object>emptyMap());
    }

    public DynamicObjectType(String name, Map<String, Object> fields) {
        this.name = name;
        this.fields = fields;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
