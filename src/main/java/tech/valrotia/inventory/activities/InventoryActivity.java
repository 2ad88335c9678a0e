/*
 * Runs a barcode-driven stock count screen: scans come either from the ScannerReceiver broadcast
 * or from the barcode field, both go through handleBarcode into the manager's processBarcode, and
 * the manager answers through the delegate callbacks (requestCell, requestItem, onItemChanged,
 * onActiveCellChanged and others), which redraw the cell, item and totals views. Four fields form
 * the shared state: activeBarcode, activeItem, activeIncrement and appliedIncrement. The scan
 * handlers, the amount dialog and the callbacks read and reset them in turn. When getRoute()
 * returns a route, the route decides which cell or item comes next, is paused and resumed with the
 * activity, can be skipped, and ends with a completion overlay. The options menu pushes or
 * dismisses the inventory on the server, and a successful task with no storage error closes the
 * screen.
 */
package tech.valrotia.inventory.activities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import asap.api.thrift.inventory.Cell;
import asap.api.thrift.inventory.DismissInventoryResponse;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.PushInventoryDataResponse;
import asap.api.thrift.types.DateTime;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.api.DismissInventoryTask;
import tech.valrotia.inventory.api.PushInventoryDataTask;
import tech.valrotia.inventory.controls.NomenclatureClarificationView;
import tech.valrotia.inventory.engine.IInventoryManagerDelegate;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.engine.supporting.Amount;
import tech.valrotia.inventory.engine.supporting.Attribute;
import tech.valrotia.inventory.supporting.Constants;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;
import tech.valrotia.inventory.supporting.extensions.ThrowableExtensions;
import tech.valrotia.inventory.tools.AlertsFabric;
import tech.valrotia.inventory.tools.ScannerReceiver;

public class InventoryActivity extends InventoryActivityBase {
    /**
     * Outcome of a scan for the overlay flash: ACCEPTED uses colorAccepted and REJECTED uses
     * colorRejected in flash(VisualEvent).
     */
    private enum VisualEvent {
        ACCEPTED,
        REJECTED,
    }

    //-----------------------------------------------------------------------------
    public static Intent getLaunchingIntent(Context context) {
        // Explicit intent with no extras.
        return new Intent(context, InventoryActivity.class);
    }

    //-----------------------------------------------------------------------------
    private View overlayView;
    private View inventoryContentView;
    private View routeMissionCompleteOverlay;
    private View skipItemView;
    private View activeCellInfoContainer;
    private TextView activeCellLabelTextView;
    private TextView activeCellDescriptionTextView;
    private EditText barcodeEditText;
    private View cellRequestDetailsContainer;
    private TextView requestedCellDescriptionTextView;
    private View nomenclatureDetailsContainer;
    private Button relativeAmountButton;
    private ArrayAdapter<String> attributesListAdapter;

    /**
     * Hardware scans share the typed-input path through handleBarcode. The receiver is registered
     * in onResume and unregistered in onPause, while a clarification dialog is open, and once the
     * route mission completes.
     */
    private ScannerReceiver scannerReceiver = new ScannerReceiver() {
        @Override
        public void onScanned(String barcode) {
            handleBarcode(barcode);
        }
    };

    // taken from the last barcode scan.
    private String activeBarcode;

    /**
     * Item shown in the details area; null hides that area. Outside route mode onItemChanged and
     * refreshActiveItem set it, and in route mode requestItem does.
     */
    private IndexedNomenclatureItem activeItem;

    // copy of currently active item delta, used to handle amount modifications.
    private Amount activeIncrement;

