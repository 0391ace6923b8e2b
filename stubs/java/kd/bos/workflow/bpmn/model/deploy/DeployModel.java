package kd.bos.workflow.bpmn.model.deploy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DcBinder;
import kd.bos.host.DcDocument;

/**
 * Host stand-in for the workflow service: a workflow design as deployed, its wf_model row and
 * the wf_resource rows of its design.
 */
public class DeployModel extends DcDocument {

    public static DcBinder getDCBinder() {
        return new DcBinder("DeployModel", DeployModel::new);
    }

    public List<DynamicObject> getModels() {
        return list("models");
    }

    public List<DynamicObject> getResources() {
        return list("resources");
    }
}
