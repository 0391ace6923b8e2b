package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: queries the stand-in's entity rows.
 */
public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /** The matching rows, each with only the comma-separated fields asked for. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : HostData.find(entity, filters)) {
            DynamicObject selected = new DynamicObject(new DynamicObjectType(entity));
            for (String field : selectFields.split(",")) {
                selected.set(field.trim(), row.get(field.trim()));
            }
            result.add(selected);
        }
        return result;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return HostData.findFirst(entity, filters) != null;
    }
}
