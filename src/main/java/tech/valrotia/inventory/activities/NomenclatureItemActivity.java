package tech.valrotia.inventory.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.supporting.Attribute;
import tech.valrotia.inventory.supporting.Constants;

/**
 * Shows one item and, unless read-only, lets the amount counted in this inventory be
 * corrected or the route be moved to the item.
 */
public class NomenclatureItemActivity extends InventoryActivityBase {

    private boolean readOnly;
    private IndexedNomenclatureItem item;

    private TextView barcodesTextView;
    private TextView relativeAmountTextView;
    private TextView cellTextView;
    private TextView attributesTextView;
    private View actionsContainer;
    private EditText amountEditText;
    private Button updateButton;
    private Button moveToButton;

    public static Intent getLaunchingIntent(Context context, IndexedNomenclatureItem item) {
        return getLaunchingIntent(context, item, false);
    }

    public static Intent getLaunchingIntent(Context context, IndexedNomenclatureItem item, boolean readOnly) {
        Intent intent = new Intent(context, NomenclatureItemActivity.class);
        intent.putExtra("item", item);
        intent.putExtra("readOnly", readOnly);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nomenclature_item);

        setTitle(R.string.activity_nomenclature_item_title);
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        item = (IndexedNomenclatureItem)getIntent().getSerializableExtra("item");
        readOnly = getIntent().getBooleanExtra("readOnly", false);

        barcodesTextView = findViewById(R.id.barcodes_text_view);
        relativeAmountTextView = findViewById(R.id.relative_amount_text_view);
        cellTextView = findViewById(R.id.cell_text_view);
        attributesTextView = findViewById(R.id.attributes_text_view);
        actionsContainer = findViewById(R.id.actions_container);
        amountEditText = findViewById(R.id.amount_edit_text);
        updateButton = findViewById(R.id.update_button);
        moveToButton = findViewById(R.id.move_to_button);
        amountEditText.setInputType(constructInputType(item));

        amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable editable) {
                updateActionsState();
            }
        });

        refreshItem();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * A stored item is read again, so it shows its latest amounts; an item that was never stored
     * (refused, identifier -1) is shown as it was handed over.
     */
    private void refreshItem() {
        if (item.getIdentifier() != Constants.UNDEFINED_IDENTIFIER_VALUE) {
            try {
                item = getStorage().getNomenclatureItem(item.getIdentifier());
            } catch (Exception ex) {
                item = null;
                dbIoErrorOccurred(ex);
            }
        }
        updateUI();
    }

    private void updateUI() {
        actionsContainer.setVisibility(readOnly || item == null ? View.GONE : View.VISIBLE);
        if (item == null) {
            return;
        }

        barcodesTextView.setText(item.getBarcodes().isEmpty()
                ? getString(R.string.missing_barcode)
                : TextUtils.join("\n", item.getBarcodes()));

        String actualAmountText = getTools().constructAmount(item.getActualAmount() + item.getAmountDelta()).toPrettyString();
        String plannedAmountText = item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE
                ? getString(R.string.no_plan)
                : getTools().constructAmount(item.getPlannedAmount()).toPrettyString();
        relativeAmountTextView.setText(getString(R.string.relative_amount_format, actualAmountText, plannedAmountText));

        cellTextView.setVisibility(getOptions().isAddressedStorageEnabled() ? View.VISIBLE : View.GONE);
        cellTextView.setText(String.format("%s: %s", getString(R.string.cell_label),
                item.isSetCell() ? item.getCell().getDescription() : getString(R.string.no_data)));

        StringBuilder attributes = new StringBuilder();
        for (Attribute attribute : getTools().extractAttributes(item)) {
            attributes.append(attributes.length() > 0 ? "\n" : "")
                      .append(attribute.getName()).append(": ").append(attribute.getValue());
        }
        attributesTextView.setText(attributes.toString());

        moveToButton.setVisibility(getRoute() != null ? View.VISIBLE : View.GONE);
        // Setting the text runs the watcher, which updates the actions' state.
        amountEditText.setText(getTools().constructAmount(item.getAmountDelta()).toPrettyString());
    }

    /**
     * The entered amount replaces the delta counted in this inventory; empty or unparsable text
     * counts as 0.
     */
    private IndexedNomenclatureItem constructUpdatedItem() {
        double amount = 0;
        try {
            amount = Double.parseDouble(amountEditText.getText().toString());
        } catch (Exception ignored) { }

        IndexedNomenclatureItem updatedItem = new IndexedNomenclatureItem(item);
        updatedItem.setAmountDelta(getTools().constructAmount(amount).getRawData());
        return updatedItem;
    }

    private void updateActionsState() {
        if (item == null) {
            return;
        }
        updateButton.setEnabled(getManager().canUpdateNomenclature(constructUpdatedItem()));

        InventoryManager.Route route = getRoute();
        moveToButton.setEnabled(route != null && route.canMoveToItem(item));
    }

    public void onUpdateClick(View view) {
        getManager().updateNomenclature(constructUpdatedItem());
        refreshItem();
    }

    public void onMoveToClick(View view) {
        InventoryManager.Route route = getRoute();
        if (route == null) {
            return;
        }
        route.moveToItem(item);

        // Back to the inventory screen, which asks for the route's pending item.
        Intent intent = InventoryActivity.getLaunchingIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
