/*
 * Produces a non-null, capitalised, user-facing message for any Throwable, falling back to a
 * localized "unknown error" string.
 */
package tech.valrotia.inventory.supporting.extensions;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.R;

public class ThrowableExtensions {
    private ThrowableExtensions() {}

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    public static String extractMessage(Throwable throwable) {
        String result = throwable.getLocalizedMessage();
        // getLocalizedMessage is tried first, then getMessage, and only if both are null the
        // R.string.unknown_error resource is used.
        if (result == null)
            result = throwable.getMessage() == null ? App.getContext().getString(R.string.unknown_error) : throwable.getMessage();
        // The empty check keeps substring(0, 1) from throwing; for example "timeout" becomes
        // "Timeout" and "" stays "".
        if (!result.isEmpty())
            result = result.substring(0, 1).toUpperCase() + result.substring(1);
        return result;
    }
}
