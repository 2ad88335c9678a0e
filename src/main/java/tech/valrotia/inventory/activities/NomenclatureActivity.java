package tech.valrotia.inventory.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.controls.dialogs.NomenclatureSearchDialog;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions.NomenclatureFilter;
import tech.valrotia.inventory.supporting.DefaultNomenclatureCursorAdapter;

/**
 * Lists the items of the current inventory, narrowed by the stored filter and an optional barcode
 * search.
 */
public class NomenclatureActivity extends InventoryActivityBase {

    private static final int[] FILTER_ITEMS = new int[] {
        R.id.action_filter_all,
        R.id.action_filter_excess,
        R.id.action_filter_deficit,
        R.id.action_filter_unknown,
        R.id.action_filter_modified
    };

    private CursorAdapter nomenclatureListAdapter;
    private TextView nomenclatureListPlaceholder;

    // Null when the search has no such condition; both null means no search.
    private String barcodeSearchPattern;
    private String cellBarcodeSearchPattern;

    public static Intent getLaunchingIntent(Context context) {
        return new Intent(context, NomenclatureActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nomenclature);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        nomenclatureListPlaceholder = findViewById(R.id.nomenclature_list_placeholder_text_view);
        nomenclatureListAdapter = new DefaultNomenclatureCursorAdapter(this, null, getManager());

        final ListView nomenclatureListView = findViewById(R.id.nomenclature_list_view);
        nomenclatureListView.setEmptyView(nomenclatureListPlaceholder);
        nomenclatureListView.setAdapter(nomenclatureListAdapter);
        nomenclatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showItemDetails((IndexedNomenclatureItem)nomenclatureListView.getItemAtPosition(position));
            }
        });

        updateTitle();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Amounts change on other screens, so the list is read again.
        updateNomenclatureList();
    }

    @Override
    protected void onDestroy() {
        nomenclatureListAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up and Back first cancel an active search.
        if (resetSearchOptions()) {
            return true;
        }
        finish();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (resetSearchOptions()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_nomenclature, menu);

        MenuItem filterItem = menu.findItem(FILTER_ITEMS[getOptions().getNomenclatureFilter().ordinal()]);
        if (filterItem != null) {
            filterItem.setChecked(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_search) {
            showSearchDialog();
            return true;
        }

        for (int i = 0; i < FILTER_ITEMS.length; ++i) {
            if (FILTER_ITEMS[i] == item.getItemId()) {
                item.setChecked(true);
                updateFilter(NomenclatureFilter.values()[i]);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateFilter(NomenclatureFilter filter) {
        try {
            getOptions().setNomenclatureFilter(filter);
        } catch (Exception ex) {
            dbIoErrorOccurred(ex);
        }
        updateNomenclatureList();
    }

    private boolean isSearchActive() {
        return barcodeSearchPattern != null || cellBarcodeSearchPattern != null;
    }

    private void updateTitle() {
        setTitle(isSearchActive() ? R.string.activity_nomenclature_search_result_title : R.string.activity_nomenclature_title);
    }

    private void updateNomenclatureList() {
        nomenclatureListPlaceholder.setText(isSearchActive()
                ? R.string.activity_nomenclature_search_result_empty
                : R.string.activity_nomenclature_empty);

        Cursor cursor = null;
        try {
            cursor = getStorage().getNomenclatureCursor(barcodeSearchPattern, cellBarcodeSearchPattern, getOptions().getNomenclatureFilter());
        } catch (Exception ex) {
            dbIoErrorOccurred(ex);
        }
        // The previous cursor is closed by the adapter.
        nomenclatureListAdapter.changeCursor(cursor);
    }

    private void showItemDetails(IndexedNomenclatureItem item) {
        if (item == null) {
            return;
        }
        Intent intent = NomenclatureItemActivity.getLaunchingIntent(this, item);
        startActivity(intent);
    }

    private void showSearchDialog() {
        SearchDialog dialog = new SearchDialog(this, getOptions().isAddressedStorageEnabled()
                ? NomenclatureSearchDialog.Mode.ADDRESSED
                : NomenclatureSearchDialog.Mode.REGULAR);
        dialog.setNomenclatureBarcode(barcodeSearchPattern);
        dialog.setCellBarcode(cellBarcodeSearchPattern);
        dialog.show();
    }

    private boolean resetSearchOptions() {
        if (isSearchActive()) {
            updateSearchOptions(null, null);
            return true;
        }
        return false;
    }

    /**
     * An empty field is no condition.
     */
    private void updateSearchOptions(String barcode, String cellBarcode) {
        barcodeSearchPattern = (barcode == null || barcode.isEmpty()) ? null : barcode;
        cellBarcodeSearchPattern = (cellBarcode == null || cellBarcode.isEmpty()) ? null : cellBarcode;
        updateTitle();
        updateNomenclatureList();
    }

    private class SearchDialog extends NomenclatureSearchDialog {
        SearchDialog(Context context, Mode mode) {
            super(context, mode);
        }

        @Override
        public boolean onConfirm() {
            updateSearchOptions(getNomenclatureBarcode(),
                    getMode() == Mode.ADDRESSED ? getCellBarcode() : null);
            return false;
        }

        @Override
        public boolean onCancel() {
            return false;
        }

        @Override
        public boolean onReset() {
            resetSearchOptions();
            return false;
        }
    }
}
