package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * Host stand-in: the metadata of a form, as a bos_formmeta row describes it.
 */
public class MainEntityType extends DynamicObjectType {

    private final LocaleString displayName;

    public MainEntityType(String name, String displayName, Map<String, Object> fields) {
        super(name, fields);
        this.displayName = new LocaleString(displayName);
    }

    public LocaleString getDisplayName() {
        return displayName;
    }
}
