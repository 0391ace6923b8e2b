package kd.bos.dataentity.serialization;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * Host stand-in: tells a {@link DcJsonSerializer} the type it writes and reads, and whether values
 * left at their default (null or "") are written. Every stand-in property is stored, so the
 * DB-property setting changes nothing.
 */
public class DynamicObjectSerializationBinder {

    private final DynamicObjectType type;

    private boolean serializeDefaultValue;

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        // every stand-in property maps to the store
    }

    public boolean isSerializeDefaultValue() {
        return serializeDefaultValue;
    }

    public void setSerializeDefaultValue(boolean serializeDefaultValue) {
        this.serializeDefaultValue = serializeDefaultValue;
    }
}
