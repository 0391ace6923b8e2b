package kd.bos.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: stores a bill parameter (bos_billparameter rows) or a bill type parameter
 * (bos_billtypeparameter rows), in place of the one stored before.
 */
public final class ParameterWriter {

    private ParameterWriter() {
    }

    public static void saveBillParameter(String formId, String data) {
        BillEntityType form = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        store("bos_billparameter", ParameterUtils.serializeToDataEntity(data, form.getBillParameter()),
                new QFilter("formid", "=", formId));
    }

    public static void saveBillTypeParameter(String formId, long billTypeId, String data) {
        BillEntityType form = (BillEntityType) EntityMetadataCache.getDataEntityType(formId);
        store("bos_billtypeparameter", ParameterUtils.serializeToDataEntity(data, form.getBillTypePara()),
                new QFilter("formid", "=", formId), new QFilter("billtypeid", "=", billTypeId));
    }

    private static void store(String entity, DynamicObject parameter, QFilter... keys) {
        DynamicObject row = HostData.findFirst(entity, keys);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType(entity));
            for (QFilter key : keys) {
                row.set(key.getProperty(), key.getValue());
            }
        }
        row.set("data", parameter);
        HostData.saveRow(entity, row);
    }
}
