package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterUtils;

/**
 * Host stand-in: reads the bill type parameter stored for a form and bill type, or null.
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    public static Object getBillTypeParameter(String formId, String parameterEntity, long billTypeId) {
        DynamicObject stored = HostData.findFirst("bos_billtypeparameter", new QFilter("formid", "=", formId),
                new QFilter("billtypeid", "=", billTypeId));
        return stored == null ? null : ParameterUtils.fromValues(parameterEntity, stored.getDynamicObject("data").values());
    }
}
