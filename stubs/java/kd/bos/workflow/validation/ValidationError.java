package kd.bos.workflow.validation;

/**
 * Host stand-in for the workflow service: why one process could not be deployed.
 */
public class ValidationError {

    private final String message;

    public ValidationError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
