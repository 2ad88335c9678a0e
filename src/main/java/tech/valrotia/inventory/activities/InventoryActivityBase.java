/*
 * Shared base for inventory screens. In onCreate it caches the shared inventory manager and
 * notification manager. While the activity is in the foreground it registers itself with the
 * manager as both listener and delegate, and it drops out again on pause. Subclasses reach
 * storage, options, route and tools through the manager. They also inherit default delegate
 * answers: an ambiguous barcode resolves to the first candidate, cell and item requests are
 * ignored, and database or unknown errors are logged to the crash reporter and shown in an
 * indefinite error snackbar.
 */
package tech.valrotia.inventory.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import asap.api.thrift.inventory.Cell;

import com.crashlytics.android.Crashlytics;

import java.util.EnumSet;
import java.util.List;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.IInventoryManagerDelegate;
import tech.valrotia.inventory.engine.IInventoryManagerListener;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.engine.model.InventoryStorage;
import tech.valrotia.inventory.engine.supporting.Amount;
import tech.valrotia.inventory.engine.supporting.Tools;
import tech.valrotia.inventory.tools.NotificationManager;

public abstract class InventoryActivityBase extends AppCompatActivity implements IInventoryManagerDelegate, IInventoryManagerListener {

    /**
     * Filled in onCreate, so every accessor below depends on onCreate having run first.
     */
    private InventoryManager manager;
    private NotificationManager notificationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolving manager singleton instance
        manager = InventoryManager.getShared();
        notificationManager = NotificationManager.getShared();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Subscribing on resume and unsubscribing on pause keeps only a foreground activity
        // attached; whichever activity subscribes last becomes the delegate.
        onSubscribe(getManager());
    }

    @Override
    protected void onPause() {
        super.onPause();

        onUnsubscribe(getManager());
    }


    // Inner routines
    protected void onSubscribe(InventoryManager manager) {
        manager.addListener(this);
        manager.setDelegate(this);
    }

    protected void onUnsubscribe(InventoryManager manager) {
        manager.removeListener(this);

        // The delegate is cleared only while it still points at this activity, so a delegate
        // installed by another subscriber is left in place.
        if (manager.getDelegate() == this) {
            manager.setDelegate(null);
        }
    }


    // Activity state accessors
    protected InventoryManager getManager() {
        return manager;
    }

    protected InventoryStorage getStorage() {
        return manager.getStorage();
    }

    protected InventoryOptions getOptions() {
        return manager.getOptions();
    }

    protected InventoryManager.Route getRoute() {
        return manager.getRoute();
    }

    protected Tools getTools() {
        return manager.getTools();
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * Returns an input-type bit mask for an amount field. For example, a non-weighable item with
     * fractions not always allowed gives TYPE_CLASS_NUMBER alone; otherwise the decimal flag is
     * OR'ed in, allowing a decimal point.
     */
    protected int constructInputType(IndexedNomenclatureItem item) {
        int type = InputType.TYPE_CLASS_NUMBER;
        // Fractions can be typed only for weighable items or when the options always allow
        // them. Otherwise the keyboard offers integers.
        if (item.isWeighable() || getOptions().getAlwaysAllowFractionalAmount()) {
            type |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }

        return type;
    }


    // IInventoryManagerDelegate
    @Override
    public void clarifyItem(String barcode, List<IndexedNomenclatureItem> items, ItemClarificationHandler clarificationHandler) {
        // Assuming first item is item we are looking for
        clarificationHandler.onClarified(items.get(0));
    }

    /**
     * The default delegate ignores cell and item requests and missing-cell notices; screens that
     * must react override these.
     */
    @Override
    public void requestCell(Cell cell) {
        // Fail safe process
    }

    @Override
    public void requestItem(IndexedNomenclatureItem item) {
        // Fail safe process
    }

    @Override
    public void onMissingCell() {
        // Fail safe process
    }

    /**
     * Both error callbacks first log the exception to the crash reporter and then show a localized
     * message through showErrorMessage.
     */
    @Override
    public void dbIoErrorOccurred(Exception error) {
        Crashlytics.logException(error);

        showErrorMessage(getString(R.string.db_io_error));
    }

    @Override
    public void unknownErrorOccurred(Exception error) {
        Crashlytics.logException(error);

        showErrorMessage(getString(R.string.pita));
    }

    /**
     * The indefinite snackbar on the window's root view stays until its Close action is tapped,
     * because a snackbar dismisses itself on an action click even though this listener body is
     * empty.
     */
    protected void showErrorMessage(String message) {
        // Initializing snackbar
        final Snackbar snackbar = Snackbar.make(getWindow().getDecorView().getRootView(), message, Snackbar.LENGTH_INDEFINITE)
            .setAction(getString(R.string.close), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Simply hiding bar
            }
        });

        // Modifying snackbar look and display
        snackbar.getView().setBackgroundColor(Color.parseColor("#BB0000"));
        snackbar.setActionTextColor(Color.WHITE);

        // Displaying
        snackbar.show();
    }


    // IInventoryManagerListener
    @Override
    public void onActiveCellChanged(Cell oldCell, Cell newCell, EnumSet<InventoryManager.CellChangeFlags> flags) {
        // Not our business
    }

    /**
     * Listener callbacks are empty defaults, so subclasses override only the events they handle.
     */
    @Override
    public void onItemChanged(IndexedNomenclatureItem item, Amount delta, EnumSet<InventoryManager.ItemChangeFlags> flags) {
        // Not our business
    }

    @Override
    public void onMissionCompleted() {
        // Not our business
    }

}
