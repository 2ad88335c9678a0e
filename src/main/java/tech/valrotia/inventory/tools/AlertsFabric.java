/*
 * Builds AlertDialogs that cannot be cancelled, from Action objects that each pair a button title
 * with an optional Runnable. The getAlert overloads share one builder helper, add a button for
 * each non-null action and return the created dialog, which the caller still has to show.
 * getExceptionAlert builds on getAlert: it picks the message and cause from the exception and adds
 * a neutral Details button. Pressing Details expands the message in place instead of closing the
 * dialog.
 */
package tech.valrotia.inventory.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.supporting.ASAPError;
import tech.valrotia.inventory.supporting.extensions.ThrowableExtensions;

public class AlertsFabric {
    // CONSTRUCTOR -------------------------------------------------------------------------------------------------------------------------
    private AlertsFabric() {}

    // PRIVATE METHODS ---------------------------------------------------------------------------------------------------------------------
    private static AlertDialog.Builder getBuilder(Context context) {
        return getBuilder(context, null);
    }
    private static AlertDialog.Builder getBuilder(Context context, String title) {
        return getBuilder(context, title, null);
    }
    private static AlertDialog.Builder getBuilder(Context context, String title, String message) {
        AlertDialog.Builder result = new AlertDialog.Builder(context);
        // Not cancelable, so Back and outside taps do not close the dialog; it only goes away
        // through one of its buttons.
        result.setCancelable(false);
        if (title != null)
            result.setTitle(title);
        if (message != null)
            result.setMessage(message);
        return result;
    }
    /**
     * The handler is read when the button is clicked, not when the dialog is built, so a later
     * setHandler still takes effect. A null handler leaves the button doing only the dialog's own
     * dismissal.
     */
    private static DialogInterface.OnClickListener getOnClickListener(final Action action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (action.getHandler() != null)
                    action.getHandler().run();
            }
        };
    }

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    public static AlertDialog getAlert(Context context, String title, String message, Action positiveAction)
    {
        // Same as the five-argument form with no negative button.
        return getAlert(context, title, message, positiveAction, null);
    }
    public static AlertDialog getAlert(Context context, String title, String message, Action positiveAction, Action negativeAction)
    {
        AlertDialog.Builder builder = getBuilder(context, title, message);

        if (positiveAction != null) {
            builder.setPositiveButton(positiveAction.getTitle(), getOnClickListener(positiveAction));
        }
        if (negativeAction != null) {
            builder.setNegativeButton(negativeAction.getTitle(), getOnClickListener(negativeAction));
        }
        // create() builds the dialog without showing it.
        return builder.create();
    }
    public static AlertDialog getAlert(Context context, String title, String message, Action positiveAction, Action negativeAction, Action neutralAction)
    {
        AlertDialog.Builder builder = getBuilder(context, title, message);

        if (positiveAction != null) {
            builder.setPositiveButton(positiveAction.getTitle(), getOnClickListener(positiveAction));
        }
        if (negativeAction != null) {
            builder.setNegativeButton(negativeAction.getTitle(), getOnClickListener(negativeAction));
        }
        if (neutralAction != null) {
            builder.setNeutralButton(neutralAction.getTitle(), getOnClickListener(neutralAction));
        }
        return builder.create();
    }
    public static AlertDialog getExceptionAlert(Context context, String title, final Exception exception) {
        return getExceptionAlert(context, title, null, exception);
    }
    public static AlertDialog getExceptionAlert(Context context, String title, String message, final Exception exception) {
        Throwable cause = exception;
        // For an ASAPError the exception's own text becomes the message unless the caller passed
        // one, and its wrapped cause becomes what Details reveals. For any other exception the
        // exception itself is the cause.
        if (exception instanceof ASAPError && message == null)
            message = ThrowableExtensions.extractMessage(exception);
        if (exception instanceof ASAPError)
            cause = exception.getCause();
        // Covers non-ASAPError exceptions with no caller message, which show the generic
        // R.string.pita text.
        if (message == null)
            message = context.getString(R.string.pita);

        Action okAction = new Action(context.getString(R.string.no_choice));
        // A Details button is offered only when there is a cause, so an ASAPError with no cause
        // gets just the OK button.
        Action detailsAction = cause != null ? new Action(context.getString(R.string.details)) : null;

        // Final copies are needed because the anonymous listeners below can only capture final
        // locals.
        final String s = message;
        final Throwable e = cause;

        // Details goes in the neutral slot, and the negative slot stays empty.
        final AlertDialog alert = getAlert(context, title, message, okAction, null, detailsAction);
        // Dialog buttons only exist once the dialog is shown, so the Details behaviour is attached
        // in the show listener.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button button = alert.getButton(DialogInterface.BUTTON_NEUTRAL);
                // Null when no Details action was added because the cause was null.
                if (button == null) return;

                // Replacing the button's View listener overrides the dialog's default click
                // handling, so Details no longer dismisses the dialog; the Action's own handler is
                // bypassed as well.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For example, message "Save failed" and cause text "timeout" become "Save
                        // failed", a blank line, then "Timeout".
                        alert.setMessage(String.format("%s\n\n%s", s, ThrowableExtensions.extractMessage(e)));
                        // Disabling the button keeps the cause text from being appended more than
                        // once.
                        button.setEnabled(false);
                    }
                });
            }
        });
        return alert;
    }

    /**
     * A button description for getAlert: a title plus a Runnable run on click, or null for a
     * button that only closes the dialog.
     */
    public static class Action
    {
        // PROPERTIES ----------------------------------------------------------------------------------------------------------------------
        private String title;
        private Runnable handler;
        public String getTitle() { return title; }
        public void setTitle(String value) { title = value; }
        public Runnable getHandler() { return handler; }
        public void setHandler(Runnable value) { handler = value; }

        // CONSTRUCTORS --------------------------------------------------------------------------------------------------------------------
        public Action(String title) {
            this.title = title;
            this.handler = null;
        }
        public Action(String title, Runnable handler) {
            this.title = title;
            this.handler = handler;
        }
    }
}
