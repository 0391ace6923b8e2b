package kd.bos.logging;

/**
 * Host stand-in: logs go to standard error; info lines only when the system property
 * ricc.host.log is info.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> owner) {
        return new Log() {
            @Override
            public void info(String message) {
                if ("info".equals(System.getProperty("ricc.host.log"))) {
                    System.err.println("INFO  " + owner.getSimpleName() + ": " + message);
                }
            }

            @Override
            public void error(String message) {
                error(message, null);
            }

            @Override
            public void error(Throwable error) {
                error(String.valueOf(error), null);
            }

            @Override
            public void error(String message, Throwable error) {
                System.err.println("ERROR " + owner.getSimpleName() + ": " + message + (error == null ? "" : " (" + error + ")"));
            }
        };
    }
}
