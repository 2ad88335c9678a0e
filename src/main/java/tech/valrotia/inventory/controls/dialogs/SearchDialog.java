/*
 * Builds an AlertDialog from a subclass layout with confirm, cancel and reset buttons. Each button
 * is routed to an abstract hook whose boolean result decides whether the dialog stays open. The
 * dialog is built in the constructor, so a subclass's buildLayout runs before that subclass's own
 * constructor body. Show and dismiss events are forwarded to the Listener from Dialog.
 */
package tech.valrotia.inventory.controls.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import tech.valrotia.inventory.R;

public abstract class SearchDialog extends Dialog {
    private AlertDialog dialog;
    private Button confirmButton;
    private Button cancelButton;
    private Button resetButton;

    public SearchDialog(Context context) {
        buildDialog(context);
    }

    @Override
    public void show() {
        dialog.show();
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    private void buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(buildLayout(context));
        // The buttons get null listeners here, and onShow replaces their click handlers so that a
        // click no longer closes the dialog by itself.
        builder.setPositiveButton(R.string.dialog_search_confirm, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setNeutralButton(R.string.dialog_search_reset, null);
        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The buttons are fetched here because getButton returns them only once the dialog
                // is shown. This block runs again on every show.
                confirmButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                cancelButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                resetButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                confirmButton.setOnClickListener(constructConfirmClickListener());
                cancelButton.setOnClickListener(constructCancelClickListener());
                resetButton.setOnClickListener(constructResetClickListener());
                if (getListener() != null) getListener().onShow();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Fires on every dismissal, whether it comes from a hook returning false, a call
                // to dismiss(), or the user closing the dialog.
                if (getListener() != null) getListener().onDismiss();
            }
        });
    }

    private View.OnClickListener constructConfirmClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A hook that returns true keeps the dialog open. Returning false dismisses it,
                // which also fires the dismiss listener.
                if (!onConfirm()) dismiss();
            }
        };
    }

    private View.OnClickListener constructCancelClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!onCancel()) dismiss();
            }
        };
    }

    private View.OnClickListener constructResetClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!onReset()) dismiss();
            }
        };
    }

    public abstract boolean onConfirm();
    public abstract boolean onCancel();
    public abstract boolean onReset();
    protected abstract View buildLayout(Context context);
}
