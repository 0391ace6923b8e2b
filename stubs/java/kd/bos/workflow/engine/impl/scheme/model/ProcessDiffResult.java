package kd.bos.workflow.engine.impl.scheme.model;

import java.util.Set;

/**
 * Host stand-in for the workflow service: the nodes an imported process adds and removes.
 */
public class ProcessDiffResult {

    private final Set<String> added;

    private final Set<String> removed;

    public ProcessDiffResult(Set<String> added, Set<String> removed) {
        this.added = added;
        this.removed = removed;
    }

    @Override
    public String toString() {
        return "added nodes " + added + ", removed nodes " + removed;
    }
}
