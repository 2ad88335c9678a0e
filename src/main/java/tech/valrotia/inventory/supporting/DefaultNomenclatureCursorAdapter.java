/*
 * Fills one nomenclature list row per cursor position with its barcodes, actual versus planned
 * amount, storage cell, attribute values and a 1-based row number. The base class turns the cursor
 * row into an IndexedNomenclatureItem and calls the item-level bindView here. Amounts are
 * formatted through the manager's Tools, and the cell line depends on whether addressed storage is
 * on in the options.
 */
package tech.valrotia.inventory.supporting;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.supporting.Attribute;

public class DefaultNomenclatureCursorAdapter extends NomenclatureCursorAdapterBase {

    private static final int DEFAULT_LAYOUT = R.layout.nomeclature_list_item;

    public DefaultNomenclatureCursorAdapter(Context context, Cursor c, InventoryManager manager) {
        super(context, DEFAULT_LAYOUT, c, manager);
    }

    public DefaultNomenclatureCursorAdapter(Context context, Cursor c, InventoryManager manager, boolean autoRequery) {
        super(context, DEFAULT_LAYOUT, c, manager, autoRequery);
    }

    public DefaultNomenclatureCursorAdapter(Context context, Cursor c, InventoryManager manager, int flags) {
        super(context, DEFAULT_LAYOUT, c, manager, flags);
    }

    public void bindView(View view, Context context, IndexedNomenclatureItem item, int position) {
        TextView barcodesTextView = view.findViewById(R.id.barcodes_text_view);
        barcodesTextView.setText(constructBarcodesLabel(item, context));

        TextView relativeAmountTextView = view.findViewById(R.id.relative_amount_text_view);
        relativeAmountTextView.setText(constructRelativeAmountLabel(item, context));

        String cellLabel = constructCellLabel(item, context);
        TextView cellLabelTextView = view.findViewById(R.id.cell_text_view);
        cellLabelTextView.setText(cellLabel);
        
        // The whole cell container is hidden when addressed storage is off, because
        // constructCellLabel then returns an empty string.
        view.findViewById(R.id.cell_info_container).setVisibility(cellLabel.isEmpty() ? View.GONE : View.VISIBLE);

        String attributesLabel = constructAttributesLabel(item, context);
        TextView attributesLabelTextView = view.findViewById(R.id.attributes_text_view);
        attributesLabelTextView.setText(attributesLabel);
        // An empty attributes label hides the view instead of leaving a blank line.
        attributesLabelTextView.setVisibility(attributesLabel.length() == 0 ? View.GONE : View.VISIBLE);

        TextView indexLabelTextView = view.findViewById(R.id.index_text_view);
        // The cursor position starts at 0, so the first row shows "1".
        indexLabelTextView.setText(String.format(Locale.getDefault(), "%d", position + 1));
    }

    private String constructBarcodesLabel(IndexedNomenclatureItem item, Context context) {
        return joinBarcodes(item.getBarcodes(), context);
    }

    private String constructAttributesLabel(IndexedNomenclatureItem item, Context context) {
        // An item with no plan shows the undefined-barcode text in place of its attributes.
        if (item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE) {
            return context.getString(R.string.undefined_barcode);
        } else {
            return joinAttributes(getTools().extractAttributes(item, true), context);
        }
    }

    private String constructRelativeAmountLabel(IndexedNomenclatureItem item, Context context) {
        // The shown actual amount includes the pending delta, so actual 5 with delta 2 displays as
        // 7.
        long actualAmount = item.getActualAmount() + item.getAmountDelta();
        String actualAmountText = getTools().constructAmount(actualAmount).toPrettyString();
        String plannedAmountText;
        // Without a plan, the planned half of the label becomes the no-plan text, and only the
        // actual amount goes through Tools.
        if (item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE) {
            plannedAmountText = context.getString(R.string.no_plan);
        } else {
            plannedAmountText = getTools().constructAmount(item.getPlannedAmount()).toPrettyString();
        }

        // The format resource receives the actual amount first and the planned amount second.
        return context.getString(R.string.relative_amount_format, actualAmountText, plannedAmountText);
    }

    private String constructCellLabel(IndexedNomenclatureItem item, Context context) {
        if (!this.getOptions().isAddressedStorageEnabled()) {
            return "";
        } else {
            String cell;
            // When addressed storage is on but the item has no cell, the label still appears with
            // the no-data text.
            if (item.isSetCell()) {
                cell = item.getCell().getDescription();
            } else {
                cell = context.getString(R.string.no_data);
            }

            return String.format("%s: %s", context.getString(R.string.cell_label), cell);
        }
    }

    private String joinBarcodes(Set<String> barcodes, Context context) {
        // An item without barcodes shows the missing-barcode text, so the label is never empty.
        if (barcodes.isEmpty()) {
            return context.getString(R.string.missing_barcode);
        }

        // At most three barcodes are shown, one per line, in the set's iteration order. Four
        // barcodes give three lines plus a dotted line, while exactly three give three lines with
        // no dots.
        StringBuilder result = new StringBuilder();
        int i = 0;
        for (String barcode : barcodes) {
            if (result.length() > 0) {
                result.append("\n");
            }
            result.append(barcode);
            // i counts the barcodes appended so far. The loop continues until the third one and
            // then breaks.
            if (++i < 3) {
                continue;
            }

            if (barcodes.size() > 3) {
                result.append("\n..................");
            }
            break;
        }
        return result.toString();
    }

    private String joinAttributes(List<Attribute> attributes, Context context) {
        StringBuilder result = new StringBuilder();

        for (Attribute attribute : attributes) {
            String value = attribute.getValue();
            // Empty attribute values are skipped. If every value is empty the result is empty and
            // bindView hides the attributes view.
            if (value.isEmpty()) {
                continue;
            }

            result.append(result.length() > 0 ? "\n" : "").append(value);
        }

        return result.toString();
    }
}
