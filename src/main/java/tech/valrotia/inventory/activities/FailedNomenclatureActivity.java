/*
 * Lists every nomenclature item from local storage through a cursor adapter and opens an item's
 * details when it is tapped. Back presses are ignored, so the activity closes only through the
 * close menu action after a yes/no confirmation. On destroy the cursor is released and the manager
 * reset, and any reset error is swallowed so super.onDestroy still runs.
 */
package tech.valrotia.inventory.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.supporting.DefaultNomenclatureCursorAdapter;
import tech.valrotia.inventory.tools.AlertsFabric;

public class FailedNomenclatureActivity extends InventoryActivityBase {
    private CursorAdapter nomenclatureListAdapter;

    public static Intent getLaunchingIntent(final Context context) {
        return new Intent(context, FailedNomenclatureActivity.class);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_nomenclature);

        // The cursor is null when storage failed, and the adapter then shows an empty list.
        nomenclatureListAdapter =
                new DefaultNomenclatureCursorAdapter(this, getNomenclatureCursor(), getManager());
        final ListView nomenclatureListView = findViewById(R.id.nomenclature_list_view);
        nomenclatureListView.setAdapter(nomenclatureListAdapter);
        nomenclatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The cast relies on DefaultNomenclatureCursorAdapter mapping each row to an
                // IndexedNomenclatureItem.
                showItemDetails((IndexedNomenclatureItem) nomenclatureListView.getItemAtPosition(position));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the current cursor and detaches it before the manager is
        // reset.
        nomenclatureListAdapter.changeCursor(null);
        try {
            getManager().reset();
        } catch (Exception ignored) { }
        super.onDestroy();
    }

    // Back navigation is disabled; the activity is closed through the menu.
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Only "yes" finishes the activity; "no" has a null action and just dismisses the alert.
     */
    private void close() {
        AlertsFabric.getAlert(this,
                              getString(R.string.activity_failed_nomenclature_close_alert_title),
                              getString(R.string.activity_failed_nomenclature_close_alert_message),
                              new AlertsFabric.Action(getString(R.string.yes),
                                                                  new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        }),
                              new AlertsFabric.Action(getString(R.string.no),
                                                                  null)).show();
    }

    @Nullable
    private Cursor getNomenclatureCursor() {
        try {
            return getStorage().getNomenclatureCursor(InventoryOptions.NomenclatureFilter.All);
        } catch (final Exception ex) {
            dbIoErrorOccurred(ex);
            return null;
        }
    }

    private void showItemDetails(final IndexedNomenclatureItem item) {
        final Intent intent = NomenclatureItemActivity.getLaunchingIntent(this, item, true);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_failed_nomenclature, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                close();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
