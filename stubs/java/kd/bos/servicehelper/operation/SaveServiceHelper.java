package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;

/**
 * Host stand-in: saves rows into the entity their type names, in place of the row with their id.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            HostData.saveRow(row.getDynamicObjectType().getName(), row);
        }
    }
}
