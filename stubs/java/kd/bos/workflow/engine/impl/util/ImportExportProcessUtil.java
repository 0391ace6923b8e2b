package kd.bos.workflow.engine.impl.util;

import kd.bos.exception.KDBizException;
import kd.bos.host.HostData;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in for the workflow service: a number already used with another process type is
 * refused.
 */
public final class ImportExportProcessUtil {

    private ImportExportProcessUtil() {
    }

    public static void checkProcessTypeConsistent(String number, String type, boolean processDefinition) {
        String entity = processDefinition ? "wf_processdefinition" : "wf_model";
        if (HostData.findFirst(entity, new QFilter("key", "=", number), new QFilter("type", "!=", type)) != null) {
            throw new KDBizException(String.format("The process %s already exists with another type than %s.", number, type));
        }
    }
}
