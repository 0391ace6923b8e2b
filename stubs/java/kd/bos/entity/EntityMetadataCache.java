package kd.bos.entity;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: form metadata read from the bos_formmeta rows (number, name, isbill,
 * billparameter, billtypepara, and fields for a parameter entity).
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String number) {
        DynamicObject form = HostData.findFirst("bos_formmeta", new QFilter("number", "=", number));
        if (form == null) {
            throw new KDBizException(String.format("The metadata of %s does not exist.", number));
        }
        DynamicObject declared = form.getDynamicObject("fields");
        Map<String, Object> fields = declared == null ? Collections.<String, Object>emptyMap() : declared.values();
        if (form.getBoolean("isbill")) {
            return new BillEntityType(number, form.getString("name"), fields, form.getString("billparameter"),
                    form.getString("billtypepara"));
        }
        return new MainEntityType(number, form.getString("name"), fields);
    }
}
