package kd.bos.workflow.engine.impl.scheme.enumeration;

/**
 * Host stand-in for the workflow service: what an import does with a process.
 */
public enum ImportType {
    CREATE, DONOTHING;

    public static ImportType getImportType(String name) {
        return valueOf(name);
    }
}
