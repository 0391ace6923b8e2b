package kd.bos.workflow.service;

import kd.bos.workflow.engine.RepositoryService;

/**
 * Host stand-in for the workflow service. It offers no other services by class, so callers that
 * look one up fall back to the repository service.
 */
public class WorkflowService {

    public RepositoryService getRepositoryService() {
        return new RepositoryService();
    }
}
