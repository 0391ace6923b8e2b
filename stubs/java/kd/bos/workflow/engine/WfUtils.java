package kd.bos.workflow.engine;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.HostData;
import kd.bos.util.FileUtils;

/**
 * Host stand-in for the workflow service: its operation log (wf_log rows) and small checks.
 */
public final class WfUtils {

    private WfUtils() {
    }

    public static void addLog(String entity, String operation, String description) {
        DynamicObject log = new DynamicObject(new DynamicObjectType("wf_log"));
        log.set("entity", entity);
        log.set("operation", operation);
        log.set("description", description);
        log.set("time", new Date().getTime());
        HostData.saveRow("wf_log", log);
    }

    public static String checkPath(String path) {
        return FileUtils.checkFileUrl(path);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }
}
