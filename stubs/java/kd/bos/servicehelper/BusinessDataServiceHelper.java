package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: loads whole rows of an entity.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(new DynamicObjectType(entity));
    }

    /**
     * Returns whole rows, ignoring selectProperties; the platform loads only those fields.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return HostData.find(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        return HostData.findFirst(entity, filters);
    }
}
