package kd.bos.servicehelper.user;

/**
 * Host stand-in for sign-in: the current user is the id in the system property ricc.host.user
 * (0, a user with no grants, when it is not set).
 */
public final class UserServiceHelper {

    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return Long.parseLong(System.getProperty("ricc.host.user", "0"));
    }
}
