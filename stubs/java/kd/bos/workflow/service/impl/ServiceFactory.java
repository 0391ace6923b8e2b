package kd.bos.workflow.service.impl;

import kd.bos.workflow.service.WorkflowService;

/**
 * Host stand-in: gives the workflow service.
 */
public final class ServiceFactory {

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type != WorkflowService.class) {
            throw new IllegalArgumentException(type.getName());
        }
        return (T) new WorkflowService();
    }
}
