package tech.valrotia.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import asap.api.thrift.inventory.NomenclatureItem;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import tech.valrotia.inventory.activities.InventoryActivity;
import tech.valrotia.inventory.activities.NomenclatureItemActivity;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;

public class CountingTest extends AppTest {
    private int beeps;
    private final ShadowAudioTrack.OnAudioDataWrittenListener beepListener = (track, data, format) -> beeps++;

    @Before
    public void listenToBeeps() {
        ShadowAudioTrack.addAudioDataListener(beepListener);
    }

    @After
    public void stopListening() {
        ShadowAudioTrack.removeAudioDataListener(beepListener);
    }

    private InventoryActivity screen(InventoryManager.Dataset dataset) throws Exception {
        startInventory(dataset);
        return start(InventoryActivity.class, InventoryActivity.getLaunchingIntent(App.getContext()));
    }

    private static void scan(InventoryActivity activity, String barcode) {
        EditText barcodeEditText = activity.findViewById(R.id.barcode_edit_text);
        barcodeEditText.setText(barcode);
        barcodeEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static IndexedNomenclatureItem stored(String barcode) throws Exception {
        return manager().getStorage().getNomenclature(barcode).get(0);
    }

    private static String subtitle(InventoryActivity activity) {
        return activity.getSupportActionBar().getSubtitle().toString();
    }

    @Test
    public void knownBarcodeCountsUpToThePlanAndEmptyEntryChangesNothing() throws Exception {
        InventoryActivity activity = screen(dataset(false, false, item("100", 0, 2, "Milk", "white"), item("200", 1, 1, "Bread", "brown")));
        assertEquals("1/3", activity.getTitle().toString());
        assertEquals("+0    -2", subtitle(activity));

        scan(activity, "100");
        assertEquals(1, stored("100").getAmountDelta());
        assertEquals("2/3", activity.getTitle().toString());
        assertEquals("+0    -1", subtitle(activity));
        assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.relative_amount_button)).getText().toString());

        scan(activity, "200");
        assertEquals(0, stored("200").getAmountDelta());

        scan(activity, "");
        assertEquals("2/3", activity.getTitle().toString());
    }

    @Test
    public void unknownBarcodeIsStoredOnlyWhenAllowed() throws Exception {
        InventoryActivity refusing = screen(dataset(false, false, item("100", 0, 2, "Milk", "white")));
        scan(refusing, "999");
        assertTrue(manager().getStorage().getNomenclature("999").isEmpty());
        ListView panel = refusing.findViewById(R.id.attributesListView);
        shadowOf(panel).performItemClick(panel.getAdapter().getCount() - 1);
        NomenclatureItemActivity details = start(NomenclatureItemActivity.class, shadowOf(refusing).getNextStartedActivity());
        assertEquals("999", ((TextView) details.findViewById(R.id.barcodes_text_view)).getText().toString());
        assertEquals("0 / no plan", ((TextView) details.findViewById(R.id.relative_amount_text_view)).getText().toString());
        assertFalse(details.findViewById(R.id.update_button).isEnabled());

        InventoryActivity allowing = screen(dataset(true, true, item("100", 0, 2, "Milk", "white")));
        scan(allowing, "999");
        IndexedNomenclatureItem unknown = stored("999");
        assertEquals(-1, unknown.getPlannedAmount());
        assertEquals(1, unknown.getAmountDelta());
        assertEquals("+1    -2", subtitle(allowing));
    }

    @Test
    public void weighableBarcodeCountsItsWeightUnderItsCode() throws Exception {
        NomenclatureItem cheese = item("12345", 0, 5000, "Cheese").setWeighable(true);
        InventoryManager.Dataset dataset = dataset(false, false, item("100", 0, 2000, "Milk", "white"), cheese);
        dataset.options.decimalPlaces = 3;
        dataset.options.weighableBarcodeMasks = Arrays.asList("22|CCCCCWWwwww");
        InventoryActivity activity = screen(dataset);

        scan(activity, "2212345011250");
        assertEquals(1125, stored("12345").getAmountDelta());
        scan(activity, "100");
        assertEquals(1000, stored("100").getAmountDelta());
    }

    @Test
    public void severalKindsUnderOneBarcodeAreClarified() throws Exception {
        InventoryActivity activity = screen(dataset(false, false, item("100", 0, 2, "Milk", "white"), item("100", 0, 2, "Milk", "blue")));
        scan(activity, "100");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Milk", ((TextView) dialog.findViewById(R.id.common_attributes_text_view)).getText().toString());
        ListView kinds = dialog.findViewById(R.id.nomenclature_list_view);
        assertEquals(2, kinds.getAdapter().getCount());
        assertNotNull(Ui.findText(kinds, "blue"));

        shadowOf(kinds).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        long blueDelta = 0;
        for (IndexedNomenclatureItem item : manager().getStorage().getNomenclature("100")) {
            if (item.getAttributes().get(1).getValue().equals("blue")) {
                blueDelta = item.getAmountDelta();
            } else {
                assertEquals(0, item.getAmountDelta());
            }
        }
        assertEquals(1, blueDelta);
    }

    @Test
    public void cellsGuideCountingInAddressedStorage() throws Exception {
        NomenclatureItem milk = item("100", 0, 2, "Milk", "white").setCell(cell("A"));
        NomenclatureItem bread = item("200", 0, 2, "Bread", "brown").setCell(cell("A"));
        InventoryActivity activity = screen(addressed(dataset(true, true, milk, bread), false, true, cell("A"), cell("B")));

        scan(activity, "100");
        assertEquals(activity.getString(R.string.activity_inventory_missing_cell_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, stored("100").getAmountDelta());

        scan(activity, "cell-A");
        assertEquals("Cell A", ((TextView) activity.findViewById(R.id.active_cell_description_text_view)).getText().toString());
        scan(activity, "100");
        assertEquals(1, stored("100").getAmountDelta());

        scan(activity, "cell-B");
        scan(activity, "200");
        assertEquals("guid-B", stored("200").getCell().getGuid());
        assertEquals(1, stored("200").getAmountDelta());

        scan(activity, "100");
        assertEquals(2, manager().getStorage().getNomenclature("100").size());
        assertEquals(1, manager().getStorage().getNomenclature("100", "cell-B").get(0).getAmountDelta());
        assertEquals(1, manager().getStorage().getNomenclature("100", "cell-A").get(0).getAmountDelta());
    }

    private static void skip(InventoryActivity activity, int action) {
        activity.findViewById(R.id.skip_item_view).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(action, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String requestedCell(InventoryActivity activity) {
        return ((TextView) activity.findViewById(R.id.requested_cell_description_text_view)).getText().toString();
    }

    @Test
    public void routeAsksForCellThenItemRefusesWrongOnesAndCompletes() throws Exception {
        NomenclatureItem glue = item("100", 0, 1, "Glue").setCell(cell("A"));
        NomenclatureItem tape = item("200", 0, 1, "Tape").setCell(cell("B"));
        NomenclatureItem wire = item("300", 0, 1, "Wire").setCell(cell("B"));
        InventoryActivity activity = screen(addressed(dataset(false, false, glue, tape, wire), true, false, cell("A"), cell("B")));
        assertEquals("Cell A", requestedCell(activity));

        beeps = 0;
        scan(activity, "cell-B");
        assertNull(manager().getActiveCell());
        assertEquals(1, beeps);
        assertNotEquals(0, overlayColor(activity));

        skip(activity, R.id.action_skip_cell);
        assertEquals("Cell B", requestedCell(activity));
        scan(activity, "cell-B");
        assertEquals(View.GONE, activity.findViewById(R.id.cell_request_details_container).getVisibility());
        assertTrue(manager().getRoute().getPendingItem().getBarcodes().contains("200"));

        scan(activity, "300");
        assertEquals(0, stored("300").getAmountDelta());
        skip(activity, R.id.action_skip_item);
        assertTrue(manager().getRoute().getPendingItem().getBarcodes().contains("300"));
        scan(activity, "300");
        assertEquals(1, stored("300").getAmountDelta());

        for (String barcode : new String[] {"cell-A", "100", "cell-B", "200"}) {
            scan(activity, barcode);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.route_mission_complete_overlay).getVisibility());
    }

    @Test
    public void amountDialogAppliesTheDifferenceAndRefusesTooMuch() throws Exception {
        InventoryActivity activity = screen(dataset(false, false, item("100", 0, 5, "Milk", "white")));
        scan(activity, "100");
        scan(activity, "100");

        activity.findViewById(R.id.relative_amount_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText delta = dialog.findViewById(R.id.delta_edit_text);
        assertEquals("1", delta.getText().toString());

        delta.setText("6");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        delta.setText("3");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals("4 / 5", ((TextView) dialog.findViewById(R.id.relative_amount_text_view)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, stored("100").getAmountDelta());
    }

    /** Read before the looper runs: idling plays the whole fade at once. */
    private int overlayColor(InventoryActivity activity) {
        ColorDrawable background = (ColorDrawable) activity.findViewById(R.id.activity_overlay).getBackground();
        return background == null ? 0 : background.getColor();
    }

    @Test
    public void unknownBarcodeAndExceededPlanBeepAndFlashOnlyWhenSwitchedOn() throws Exception {
        InventoryActivity activity = screen(dataset(true, true, item("100", 1, 1, "Milk", "white")));
        beeps = 0;
        scan(activity, "999");
        assertNotEquals(0, overlayColor(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlayColor(activity));
        scan(activity, "100");
        assertNotEquals(0, overlayColor(activity));
        assertEquals(2, beeps);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(activity.getString(R.string.settings_key_notification_audio_unknown_barcode), false)
                .putBoolean(activity.getString(R.string.settings_key_notification_audio_plan_exceeded), false)
                .putBoolean(activity.getString(R.string.settings_key_notification_visual_unknown_barcode), false)
                .putBoolean(activity.getString(R.string.settings_key_notification_visual_plan_exceeded), false)
                .commit();
        InventoryActivity quiet = screen(dataset(true, true, item("100", 1, 1, "Milk", "white")));
        beeps = 0;
        scan(quiet, "999");
        scan(quiet, "100");
        assertEquals(0, overlayColor(quiet));
        assertEquals(0, beeps);
    }
}
