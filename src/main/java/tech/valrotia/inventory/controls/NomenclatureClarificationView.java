/*
 * Lets the user pick one item from a list of nomenclature candidates, with the barcode from
 * setBarcode shown as the title. Attributes that are equal across all items are shown once above
 * the list, and each row shows only the attributes that differ. setNomenclature recomputes the
 * common and distinct attribute indices and rebuilds the list. Tapping a row passes that item to
 * the registered IHandler.
 */
package tech.valrotia.inventory.controls;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import asap.api.thrift.inventory.Attribute;

import java.util.ArrayList;
import java.util.List;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;

public class NomenclatureClarificationView extends FrameLayout {
    private InventoryManager manager;
    private IHandler handler;
    private String barcode;
    private List<IndexedNomenclatureItem> nomenclature;
    private TextView titleTextView;
    private TextView commonAttributesTextView;
    private ListView nomenclatureListView;
    /**
     * Both stay null when the list is empty or when the items differ in weighability or attribute
     * count. Otherwise, between them they hold every attribute index exactly once.
     */
    private List<Integer> commonAttributesIndices = null;
    private List<Integer> distinctAttributesIndices = null;
    public NomenclatureClarificationView(Context context, InventoryManager manager) {
        super(context);
        this.manager = manager;
        prepareLayout();
    }

    private void prepareLayout() {
        inflate(getContext(), R.layout.nomenclature_clarification_view, this);
        titleTextView = findViewById(R.id.title_text_view);
        commonAttributesTextView = findViewById(R.id.common_attributes_text_view);
        nomenclatureListView = findViewById(R.id.nomenclature_list_view);
    }
    public IHandler getClarificationHandler() {
        return handler;
    }

    public void setClarificationHandler(IHandler handler) {
        this.handler = handler;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
        updateTitle();
    }

    public List<IndexedNomenclatureItem> getNomenclature() {
        return nomenclature;
    }

    public void setNomenclature(List<IndexedNomenclatureItem> nomenclature) {
        this.nomenclature = nomenclature;
        updateNomenclatureLayout();
    }

    private void updateTitle() {
        titleTextView.setText(barcode);
    }

    private void updateNomenclatureLayout() {
        processNomenclature();
        // Items that cannot be compared attribute by attribute get the placeholder text and an
        // empty list, so there is no row to tap.
        if (commonAttributesIndices == null || distinctAttributesIndices == null) {
            commonAttributesTextView.setText(R.string.pita);
            nomenclatureListView.setAdapter(new NomenclatureAdapter(getContext(), new ArrayList<IndexedNomenclatureItem>()));
            return;
        }
        // Common values are the same in every item, so the first item is enough to render them.
        // Empty values are left out here.
        commonAttributesTextView.setText(joinAttributes(nomenclature.get(0), commonAttributesIndices, false));
        nomenclatureListView.setAdapter(new NomenclatureAdapter(getContext(), nomenclature));
        nomenclatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The field is read at click time, so the tap picks from the list currently set. A
                // null handler makes taps do nothing.
                if (handler != null) handler.onClarified(nomenclature.get(position));
            }
        });
    }

    /**
     * Example: three items, none weighable, each with three attributes. If attribute 0 is equal in
     * all three and attributes 1 and 2 differ somewhere, common becomes [0] and distinct becomes
     * [1, 2].
     */
    private void processNomenclature() {
        commonAttributesIndices = null;
        distinctAttributesIndices = null;
        if (nomenclature.isEmpty()) return;
        IndexedNomenclatureItem template = nomenclature.get(0);
        for (IndexedNomenclatureItem item : nomenclature) {
            // A single mismatch in weighability or attribute count against the first item leaves
            // both index lists null.
            if (item.isWeighable() != template.isWeighable() || item.getAttributesSize() != template.getAttributesSize()) return;
        }
        commonAttributesIndices = new ArrayList<Integer>();
        distinctAttributesIndices = new ArrayList<Integer>();
        for (int i = 0; i < template.getAttributesSize(); ++i) {
            boolean similar = true;
            Attribute templateAttribute = template.getAttributes().get(i);
            for (IndexedNomenclatureItem item : nomenclature) {
                if (!item.getAttributes().get(i).equals(templateAttribute)) {
                    similar = false;
                    break;
                }
            }
            (similar ? commonAttributesIndices : distinctAttributesIndices).add(i);
        }
    }

    private String joinAttributes(IndexedNomenclatureItem item, List<Integer> indices, boolean showEmpty) {
        StringBuilder builder = new StringBuilder();
        // c counts the entries written so far, so a newline goes only between entries. For the
        // values "A", "", "B", the result is "A\nB" when showEmpty is false, and "A\n" plus the
        // no-data text plus "\nB" when it is true.
        for (int i = 0, c = 0; i < indices.size(); ++i) {
            String value = item.getAttributes().get(indices.get(i)).getValue();
            if (value.isEmpty()) {
                if (showEmpty) {
                    builder.append(c++ > 0 ? "\n" : "");
                    builder.append(getContext().getString(R.string.no_data));
                }
            } else {
                builder.append(c++ > 0 ? "\n" : "");
                builder.append(value);
            }
        }
        return builder.toString();
    }

    private class NomenclatureAdapter extends ArrayAdapter<IndexedNomenclatureItem> {
        public NomenclatureAdapter(Context context, List<IndexedNomenclatureItem> nomenclature) {
            // Resource id 0 goes unused because getView inflates its own row layout.
            super(context, 0, nomenclature);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            final IndexedNomenclatureItem item = getItem(position);
            // Recycled row views are reused. Only the inflation is skipped, and the text is always
            // set again.
            if (convertView == null) convertView = LayoutInflater.from(getContext()).inflate(R.layout.nomenclature_clarification_list_item, parent, false);
            TextView attributesTextView = convertView.findViewById(R.id.attributes_text_view);
            attributesTextView.setText(joinAttributes(item, distinctAttributesIndices, true));
            return convertView;
        }
    }

    public interface IHandler {
        void onClarified(IndexedNomenclatureItem nomenclatureItem);
    }
}
