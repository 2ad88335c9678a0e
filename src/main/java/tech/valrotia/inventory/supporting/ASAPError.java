/*
 * A checked exception that adds nothing to Exception; each constructor passes its arguments
 * unchanged to the matching superclass constructor.
 */
package tech.valrotia.inventory.supporting;

import android.os.Build;
import android.support.annotation.RequiresApi;

public class ASAPError extends Exception {
    public ASAPError(String message) {
        super(message);
    }

    public ASAPError(String message, Throwable cause) {
        super(message, cause);
    }

    public ASAPError(Throwable cause) {
        super(cause);
    }

    /**
     * This form, with the suppression and stack-trace flags, requires API level N or higher.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public ASAPError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
