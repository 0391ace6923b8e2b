package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * Host stand-in: tells a {@link DcJsonSerializer} the type it writes and reads. Every stand-in
 * property is stored and every value is written, so the DB-property and default-value settings
 * change nothing.
 */
public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        // every stand-in property maps to the store
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        // values left at their default are written too
    }
}
