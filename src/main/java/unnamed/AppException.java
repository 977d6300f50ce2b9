package unnamed;

import jimm.AppRoot;

/**
 * A send that could not be made; report shows it to the user.
 */
public final class AppException extends Exception {
    public AppException(String message) {
        super(message);
    }

    public static void report(AppException e) {
        AppRoot.showError(Strings.getByKey("Error"), e.getMessage());
    }
}
