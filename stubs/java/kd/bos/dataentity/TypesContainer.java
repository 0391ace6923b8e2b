package kd.bos.dataentity;

/**
 * Host stand-in: finds a class by name.
 */
public final class TypesContainer {

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(className, e);
        }
    }
}
