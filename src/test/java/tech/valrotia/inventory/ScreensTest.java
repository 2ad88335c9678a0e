/*
 * Drives single screens through the AppTest fixture's start helper: the profile list, the
 * nomenclature list with its filter and barcode search, the item details screen, and the move-to
 * action of addressed storage. Screens that need an inventory first get one from startInventory
 * with a local dataset. Assertions read adapters, view state, and the manager's storage, options
 * and route. Started intents are inspected on the shadow rather than followed, and a dialog is
 * taken as the latest one shown once the main looper has been idled.
 */
package tech.valrotia.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.inventory.NomenclatureItem;


import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tech.valrotia.inventory.activities.DocumentsActivity;
import tech.valrotia.inventory.activities.InventoryActivity;
import tech.valrotia.inventory.activities.NomenclatureActivity;
import tech.valrotia.inventory.activities.NomenclatureItemActivity;
import tech.valrotia.inventory.activities.ProfilesActivity;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;

public class ScreensTest extends AppTest {

    @Test
    public void profilesAreListedAndOpenTheirDocuments() {
        // Only the second profile has a description, and that text is looked for in the list.
        InventoryProfile[] profiles = new InventoryProfile[] {
            new InventoryProfile("P1", "Shop"), new InventoryProfile("P2", "Store").setDescription("Back store")
        };
        ProfilesActivity activity = start(ProfilesActivity.class, ProfilesActivity.getLaunchingIntent(App.getContext(), profiles));
        ListView list = activity.findViewById(R.id.profiles_list_view);
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(Ui.findText(list, "Back store"));

        // Clicking position 1 queues a DocumentsActivity intent carrying that profile as the
        // serializable extra "profile".
        shadowOf(list).performItemClick(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("P2", ((InventoryProfile) next.getSerializableExtra("profile")).getCode());

        // An empty array leaves the list empty and shows the placeholder with the no-profiles
        // text.
        ProfilesActivity empty = start(ProfilesActivity.class, ProfilesActivity.getLaunchingIntent(App.getContext(), new InventoryProfile[0]));
        TextView placeholder = empty.findViewById(R.id.profiles_list_placeholder_text_view);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        assertEquals(empty.getString(R.string.activity_profiles_no_profiles), placeholder.getText().toString());
    }

    private void search(String barcode) {
        // Idling the main looper lets the dialog opened by the menu click be shown before it is
        // taken as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.nomenclature_barcode_edit_text)).setText(barcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void nomenclatureKeepsItsFilterAndSearchesByBarcode() throws Exception {
        // With Milk 0 of 5, Bread 2 of 2 and Salt 1 of 4, the Deficit filter keeps Milk and Salt,
        // which gives 2 of the 3 rows.
        startInventory(dataset(false, false, item("100", 0, 5, "Milk", "white"), item("200", 2, 2, "Bread", "brown"), item("300", 1, 4, "Salt", "grey")));
        NomenclatureActivity activity = start(NomenclatureActivity.class, NomenclatureActivity.getLaunchingIntent(App.getContext()));
        ListView list = activity.findViewById(R.id.nomenclature_list_view);
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_filter_deficit);
        assertEquals(2, list.getAdapter().getCount());

        // A second screen reads the filter from the manager's options, so the Deficit choice
        // outlives the first screen.
        NomenclatureActivity reopened = start(NomenclatureActivity.class, NomenclatureActivity.getLaunchingIntent(App.getContext()));
        list = reopened.findViewById(R.id.nomenclature_list_view);
        assertEquals(InventoryOptions.NomenclatureFilter.Deficit, manager().getOptions().getNomenclatureFilter());
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(reopened).clickMenuItem(R.id.action_search);
        // A barcode search narrows the list to the matching item and switches the title to the
        // search-result one.
        search("300");
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((IndexedNomenclatureItem) list.getItemAtPosition(0)).getBarcodes().contains("300"));
        assertEquals(reopened.getString(R.string.activity_nomenclature_search_result_title), reopened.getTitle().toString());

        shadowOf(reopened).clickMenuItem(R.id.action_search);
        // A barcode with no match gives an empty list with the empty-result placeholder text.
        search("999");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(reopened.getString(R.string.activity_nomenclature_search_result_empty),
                ((TextView) reopened.findViewById(R.id.nomenclature_list_placeholder_text_view)).getText().toString());

        // Back leaves search mode without finishing the screen and shows the Deficit list again.
        reopened.onBackPressed();
        assertFalse(reopened.isFinishing());
        assertEquals(2, list.getAdapter().getCount());
        // The filter stays in the shared options once the test ends, so it is set back to All.
        manager().getOptions().setNomenclatureFilter(InventoryOptions.NomenclatureFilter.All);
    }

    private NomenclatureItemActivity openItem(boolean readOnly) throws Exception {
        // Opens the details of the first item indexed under barcode 100, read-only or editable as
        // asked.
        IndexedNomenclatureItem item = manager().getStorage().getNomenclature("100").get(0);
        return start(NomenclatureItemActivity.class, NomenclatureItemActivity.getLaunchingIntent(App.getContext(), item, readOnly));
    }

    @Test
    public void itemDetailsShowAttributesAndCorrectTheCountedAmount() throws Exception {
        startInventory(dataset(false, false, item("100", 1, 5, "Milk", "white")));
        NomenclatureItemActivity activity = openItem(false);
        TextView attributes = activity.findViewById(R.id.attributes_text_view);
        // Attributes are listed one per line as name, colon and value.
        assertEquals("Name: Milk\nColour: white", attributes.getText().toString());

        EditText amount = activity.findViewById(R.id.amount_edit_text);
        View update = activity.findViewById(R.id.update_button);
        amount.setText("5");
        // Entering 5 leaves update disabled while 3 enables it. After update the delta is 3, and
        // the screen shows 1 + 3 = 4 against the plan of 5.
        assertFalse(update.isEnabled());

        amount.setText("3");
        assertTrue(update.isEnabled());
        update.performClick();
        assertEquals(3, manager().getStorage().getNomenclature("100").get(0).getAmountDelta());
        assertEquals("4 / 5", ((TextView) activity.findViewById(R.id.relative_amount_text_view)).getText().toString());

        NomenclatureItemActivity readOnly = openItem(true);
        // Read-only mode hides the whole actions container.
        assertEquals(View.GONE, readOnly.findViewById(R.id.actions_container).getVisibility());
    }

    @Test
    public void moveToMakesTheItemTheRoutesPendingOne() throws Exception {
        NomenclatureItem first = item("100", 0, 5, "Milk", "white").setCell(cell("A"));
        NomenclatureItem second = item("200", 0, 5, "Bread", "brown").setCell(cell("B"));
        // Both items sit in cells of an addressed inventory, and move-to is shown for Bread in
        // cell B.
        startInventory(addressed(dataset(false, false, first, second), true, false, cell("A"), cell("B")));
        IndexedNomenclatureItem target = manager().getStorage().getNomenclature("200").get(0);

        NomenclatureItemActivity activity = start(NomenclatureItemActivity.class, NomenclatureItemActivity.getLaunchingIntent(App.getContext(), target));
        View moveTo = activity.findViewById(R.id.move_to_button);
        assertEquals(View.VISIBLE, moveTo.getVisibility());
        moveTo.performClick();

        // Move-to sets Bread as the route's pending item, starts InventoryActivity and finishes
        // the details screen.
        assertEquals(target.getIdentifier(), manager().getRoute().getPendingItem().getIdentifier());
        assertEquals(InventoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
