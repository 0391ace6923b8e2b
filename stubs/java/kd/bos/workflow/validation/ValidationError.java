package kd.bos.workflow.validation;

/**
 * Host stand-in for the workflow service: one process that could not be deployed.
 */
public class ValidationError {
}
