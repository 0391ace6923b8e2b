package kd.bos.workflow.engine.impl.persistence.entity.design;

/**
 * Host stand-in for the workflow service: a process resource (wf_resource row).
 */
public class ResourceEntity {

    private final String data;

    public ResourceEntity(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
