/*
 * Interprets a Thrift ResponseStatus for the UI, turning it into a success flag and a display
 * message. OK and WARNING count as success. A message carried by the status always wins over the
 * caller's defaults.
 */
package tech.valrotia.inventory.supporting.extensions;

import asap.api.thrift.ResponseStatus;
import asap.api.thrift.StatusCode;

import java.util.Arrays;
import java.util.List;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.R;

public class ResponseStatusExtensions {
    // PROPERTIES --------------------------------------------------------------------------------------------------------------------------
    private static final List<StatusCode> succeedStatusCodes = Arrays.asList(StatusCode.OK, StatusCode.WARNING);

    // CONSTRUCTOR -------------------------------------------------------------------------------------------------------------------------
    private ResponseStatusExtensions() {}

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    public static String extractMessage(ResponseStatus status, String defaultSucceedMessage, String defaultFailedMessage) {
        // A set message is returned whether the status succeeded or failed, so a WARNING with text
        // shows that text rather than the success default.
        if (status.isSetMessage())
            return status.getMessage();
        else
            return isSucceed(status) ? defaultSucceedMessage : defaultFailedMessage;
    }
    public static String extractMessage(ResponseStatus status) {
        // The success default is null, so a successful status without its own message yields null
        // here, while a failed one falls back to the R.string.pita text.
        return extractMessage(status, null, App.getContext().getString(R.string.pita));
    }
    public static boolean isSucceed(ResponseStatus status) {
        // Any code outside OK and WARNING counts as failure, including a status whose code is
        // unset.
        return succeedStatusCodes.contains(status.getCode());
    }
}