    // copy of last applied increment.
    private Amount appliedIncrement;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory);
        overlayView = findViewById(R.id.activity_overlay);
        inventoryContentView = findViewById(R.id.inventory_content_view);
        routeMissionCompleteOverlay = findViewById(R.id.route_mission_complete_overlay);
        skipItemView = findViewById(R.id.skip_item_view);
        activeCellInfoContainer = findViewById(R.id.cell_info_container);
        activeCellLabelTextView = findViewById(R.id.active_cell_label_text_view);
        activeCellDescriptionTextView = findViewById(R.id.active_cell_description_text_view);
        barcodeEditText = findViewById(R.id.barcode_edit_text);
        // Both listeners are attached before updateUI runs, so the first updateBarcodeUI already
        // reaches the text watcher.
        barcodeEditText.setOnEditorActionListener(constructBarcodeEditorActionListener());
        barcodeEditText.addTextChangedListener(constructBarcodeTextWatcher());
        cellRequestDetailsContainer = findViewById(R.id.cell_request_details_container);
        requestedCellDescriptionTextView = findViewById(R.id.requested_cell_description_text_view);
        nomenclatureDetailsContainer = findViewById(R.id.nomenclature_details_container);
        relativeAmountButton = findViewById(R.id.relative_amount_button);

        // Rows come from updateNomenclatureUI; the click listener only opens item details.
        final ListView attributesListView = findViewById(R.id.attributesListView);
        attributesListAdapter = constructAttributesListAdapter();
        attributesListView.setAdapter(attributesListAdapter);
        attributesListView.setOnItemClickListener(constructAttributesListClickListener());
        // Runs after every view field is bound, because each update method touches several of
        // them.
        updateUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume to balance the unregister in onPause.
        scannerReceiver.registerReceiver(this);

        if (getRoute() != null) {
            // reset active item here to prevent UI changes handling.
            resetActiveItem();

            // Shows the content again in case the overlay was left on; onMissionCompleted is what
            // turns it back on.
            updateRouteMissionCompletionState(false);
            getRoute().resume();
        } else {
            // Outside route mode, re-reads the active item from storage, so a changed amount delta
            // stored for it shows up after returning to this screen.
            refreshActiveItem();
        }

        updateUI();
    }

    @Override
    protected void onPause() {
        super.onPause();
        scannerReceiver.unregisterReceiver(this);
        // The route's pause mirrors the resume call in onResume.
        if (getRoute() != null) {
            getRoute().pause();
        }
    }

    /**
     * Because back does nothing, the screen closes only through finish() in terminateActivity or
     * by another activity being started on top.
     */
    @Override
    public void onBackPressed() {
        // disable the default behavior.
        // nothing to do here.
    }

    //-----------------------------------------------------------------------------
    private TextView.OnEditorActionListener constructBarcodeEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Handles the IME Done action or an Enter key event; event is null when the action
                // comes from the soft keyboard alone, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Typed text goes through the same handleBarcode path as a hardware scan, and
                    // the keyboard is hidden afterwards.
                    handleBarcode(v.getText().toString());
                    final InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        };
    }

    private TextWatcher constructBarcodeTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for programmatic text too. updateBarcodeUI writes activeBarcode, which
                // equals the field, so a scan's own text does not reset the item. setText(null)
                // leaves the field empty, and an empty string does not equal null, so outside
                // route mode that update does reset the active item.
                final String currentBarcode = barcodeEditText.getText().toString();
                if (Objects.equals(currentBarcode, activeBarcode)) {
                    return;
                }
                // In route mode the route owns the active item, so editing the field never clears
                // it.
                if (getRoute() == null) {
                    resetActiveItem();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
    }

    //-----------------------------------------------------------------------------
    private ArrayAdapter<String> constructAttributesListAdapter() {
        // The last row is always the details entry appended by updateNomenclatureUI. Only that row
        // is enabled (clickable) and it is drawn grey, while attribute rows are black. For
        // example, with three attribute rows the count is 4, and only position 3 responds.
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.attribute_list_item, R.id.attibute_text_view) {
            @Override
            public boolean isEnabled(int position) {
                return position == getCount() - 1;
            }

            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final TextView textView = view.findViewById(R.id.attibute_text_view);
                textView.setTextColor(position == getCount() - 1 ? Color.parseColor("#606060") : Color.BLACK);
                return view;
            }
        };
        // Every clear/addAll in updateNomenclatureUI then refreshes the list at once.
        adapter.setNotifyOnChange(true);
        return adapter;
    }

    private ListView.OnItemClickListener constructAttributesListClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Only the enabled last row can be clicked, so any click here means the details
                // entry.
                showItemDetails();
            }
        };
    }

    //=============================================================================
    // Options menu.
    //=============================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_inventory, menu);

        // The title shows the session's document code followed by its date, with day, month and
        // year passed in that order to the date_format resource. With no session the title is left
        // as inflated.
        final MenuItem documentCodeItem = menu.findItem(R.id.document_code_item);
        if (documentCodeItem != null) {
            final InventorySession session = getOptions().getInventorySession();
            if (session != null) {
                final DateTime dateTime = session.getDocument().getDate();
                final String date = getString(R.string.date_format, dateTime.getDay(), dateTime.getMonth(), dateTime.getYear());
                documentCodeItem.setTitle(session.getDocument().getCode() + " " + date);
            }
        }

        // True so the menu is displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_finish_inventory:
                // Each handled action returns true; unknown ids fall through to the base class.
                onFinishInventoryClick();
                return true;

            case R.id.action_dismiss_inventory:
                onDismissInventoryClick();
                return true;

            case R.id.action_settings:
                onShowSettingsClick();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onFinishInventoryClick() {
        // Confirmation first: only the yes action runs finishInventory, and the no action carries
        // no runnable.
        final AlertDialog alert = AlertsFabric.getAlert(this,
                getString(R.string.activity_inventory_finish_inventory_alert_title),
                getString(R.string.activity_inventory_finish_inventory_alert_message),
                new AlertsFabric.Action(getString(R.string.yes), new Runnable() {
                    @Override
                    public void run() {
                        finishInventory();
                    }
                }),
                new AlertsFabric.Action(getString(R.string.no), null));

        alert.show();
    }

    private void onDismissInventoryClick() {
        // Same confirmation pattern as finishing; yes runs dismissInventory.
        final AlertDialog alert = AlertsFabric.getAlert(this,
                getString(R.string.activity_inventory_dismiss_inventory_alert_title),
                getString(R.string.activity_inventory_dismiss_inventory_alert_message),
                new AlertsFabric.Action(getString(R.string.yes), new Runnable() {
                    @Override
                    public void run() {
                        dismissInventory();
                    }
                }),
                new AlertsFabric.Action(getString(R.string.no), null));

        alert.show();
    }

    private void onShowSettingsClick() {
        final Intent intent = SettingsActivity.getLaunchingIntent(this);
        startActivity(intent);
    }

    //-----------------------------------------------------------------------------
    private void handleBarcode(String barcode) {
        // An empty field submitted with Done is ignored here. A null barcode is not accepted,
        // since isEmpty is called on it directly.
        if (barcode.isEmpty()) {
            return;
        }

        //Set active barcode
        setActiveBarcode(barcode);

        //Reset active item
        if (getRoute() == null) {
            // Outside route mode the previous item is dropped before processing. In route mode the
            // shown item stays, and only increment tracking restarts from zero with nothing
            // applied, so the next onItemChanged treats its increment as the first for this scan.
            resetActiveItem();
        } else {
            activeIncrement = getTools().constructAmount(0);
            appliedIncrement = null;
        }

        // Any processing failure is logged to Crashlytics and shown in an exception alert. The
        // barcode and the reset state set above remain.
        try {
            getManager().processBarcode(barcode);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            AlertsFabric.getExceptionAlert(this,
                    getString(R.string.pita),
                    getString(R.string.activity_inventory_barcode_processing_failed),
                    ex).show();
        }
    }

    private void refreshActiveItem() {
        // Nothing to refresh when no item is active.
        if (activeItem == null) {
            return;
        }

        IndexedNomenclatureItem item = null;
        try {
            // Looks the item up again by identifier. If the read throws, the error goes to
            // dbIoErrorOccurred and item stays null, which then clears the active item below.
            item = getStorage().getNomenclatureItem(activeItem.getIdentifier());
        } catch (Exception ex) {
            this.dbIoErrorOccurred(ex);
        }
        // Unchanged delta keeps the current object and increments. For example, a held delta of 5
        // and a stored delta of 7 replace the item and restart tracking at 0 with nothing applied.
        if (item != null && item.getAmountDelta() == activeItem.getAmountDelta()) {
            return;
        }

        activeItem = item;

        activeIncrement = getTools().constructAmount(0);
        appliedIncrement = null;

        updateNomenclatureUI();
    }

    private void resetActiveItem() {
        // Early return skips a redraw. It also leaves the increments untouched when no item is
        // active.
        if (activeItem == null) {
            return;
        }

        activeItem = null;
        activeIncrement = null;
        appliedIncrement = null;

        updateNomenclatureUI();
    }

    private void setActiveBarcode(String barcode) {
        // Always rewrites the field, which fires the barcode text watcher.
        activeBarcode = barcode;
        updateBarcodeUI();
    }

    private void showItemDetails() {
        // Only the details row is clickable, and it is shown only while an item is active; this
        // guards the call anyway.
        if (activeItem == null) {
            return;
        }
        final Intent intent = NomenclatureItemActivity.getLaunchingIntent(this, activeItem);
        startActivity(intent);
    }
    //-----------------------------------------------------------------------------
    // Events handling
    //-----------------------------------------------------------------------------
    public void onNomenclatureClick(View v) {
        // The view argument is not used.
        final Intent intent = NomenclatureActivity.getLaunchingIntent(this);
        startActivity(intent);
    }

    public void onSkipClick(View v) {
        final InventoryManager.Route route = getRoute();
        // Skipping makes sense only in route mode.
        if (route == null) {
            return;
        }

        // Popup is anchored to the tapped view and lists cell and item skip actions from the skip
        // menu resource.
        final PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(constructSkipMenuItemClickListener());
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_activity_inventory_route_skip, popup.getMenu());
        if (route.getPendingCell() != null) {
            // route is waiting for cell, thus skip item action is prohibited.
            final MenuItem skipItem = popup.getMenu().findItem(R.id.action_skip_item);
            if (skipItem != null) {
                skipItem.setEnabled(false);
            }
        }
        popup.show();
    }

    private PopupMenu.OnMenuItemClickListener constructSkipMenuItemClickListener() {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Ids other than the two skip actions return false to leave the click unhandled.
                switch (item.getItemId()) {
                    case R.id.action_skip_cell:
                        skipCell();
                        return true;

                    case R.id.action_skip_item:
                        skipItem();
                        return true;

                    default:
                        break;
                }
                return false;
            }
        };
    }

    private void skipCell() {
        // Route is fetched again rather than kept from onSkipClick; a null route makes the action
        // a no-op.
        final InventoryManager.Route route = getRoute();
        if (route == null) {
            return;
        }

        route.skipCell();
    }

    private void skipItem() {
        // Same guard as skipCell.
        final InventoryManager.Route route = getRoute();
        if (route == null) {
            return;
        }

        route.skipItem();
    }

    public void onAmountClick(View v) {
        // A new builder per click, so each dialog has its own views. build returns null when no
        // item or increment is active, and then nothing is shown.
        final AmountDeltaModificationAlertBuilder builder = new AmountDeltaModificationAlertBuilder();
        final AlertDialog alert = builder.build();
        if (alert != null) {
            alert.show();
        }
    }

    //-----------------------------------------------------------------------------
    private void updateUI() {
        // Full redraw: title totals, barcode field, cell views and item details, in that order.
        updateTitle();
        updateBarcodeUI();
        updateAddressedStorageUI();
        updateNomenclatureUI();
    }

    private void updateTitle() {
        final Amount actualAmount = getManager().getTotalActualAmount();
        final Amount plannedAmount = getManager().getTotalPlannedAmount();
        // Title reads actual over planned totals across the inventory.
        setTitle(String.format("%s/%s", actualAmount.toPrettyString(), plannedAmount.toPrettyString()));
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            // Subtitle shows excess and deficit totals as magnitudes with fixed + and - prefixes.
            // A deficit delta of -2 becomes 2 before formatting, so the sign is not doubled.
            final long excess = getManager().getTotalActualAmountDelta(InventoryOptions.NomenclatureFilter.Excess).getRawData();
            final Amount excessAmount = getTools().constructAmount(Math.abs(excess));
            final long deficit = getManager().getTotalActualAmountDelta(InventoryOptions.NomenclatureFilter.Deficit).getRawData();
            final Amount deficitAmount = getTools().constructAmount(Math.abs(deficit));
            bar.setSubtitle(String.format("+%s    -%s", excessAmount.toPrettyString(), deficitAmount.toPrettyString()));
        }
    }

    private void updateBarcodeUI() {
        barcodeEditText.setText(activeBarcode);
    }

    private void updateAddressedStorageUI() {
        // With addressed storage off, all three cell-related views are hidden and nothing else is
        // set.
        if (!getOptions().isAddressedStorageEnabled()) {
            skipItemView.setVisibility(View.GONE);
            activeCellInfoContainer.setVisibility(View.GONE);
            cellRequestDetailsContainer.setVisibility(View.GONE);
            return;
        }


        // The skip button shows only in route mode, and cell info always shows. Request details
        // show only while the route waits for a pending cell.
        final InventoryManager.Route route = getRoute();
        final Cell pendingCell = route != null ? route.getPendingCell() : null;
        skipItemView.setVisibility(route != null ? View.VISIBLE : View.GONE);
        activeCellInfoContainer.setVisibility(View.VISIBLE);
        cellRequestDetailsContainer.setVisibility(pendingCell != null ? View.VISIBLE : View.GONE);

        // While a cell is pending, the active-cell line reads as no active cell and the requested
        // cell's description is shown instead.
        if (pendingCell != null) {
            activeCellLabelTextView.setText(R.string.activity_inventory_no_active_cell_label);
            activeCellDescriptionTextView.setText("");
            requestedCellDescriptionTextView.setText(pendingCell.getDescription());
        } else {
            // Otherwise the manager's active cell is labelled with a trailing colon and the
            // request text is cleared.
            final Cell activeCell = getManager().getActiveCell();
            activeCellLabelTextView.setText(activeCell != null
                    ? String.format("%s: ", getString(R.string.activity_inventory_active_cell_label))
                    : getString(R.string.activity_inventory_no_active_cell_label)
            );
            activeCellDescriptionTextView.setText(activeCell != null ? activeCell.getDescription() : "");
            requestedCellDescriptionTextView.setText("");
        }
    }

    private void updateNomenclatureUI() {
        // Reads the field once into a local for the rest of the method.
        final IndexedNomenclatureItem item = activeItem;

        nomenclatureDetailsContainer.setVisibility(item == null ? View.GONE : View.VISIBLE);
        if (item == null) {
            relativeAmountButton.setText("");
            attributesListAdapter.clear();
            return;
        }

        // Shown actual amount includes the item's amount delta: actual 10 plus delta 3 shows 13
        // against the plan.
        final long actualAmount = item.getActualAmount() + item.getAmountDelta();
        final String actualAmountText = getTools().constructAmount(actualAmount).toPrettyString();
        // An undefined plan shows the no_plan text instead of a number.
        final String plannedAmountText =  item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE ? getString(R.string.no_plan) :
                getTools().constructAmount(item.getPlannedAmount()).toPrettyString();
        relativeAmountButton.setText(getString(R.string.relative_amount_format, actualAmountText, plannedAmountText));

        List<String> values = new ArrayList<>();
        // Only non-empty attribute values become rows.
        for(final Attribute attribute : getTools().extractAttributes(item, true)) {
            if (!attribute.getValue().isEmpty()) {
                values.add(attribute.getValue());
            }
        }

        // An item with an undefined plan shows a single undefined-barcode row in place of its
        // attributes.
        final List<String> attributes = new ArrayList<>(
                item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE
                        ? Collections.singletonList(getResources().getString(R.string.undefined_barcode))
                        : values
        );
        // Details row goes last, matching the adapter's rule that only the last position is
        // enabled.
        attributes.add(getString(R.string.activity_inventory_details));

        attributesListAdapter.clear();
        attributesListAdapter.addAll(attributes);
    }

    private void updateRouteMissionCompletionState(boolean isComplete) {
        // Content and completion overlay are shown alternately, never both.
        inventoryContentView.setVisibility(isComplete ? View.GONE : View.VISIBLE);
        routeMissionCompleteOverlay.setVisibility(isComplete ? View.VISIBLE : View.GONE);
    }

    private String formatRelativeAmount(IndexedNomenclatureItem item) {
        // Same actual-plus-delta sum that updateNomenclatureUI shows.
        return formatRelativeAmount(item.getActualAmount() + item.getAmountDelta(), item.getPlannedAmount());
    }

    private String formatRelativeAmount(long rawActualAmount, long rawPlannedAmount) {
        final String actualAmountText = getTools().constructAmount(rawActualAmount).toPrettyString();
        // Same no_plan rule as updateNomenclatureUI, for arbitrary raw amounts used by the dialog
        // preview.
        final String plannedAmountText = rawPlannedAmount == Constants.UNDEFINED_PLAN_VALUE ?
                getString(R.string.no_plan) :
                getTools().constructAmount(rawPlannedAmount).toPrettyString();
        return getString(R.string.relative_amount_format, actualAmountText, plannedAmountText);
    }

    //-----------------------------------------------------------------------------
    private class AmountDeltaModificationAlertBuilder {

        /**
         * Builds the amount-edit dialog for the active item. The field holds the total increment
         * wanted for this scan (activeIncrement), while the manager receives only its difference
         * from appliedIncrement, the part already applied.
         */
        private AlertDialog alert;

        /**
         * Preview of actual/planned, refreshed while typing.
         */
        private TextView relativeAmountTextView;
        private EditText deltaEditText;

        /**
         * Filled in onShow; stays null until the dialog is shown.
         */
        private Button positiveButton;
        private Button negativeButton;

        //-----------------------------------------------------------------------------
        AlertDialog build() {
            // Both must be set: activeIncrement is what the field starts with.
            if (activeItem == null || activeIncrement == null) {
                return null;
            }

            final View content = getLayoutInflater().inflate(R.layout.dialog_scanned_amount_delta_modification, null, false);

            relativeAmountTextView = content.findViewById(R.id.relative_amount_text_view);
            // Preview starts from the item's current actual-plus-delta.
            relativeAmountTextView.setText(formatRelativeAmount(activeItem));

            deltaEditText = content.findViewById(R.id.delta_edit_text);
            // Input type comes from constructInputType for this item.
            deltaEditText.setInputType(constructInputType(activeItem));
            // Text is set and selected before the watcher is attached, so the initial value
            // triggers no validation. The OK state is set in onShow instead.
            deltaEditText.setText(activeIncrement.toPrettyString());
            deltaEditText.selectAll();
            deltaEditText.addTextChangedListener(constructDeltaTextWatcher());

            final AlertDialog.Builder builder = new AlertDialog.Builder(InventoryActivity.this);
            builder.setView(content);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Example: 2 applied and 5 entered sends an increment of 3. onItemChanged then
                    // copies activeIncrement, now 5, into appliedIncrement if accepted. If
                    // rejected, activeIncrement falls back to 2.
                    final Amount delta = parseDelta();
                    activeIncrement = delta;
                    Amount increment = delta;
                    if (appliedIncrement != null) {
                        increment = getTools().constructAmount(delta.getRawData() - appliedIncrement.getRawData());
                    }
                    getManager().updateNomenclature(activeItem, increment);
                }
            });

            alert = builder.create();
            // Dialog buttons exist only once shown, so they are fetched here. The first enable
            // state asks the manager about activeIncrement.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    negativeButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (positiveButton != null) {
                        positiveButton.setEnabled(getManager().canUpdateNomenclature(activeItem, activeIncrement));
                    }
                }
            });

            return alert;
        }

        Amount parseDelta() {
            // Empty or unparseable text becomes 0, so clearing the field reads as a zero
            // increment.
            double rawDelta = 0;
            try {
                rawDelta = Double.parseDouble(deltaEditText.getText().toString());
            } catch (Exception ignored) { }

            return getTools().constructAmount(rawDelta);
        }

        private TextWatcher constructDeltaTextWatcher() {
            return new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs on every edit with the same difference rule as the OK handler. Example:
                    // actual 10, delta 4, applied 2 and typed 5 give an increment of 3 and a
                    // preview of 17.
                    final Amount delta = parseDelta();
                    Amount increment = delta;
                    if (appliedIncrement != null) {
                        increment = getTools().constructAmount(delta.getRawData() - appliedIncrement.getRawData());
                    }
                    final boolean canUpdate = getManager().canUpdateNomenclature(activeItem, increment);
                    // A rejected value leaves the last accepted preview in place and only disables
                    // OK.
                    if (canUpdate) {
                        final long actualAmount = activeItem.getActualAmount() + activeItem.getAmountDelta() + increment.getRawData();
                        relativeAmountTextView.setText(formatRelativeAmount(actualAmount, activeItem.getPlannedAmount()));
                    }

                    // Null while the dialog is not yet shown.
                    if (positiveButton != null) {
                        positiveButton.setEnabled(canUpdate);
                    }
                }
            };
        }
    }

    //=============================================================================
    // IInventoryManagerDelegate
    //=============================================================================
    @Override
    public void clarifyItem(final String barcode, final List<IndexedNomenclatureItem> nomenclature, final IInventoryManagerDelegate.ItemClarificationHandler handler) {
        // Dialog lets the user pick one of the given nomenclature items for the barcode. The pick
        // goes to the handler and the dialog closes; cancel just closes it.
        final NomenclatureClarificationView contentView = new NomenclatureClarificationView(InventoryActivity.this, getManager());

        final AlertDialog.Builder builder = new AlertDialog.Builder(InventoryActivity.this);
        builder.setView(contentView);
        builder.setNegativeButton(R.string.cancel, null);

        // Created before the clarification handler is set so that the handler can dismiss it.
        final AlertDialog alert = builder.create();

        contentView.setBarcode(barcode);
        contentView.setNomenclature(nomenclature);
        contentView.setClarificationHandler(new NomenclatureClarificationView.IHandler() {
            @Override
            public void onClarified(IndexedNomenclatureItem item) {
                handler.onClarified(item);
                alert.dismiss();
            }
        });

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Scanning is off while the choice is open, so no new processBarcode starts
                // mid-clarification.
                scannerReceiver.unregisterReceiver(InventoryActivity.this);
            }
        });
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether from a pick or from cancel.
                scannerReceiver.registerReceiver(InventoryActivity.this);
            }
        });

        alert.show();
    }

    @Override
    public void requestCell(Cell cell) {
        // Route asks for a cell: the barcode is cleared first, then the cell views show the
        // pending cell and the item is dropped.
        setActiveBarcode(null);
        updateAddressedStorageUI();
        resetActiveItem();
    }

    @Override
    public void requestItem(IndexedNomenclatureItem item) {
        // Base handling first, then this screen's state.
        super.requestItem(item);
        setActiveBarcode(null);

        updateAddressedStorageUI();

        // Tracking restarts only for a different item by identifier. Re-requesting the same item
        // keeps the increments already entered and applied.
        if (activeItem == null || activeItem.getIdentifier() != item.getIdentifier()) {
            activeIncrement = getTools().constructAmount(0);
            appliedIncrement = null;
        }

        activeItem = item;
        updateNomenclatureUI();
    }

    @Override
    public void onMissingCell() {
        // Base handling plus a short toast.
        super.onMissingCell();
        Toast.makeText(this, getString(R.string.activity_inventory_missing_cell_message), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMissionCompleted() {
        super.onMissionCompleted();
        // Overlay replaces the content; onResume hides it again and resumes the route.
        updateRouteMissionCompletionState(true);

        // be sure that there is no scanning handlers.
        scannerReceiver.unregisterReceiver(this);
    }

    @Override
    public void onActiveCellChanged(Cell oldCell, Cell newCell, EnumSet<InventoryManager.CellChangeFlags> flags) {
        // Sound and flash run in every mode; notifyCellChanged itself filters.
        super.onActiveCellChanged(oldCell, newCell, flags);

        notifyCellChanged(flags);

        // In route mode requestCell and requestItem drive the views, and a rejected cell change
        // leaves them as they were.
        if (getRoute() == null && !flags.contains(InventoryManager.CellChangeFlags.REJECTED)) {
            updateAddressedStorageUI();
            resetActiveItem();
        }
    }

    @Override
    public void onItemChanged(IndexedNomenclatureItem item, Amount increment, EnumSet<InventoryManager.ItemChangeFlags> flags) {
        super.onItemChanged(item, increment, flags);

        // Notification runs before any state check, so rejected or unrelated changes still sound
        // and flash.
        notifyItemChanged(flags);

        // Totals change only when the change was accepted.
        if (!flags.contains(InventoryManager.ItemChangeFlags.REJECTED)) {
            updateTitle();
        }

        final InventoryManager.Route route = getRoute();

        if (activeItem == null && route != null) {
            // no active item to update in route mode.
            return;
        }

        // A change to another item leaves the shown one alone.
        if (activeItem != null) {
            if (activeItem.getIdentifier() != item.getIdentifier()) {
                // can't handle active item if it does not match passed one.
                return;
            }
        }

        // First change since tracking restarted: its increment becomes the entered one and, if
        // accepted, the applied one too.
        if (appliedIncrement == null) {
            activeIncrement = increment;
            if (!flags.contains(InventoryManager.ItemChangeFlags.REJECTED)) {
                appliedIncrement = increment;
            }
        } else if (flags.contains(InventoryManager.ItemChangeFlags.REJECTED)) {
            activeIncrement = appliedIncrement;
        } else {
            // Accepted edit: the dialog's value is now fully applied.
            appliedIncrement = activeIncrement;
        }

        // Outside route mode this is how a scanned item becomes active. In route mode requestItem
        // sets it instead.
        if (route == null) {
            activeItem = item;
            updateNomenclatureUI();
        }
    }

    //-----------------------------------------------------------------------------
    // Notifications
    //-----------------------------------------------------------------------------
    private void notifyItemChanged(EnumSet<InventoryManager.ItemChangeFlags> flags) {
        // Audio and visual feedback are chosen independently from the same flags.
        postAudioItemChangedNotification(flags);
        postVisualItemChangedNotification(flags);
    }

    private void postAudioItemChangedNotification(EnumSet<InventoryManager.ItemChangeFlags> flags) {
        // Checks run in priority order: unknown barcode, then plan exceeded, then route rejection.
        // The first notification call returning true ends them.
        if (flags.contains(InventoryManager.ItemChangeFlags.UNKNOWN_BARCODE)) {
            if (getNotificationManager().unknownBarcode()) {
                return;
            }
        }

        if (flags.contains(InventoryManager.ItemChangeFlags.PLAN_EXCEEDED)) {
            if (getNotificationManager().planExceeded()) {
                return;
            }
        }

        // Rejected-item sound applies only in route mode.
        if (flags.contains(InventoryManager.ItemChangeFlags.REJECTED) && getRoute() != null) {
            if (getNotificationManager().getRoute().incorrectItem()) {
                return;
            }
        }
    }

    private void postVisualItemChangedNotification(EnumSet<InventoryManager.ItemChangeFlags> flags) {
        // Same priority order as audio, gated by Configuration switches. Unknown barcode and plan
        // exceeded flash red in any mode.
        if (flags.contains(InventoryManager.ItemChangeFlags.UNKNOWN_BARCODE)) {
            if (Configuration.Notifications.Visual.isUnknownBarcodeEnabled()) {
                flash(VisualEvent.REJECTED);
                return;
            }
        }

        if (flags.contains(InventoryManager.ItemChangeFlags.PLAN_EXCEEDED)) {
            if (Configuration.Notifications.Visual.isPlanExceededEnabled()) {
                flash(VisualEvent.REJECTED);
                return;
            }
        }

        // Past this point flashes are for route mode only.
        if (getRoute() == null) {
            return;
        }

        // In route mode a rejected change flashes red and any other change flashes green, if
        // enabled.
        if (flags.contains(InventoryManager.ItemChangeFlags.REJECTED)) {
            if (Configuration.Notifications.Visual.Route.isIncorrectItemEnabled()) {
                flash(VisualEvent.REJECTED);
                return;
            }
        } else {
            if (Configuration.Notifications.Visual.Route.isCorrectItemEnabled()) {
                flash(VisualEvent.ACCEPTED);
                return;
            }
        }
    }

    private void notifyCellChanged(EnumSet<InventoryManager.CellChangeFlags> flags) {
        // Changes flagged RESETED give no feedback.
        if (flags.contains(InventoryManager.CellChangeFlags.RESETED)) {
            return;
        }

        postAudioCellChangedNotification(flags);
        postVisualCellChangedNotification(flags);
    }

    private void postAudioCellChangedNotification(EnumSet<InventoryManager.CellChangeFlags> flags) {
        // Cell sounds play only in route mode, and only for rejections, using the incorrect-item
        // sound.
        if (getRoute() == null) {
            return;
        }

        if (flags.contains(InventoryManager.CellChangeFlags.REJECTED)) {
            if (getNotificationManager().getRoute().incorrectItem()) {
                return;
            }
        }
    }

    private void postVisualCellChangedNotification(EnumSet<InventoryManager.CellChangeFlags> flags) {
        // Same route-only rule, with the same switches as item changes.
        if (getRoute() == null) {
            return;
        }

        if (flags.contains(InventoryManager.CellChangeFlags.REJECTED)) {
            if (Configuration.Notifications.Visual.Route.isIncorrectItemEnabled()) {
                flash(VisualEvent.REJECTED);
                return;
            }
        } else {
            if (Configuration.Notifications.Visual.Route.isCorrectItemEnabled()) {
                flash(VisualEvent.ACCEPTED);
                return;
            }
        }
    }

    //-----------------------------------------------------------------------------
    // Helpers
    //-----------------------------------------------------------------------------
    private void flash(VisualEvent status) {
        // Maps the outcome to a colour resource; no other values exist.
        switch (status) {
            case ACCEPTED:
                flash(ResourcesCompat.getColor(getResources(), R.color.colorAccepted, null));
                break;

            case REJECTED:
                flash(ResourcesCompat.getColor(getResources(), R.color.colorRejected, null));
                break;

            default:
                break;
        }
    }

    private void flash(int color) {
        // Fades the overlay background from the colour to 0, which is transparent in ARGB, over
        // 1500 ms. Overlapping flashes each keep writing the background until they end.
        final ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), color, 0);
        colorAnimation.setDuration(1500);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                overlayView.setBackgroundColor((Integer) animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    //-----------------------------------------------------------------------------
    private void finishInventory() {
        new PushInventoryDataTask(this, getManager()) {
            @Override
            protected void onSucceed(Remote.Task.Result result) {
                // A storage error from the task goes to dbIoErrorOccurred instead of closing the
                // screen.
                if (hasIoError()) {
                    dbIoErrorOccurred(getIoError());
                } else {
                    terminateActivity(false);
                }
            }

            @Override
            protected AlertDialog constructCompletionAlert(Remote.Task.Result result, Runnable completion) {
                // When the response lists failed items, a Details button is added. It opens the
                // failed-items screen, or on a storage error offers only a reset.
                final AlertDialog alertDialog = super.constructCompletionAlert(result, completion);

                final PushInventoryDataResponse response = (PushInventoryDataResponse)result.getData();
                if (response.isSetFailedItems() && !response.getFailedItems().isEmpty()) {
                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.details), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (hasIoError()) {
                                handleFailedItemsIOError(getIoError());
                            } else {
                                terminateActivity(true);
                            }
                        }
                    });
                }

                return alertDialog;
            }
        }.execute();
    }

    private void dismissInventory() {
        new DismissInventoryTask(this, getManager()) {
            @Override
            protected void onSucceed(Remote.Task.Result result) {
                // Same success rule as finishInventory.
                if (hasIoError()) {
                    dbIoErrorOccurred(getIoError());
                } else {
                    terminateActivity(false);
                }
            }

            @Override
            protected void onError(Exception error) {
                // A transport failure offers a local reset with the exception's message.
                constructFailureAlert(ThrowableExtensions.extractMessage(error)).show();
            }

            @Override
            protected AlertDialog constructCompletionAlert(Remote.Task.Result result, Runnable completion) {
                final DismissInventoryResponse response = (DismissInventoryResponse)result.getData();
                // Only a successful status gets the normal completion alert; any other status
                // offers a local reset with its message.
                if (ResponseStatusExtensions.isSucceed(response.getStatus())) {
                    return super.constructCompletionAlert(result, completion);
                }

                return constructFailureAlert(ResponseStatusExtensions.extractMessage(response.getStatus()));
            }

            private AlertDialog constructFailureAlert(String reason) {
                // A null reason falls back to the generic pita text.
                if (reason == null) {
                    reason = getContext().getString(R.string.pita);
                }

                final String messageFormat = getContext().getString(R.string.activity_inventory_dismiss_inventory_failed_message_format);

                return AlertsFabric.getAlert(getContext(),
                        getString(STRING_FAILED_TITLE),
                        String.format(messageFormat, reason),
                        new AlertsFabric.Action(getContext().getString(R.string.yes), new Runnable() {
                            @Override
                            public void run() {
                                resetInventory();
                            }
                        }),
                        new AlertsFabric.Action(getContext().getString(R.string.no), null));
            }
        }.execute();
    }

    private void resetInventory() {
        // Local reset then close. If the reset throws, the screen stays open and the error goes to
        // dbIoErrorOccurred.
        try {
            getManager().reset();
            terminateActivity(false);
        } catch (Exception ex) {
            dbIoErrorOccurred(ex);
        }
    }

    private void handleFailedItemsIOError(Exception error) {
        // Single-action alert: its only choice resets the inventory.
        final AlertDialog alert = AlertsFabric.getAlert(this,
                getString(R.string.activity_inventory_failed_items_io_error_alert_title),
                getString(R.string.activity_inventory_failed_items_io_error_alert_message),
                new AlertsFabric.Action(getString(R.string.no_choice), new Runnable() {
                    @Override
                    public void run() {
                        resetInventory();
                    }
                }));
        alert.show();
    }

    private void terminateActivity(boolean showFailedItems) {
        // Without failed items the screen just closes; otherwise the failed-items screen is
        // started before this one finishes.
        if (!showFailedItems) {
            finish();
            return;
        }

        // Redirect to FailedNomenclatureActivity.
        final Intent intent = FailedNomenclatureActivity.getLaunchingIntent(this);
        startActivity(intent);
        finish();
    }
}
