package kd.bos.workflow.engine.impl.persistence.entity.management;

/**
 * Host stand-in for the workflow service: a deployed process definition (wf_processdefinition row).
 */
public class ProcessDefinitionEntity {

    private final Long resourceId;

    public ProcessDefinitionEntity(Long resourceId) {
        this.resourceId = resourceId;
    }

    public Long getResourceId() {
        return resourceId;
    }
}
