package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.host.DcDocument;

/**
 * Host stand-in for the workflow service: an exported process definition with its schemes, their
 * resources and the mobile bill summary settings of its bill.
 */
public class ExportScheme extends DcDocument {

    public static DcBinder getDCBinder() {
        return new DcBinder("ExportScheme", ExportScheme::new);
    }

    public List<DynamicObject> getProcessDefinitions() {
        return list("processDefinitions");
    }

    public List<DynamicObject> getSchemes() {
        return list("schemes");
    }

    public List<DynamicObject> getResources() {
        return list("resources");
    }

    public List<DynamicObject> getMobileBillSummaryCfg() {
        return list("mobileBillSummaryCfg");
    }
}
