/*
 * Runs whole user flows against the test server that ServerTest provides in the server field:
 * sign-in by password, default account or badge, resuming or resetting a stored inventory at
 * login, the settings connection test, loading and searching documents, and finishing or
 * dismissing inventories. Each test drives real activities and waits for background work with
 * awaitAlert, awaitStarted or Ui.waitFor. It then checks what the screens started or showed and
 * what the server and local manager hold afterwards. Many tests begin with fetch on a profile and
 * document code, after which the server reports that document's session open. server.stop forces
 * the offline branches.
 */
package tech.valrotia.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.inventory.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.valrotia.inventory.activities.DocumentsActivity;
import tech.valrotia.inventory.activities.FailedNomenclatureActivity;
import tech.valrotia.inventory.activities.InventoryActivity;
import tech.valrotia.inventory.activities.LoginActivity;
import tech.valrotia.inventory.activities.ProfilesActivity;
import tech.valrotia.inventory.activities.SettingsActivity;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;

public class ServerJobsTest extends ServerTest {

    private LoginActivity login() {
        // A plain intent without the after-crash flag opens the login screen.
        return start(LoginActivity.class, new Intent(App.getContext(), LoginActivity.class));
    }

    private static void type(LoginActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login_edit_text)).setText(login);
        ((EditText) activity.findViewById(R.id.password_edit_text)).setText(password);
    }

    private static List<String> profileCodes(Intent intent) {
        List<String> codes = new ArrayList<>();
        // The extra is cast to Object[] and each element to InventoryProfile separately, which
        // works whatever the array's runtime component type.
        for (Object profile : (Object[]) intent.getSerializableExtra("profiles")) {
            codes.add(((InventoryProfile) profile).getCode());
        }
        return codes;
    }

    @Test
    public void signInWithPasswordOpensTheUsersProfilesAndAWrongOneIsRefused() throws Exception {
        LoginActivity activity = login();
        // A wrong password brings an alert with the refusal text and starts no screen, and the
        // alert is closed before the second attempt.
        type(activity, "clerk", "wrong");
        activity.findViewById(R.id.login_button).performClick();
        AlertDialog refusal = awaitAlert();
        assertEquals("Wrong login, password or badge", message(refusal));
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(refusal, DialogInterface.BUTTON_POSITIVE);

        type(activity, "clerk", "secret");
        activity.findViewById(R.id.login_button).performClick();
        Intent profiles = awaitStarted(activity);
        assertEquals(ProfilesActivity.class.getName(), profiles.getComponent().getClassName());
        // With the right password the profile list opens holding SHOP and STORE, in that order.
        assertEquals(Arrays.asList("SHOP", "STORE"), profileCodes(profiles));
    }

    @Test
    public void defaultAccountAndScannedBadgeSignIn() throws Exception {
        LoginActivity activity = login();
        // The default-account button signs in without typed credentials and gets the same two
        // profiles.
        activity.findViewById(R.id.login_default_button).performClick();
        assertEquals(Arrays.asList("SHOP", "STORE"), profileCodes(awaitStarted(activity)));

        // A scanner broadcast carrying the badge as GBK bytes in scan_result_one_bytes signs in
        // with an account that sees only SHOP.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.action.SEND_SCAN_RESULT")
                .putExtra("scan_result_one_bytes", "B-0002".getBytes("GBK")));
        assertEquals(Arrays.asList("SHOP"), profileCodes(awaitStarted(activity)));
    }

    private static List<String> startedClasses(LoginActivity activity) {
        List<String> classes = new ArrayList<>();
        Intent intent;
        // Drains every queued started intent, since the shadow hands them back one at a time until
        // it returns null.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            classes.add(intent.getComponent().getClassName());
        }
        return classes;
    }

    @Test
    public void signInResumesTheSameUsersInventory() throws Exception {
        // An inventory is already open before login, so the same clerk signing in gets it back.
        fetch("SHOP", "INV-PLAIN");
        LoginActivity activity = login();
        type(activity, "clerk", "secret");
        activity.findViewById(R.id.login_button).performClick();
        // Waits until sign-in has stored the user in Configuration.Temporary, then idles the main
        // looper so the screens it queued are started.
        Ui.waitFor(() -> Configuration.Temporary.get(Configuration.Temporary.KEY_USER) != null);
        shadowOf(Looper.getMainLooper()).idle();

        // All three screens are started, and comparing sets ignores the order in which they were
        // queued.
        assertEquals(new HashSet<>(Arrays.asList(ProfilesActivity.class.getName(), DocumentsActivity.class.getName(), InventoryActivity.class.getName())),
                new HashSet<>(startedClasses(activity)));
    }

    @Test
    public void anotherUsersInventoryIsResetOnTheServerAndLocally() throws Exception {
        fetch("SHOP", "INV-PLAIN");
        assertTrue(server.isSessionOpen("INV-PLAIN"));

        LoginActivity activity = login();
        // Signing in as guest while the session opened by fetch is still open brings the
        // resume-failed alert instead of a profile list.
        type(activity, "guest", "guest");
        activity.findViewById(R.id.login_button).performClick();
        AlertDialog refusal = awaitAlert();
        assertEquals(activity.getString(R.string.activity_login_resume_inventory_failed_title), shadowOf(refusal).getTitle().toString());

        // The negative answer brings a second alert. Confirming it closes the session on the
        // server, ends the local inventory and goes on to the guest's profiles.
        click(refusal, DialogInterface.BUTTON_NEGATIVE);
        click(awaitAlert(refusal), DialogInterface.BUTTON_POSITIVE);

        assertFalse(server.isSessionOpen("INV-PLAIN"));
        assertFalse(manager().isActive());
        assertEquals(Arrays.asList("SHOP"), profileCodes(awaitStarted(activity)));
    }

    @Test
    public void connectionTestReportsSuccessAndFailure() throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, SettingsActivity.getLaunchingIntent(App.getContext()));
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        Preference testing = fragment.findPreference(settings.getString(R.string.settings_key_testing));

        // The preference's click listener is called directly, without going through a click on its
        // row.
        testing.getOnPreferenceClickListener().onPreferenceClick(testing);
        AlertDialog succeed = awaitAlert();
        assertEquals(settings.getString(R.string.activity_settings_test_succeed_alert_title), shadowOf(succeed).getTitle().toString());
        click(succeed, DialogInterface.BUTTON_POSITIVE);

        // With the server stopped, the same test reports failure with the server-unreachable
        // message.
        server.stop();
        testing.getOnPreferenceClickListener().onPreferenceClick(testing);
        AlertDialog failed = awaitAlert(succeed);
        assertEquals(settings.getString(R.string.activity_settings_test_failed_alert_title), shadowOf(failed).getTitle().toString());
        assertEquals(settings.getString(R.string.server_unreachable), message(failed));
    }

    @Test
    public void documentsLoadHonourFiltersSearchAndStartTheInventory() throws Exception {
        // Documents are filtered to age 30 and a limit of 2. setNeedRefreshDocuments is called
        // before the screen starts, and the list is then awaited until it has rows.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.settings_key_documents_filtering_age), "30")
                .putString(App.getContext().getString(R.string.settings_key_documents_filtering_limit), "2")
                .commit();
        signedIn(credentials("clerk", "secret"), "U1");
        DocumentsActivity.setNeedRefreshDocuments();
        DocumentsActivity activity = start(DocumentsActivity.class, DocumentsActivity.getLaunchingIntent(App.getContext(), profile("SHOP")));
        ListView list = activity.findViewById(R.id.inventory_documents_list);
        Ui.waitFor(() -> list.getAdapter().getCount() > 0);
        // The limit caps the list at 2, and one row's text spans two lines, as Main\nSmith shows.
        assertEquals(2, list.getAdapter().getCount());
        assertNotNull(Ui.findText(list, "INV-PLAIN"));
        assertNotNull(Ui.findText(list, "Main\nSmith"));
        assertNotNull(Ui.findText(list, "INV-WEIGHT"));

        shadowOf(activity).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) search.findViewById(R.id.code_edit_text)).setText("weight");
        click(search, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        activity.onBackPressed();
        assertEquals(2, list.getAdapter().getCount());

        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.settings_key_documents_filtering_limit), "10")
                .commit();
        // Raising the limit to 10 and refreshing gives 3 documents, and INV-OLD still stays out
        // with the age still 30.
        activity.findViewById(R.id.refresh_button).performClick();
        Ui.waitFor(() -> list.getAdapter().getCount() == 3);
        assertNull(Ui.findText(list, "INV-OLD"));

        // Picking the first document and confirming starts the inventory, which then holds
        // INV-PLAIN with 3 items and unknown barcodes allowed.
        shadowOf(list).performItemClick(0);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent inventory = awaitStarted(activity);
        assertEquals(InventoryActivity.class.getName(), inventory.getComponent().getClassName());
        assertEquals("INV-PLAIN", manager().getOptions().getInventorySession().getDocument().getCode());
        assertEquals(3, manager().getStorage().getNomenclature().size());
        assertTrue(manager().getOptions().getAllowUnknownBarcodes());
    }

    private static void scan(InventoryActivity activity, String barcode) {
        EditText barcodeEditText = activity.findViewById(R.id.barcode_edit_text);
        // IME_ACTION_DONE on the barcode field submits the typed code as one scan.
        barcodeEditText.setText(barcode);
        barcodeEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Picks the menu action, confirms it, and answers the alert that the task's result shows. */
    private static void confirmThenAnswer(InventoryActivity activity, int action, int button) throws Exception {
        shadowOf(activity).clickMenuItem(action);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        click(awaitAlert(confirm), button);
    }

    private InventoryActivity inventoryScreen() {
        return start(InventoryActivity.class, InventoryActivity.getLaunchingIntent(App.getContext()));
    }

    @Test
    public void finishPushesTheCountedDeltas() throws Exception {
        fetch("SHOP", "INV-PLAIN");
        InventoryActivity activity = inventoryScreen();
        // Two scans of one barcode reach the server as an actual amount of 2, and finishing closes
        // the session, ends the local inventory and finishes the screen.
        scan(activity, "4600000000011");
        scan(activity, "4600000000011");

        confirmThenAnswer(activity, R.id.action_finish_inventory, DialogInterface.BUTTON_POSITIVE);

        assertEquals(2, server.getActualAmount("INV-PLAIN", "4600000000011"));
        assertFalse(server.isSessionOpen("INV-PLAIN"));
        assertFalse(manager().isActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void finishCreditsEachKindInItsCellAndAddsCopiesFromOtherCells() throws Exception {
        fetch("STORE", "INV-KINDS");
        InventoryActivity activity = inventoryScreen();
        // This barcode matches two kinds, so a chooser dialog opens. The white row is found from
        // its second attribute rather than from an assumed adapter order.
        scan(activity, "4600000000110");
        shadowOf(Looper.getMainLooper()).idle();
        ListView kinds = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nomenclature_list_view);
        int white = ((IndexedNomenclatureItem) kinds.getAdapter().getItem(0)).getAttributes().get(1).getValue().equals("white") ? 0 : 1;
        shadowOf(kinds).performItemClick(white);
        confirmThenAnswer(activity, R.id.action_finish_inventory, DialogInterface.BUTTON_POSITIVE);
        // Only the chosen white kind is credited.
        assertEquals(1, server.getActualAmount("INV-KINDS", "4600000000110", "Socks", "white"));
        assertEquals(0, server.getActualAmount("INV-KINDS", "4600000000110", "Socks", "black"));

        fetch("STORE", "INV-CELLS");
        InventoryActivity cells = inventoryScreen();
        // Each cell barcode sets the cell for the item scanned after it, so the same item is
        // counted once in A1 and once in A2.
        for (String barcode : new String[] {"CELL-A1", "4600000000073", "CELL-A2", "4600000000073"}) {
            scan(cells, barcode);
        }
        confirmThenAnswer(cells, R.id.action_finish_inventory, DialogInterface.BUTTON_POSITIVE);
        // Fetching the document again loads the amounts the server kept, one in each cell.
        fetch("STORE", "INV-CELLS");
        assertEquals(1, manager().getStorage().getNomenclature("4600000000073", "CELL-A1").get(0).getActualAmount());
        assertEquals(1, manager().getStorage().getNomenclature("4600000000073", "CELL-A2").get(0).getActualAmount());
    }

    @Test
    public void aDismissedRouteAsksForNothingInTheNextInventory() throws Exception {
        fetch("STORE", "INV-ROUTE");
        // The route inventory is dismissed from a fresh screen without any scanning.
        confirmThenAnswer(inventoryScreen(), R.id.action_dismiss_inventory, DialogInterface.BUTTON_POSITIVE);

        Cell cell = new Cell("C-B1", "CELL-B1", "Row B, shelf 1");
        // A new addressed inventory with options (false, true) holds one item in cell B1.
        startInventory(addressed(dataset(true, true, item("4600000000103", 0, 1, "Tape").setCell(cell)), false, true, cell));
        InventoryActivity activity = inventoryScreen();
        scan(activity, "CELL-B1");
        // Scanning the cell barcode leaves it in the field, and the item details container stays
        // hidden.
        assertEquals("CELL-B1", ((EditText) activity.findViewById(R.id.barcode_edit_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.nomenclature_details_container).getVisibility());
    }

    @Test
    public void finishWithUnknownBarcodesShowsTheFailedItemsUntilClosed() throws Exception {
        fetch("SHOP", "INV-PLAIN");
        InventoryActivity activity = inventoryScreen();
        // 999 is not in the document, while 4600000000035 is.
        scan(activity, "999");
        scan(activity, "4600000000035");

        // Answering the result alert with the negative button opens the failed-items screen, and
        // the known item has already reached the server with an amount of 1.
        confirmThenAnswer(activity, R.id.action_finish_inventory, DialogInterface.BUTTON_NEGATIVE);

        Intent failed = shadowOf(activity).getNextStartedActivity();
        assertEquals(FailedNomenclatureActivity.class.getName(), failed.getComponent().getClassName());
        assertEquals(1, server.getActualAmount("INV-PLAIN", "4600000000035"));

        FailedNomenclatureActivity failedScreen = start(FailedNomenclatureActivity.class, failed);
        ListView list = failedScreen.findViewById(R.id.nomenclature_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertNotNull(Ui.findText(list, "999"));

        // Closing the failed list needs a confirmation. After it, and after closeScreens, the
        // local storage is empty.
        shadowOf(failedScreen).clickMenuItem(R.id.action_close);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(failedScreen.isFinishing());
        closeScreens();
        assertTrue(manager().getStorage().getNomenclature().isEmpty());
    }

    @Test
    public void dismissClosesTheSessionOrOffersTheLocalReset() throws Exception {
        fetch("SHOP", "INV-PLAIN");
        InventoryActivity activity = inventoryScreen();
        // Online, dismissing closes the server session and ends the local inventory.
        confirmThenAnswer(activity, R.id.action_dismiss_inventory, DialogInterface.BUTTON_POSITIVE);
        assertFalse(server.isSessionOpen("INV-PLAIN"));
        assertFalse(manager().isActive());
        assertTrue(activity.isFinishing());

        fetch("SHOP", "INV-PLAIN");
        // With the server stopped, the positive answer to the alert that follows resets only the
        // local side.
        server.stop();
        InventoryActivity offline = inventoryScreen();
        confirmThenAnswer(offline, R.id.action_dismiss_inventory, DialogInterface.BUTTON_POSITIVE);
        assertFalse(manager().isActive());
        assertTrue(manager().getStorage().getNomenclature().isEmpty());
        assertTrue(offline.isFinishing());
    }

    @Test
    public void inconsistentDocumentIsRefusedAndItsSessionDismissed() throws Exception {
        fetch("SHOP", "INV-BROKEN");
        // Fetching a broken document shows the inconsistent-data error. No inventory stays active
        // locally, and the document's server session is closed too.
        AlertDialog error = awaitAlert(null);
        assertEquals(App.getContext().getString(R.string.task_fetch_inventory_data_inconsistent_message), message(error));
        assertFalse(manager().isActive());
        assertTrue(manager().getStorage().getNomenclature().isEmpty());
        assertFalse(server.isSessionOpen("INV-BROKEN"));
    }
}
