package kd.bos.param;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: reads a form's bill parameter from the bos_billparameter rows; a form with none
 * stored gets every declared field at null.
 */
public final class ParameterReader {

    private ParameterReader() {
    }

    public static DynamicObject getBillParameter(String formId) {
        String entity = ((BillEntityType) EntityMetadataCache.getDataEntityType(formId)).getBillParameter();
        DynamicObject stored = HostData.findFirst("bos_billparameter", new QFilter("formid", "=", formId));
        return ParameterUtils.fromValues(entity, stored == null ? Collections.<String, Object>emptyMap()
                : stored.getDynamicObject("data").values());
    }
}
