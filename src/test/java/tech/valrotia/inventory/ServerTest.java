/*
 * Each test gets a fresh inventory server, started on free loopback ports from the default data
 * file, and the app's connection settings point at it; the server stops after the test. The
 * helpers build credentials the way InventoryServer.findUser checks them and record the signed-in
 * state. fetch runs the app's FetchInventoryDataTask until it completes, which needs startServer
 * to have run first. The wait helpers drive the main looper through Ui.waitFor until an alert or a
 * started activity shows up.
 */
package tech.valrotia.inventory;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import asap.api.thrift.AuthorizationMethod;
import asap.api.thrift.Credentials;
import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.accounting.User;
import asap.api.thrift.inventory.InventoryDocument;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.types.DateTime;

import inventoryserver.InventoryServer;

import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import tech.valrotia.inventory.activities.LoginActivity;
import tech.valrotia.inventory.api.FetchInventoryDataTask;
import tech.valrotia.inventory.supporting.Remote;

/**
 * Base of the tests of jobs that talk to the servers: the stand-in in stubs/inventory-server runs
 * in-process on free loopback ports, and the app's settings point at it.
 */
public abstract class ServerTest extends AppTest {
    protected InventoryServer server;

    @Before
    public void startServer() throws Exception {
        // The data file path is relative, so it resolves against the working directory the tests
        // run in.
        server = new InventoryServer(InventoryServer.DEFAULT_DATA_FILE);
        // Port 0 for both lets the system pick free ports. start returns only once both services
        // are serving, so the port getters below give the real ports.
        server.start(0, 0);
        // commit writes synchronously, unlike apply, so the settings are in place before the test
        // body runs.
        PreferenceManager.getDefaultSharedPreferences(App.getContext()).edit()
                .putString(App.getContext().getString(R.string.settings_key_connection_host), "127.0.0.1")
                .putString(App.getContext().getString(R.string.settings_key_connection_accounting_port), Integer.toString(server.getAccountingPort()))
                .putString(App.getContext().getString(R.string.settings_key_connection_inventory_port), Integer.toString(server.getInventoryPort()))
                .commit();
        // The device's id, which Robolectric leaves unset.
        Settings.Secure.putString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9b3c7d2468");
        manager().reset();
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, whether it passed or failed, so no test's server keeps
        // serving into the next.
        server.stop();
    }

    protected static Credentials credentials(String login, String password) {
        // SHA-1 gives 20 bytes, which is 40 hex characters. Only the first 16 are kept,
        // upper-cased, which matches the non-BARCODE branch of InventoryServer.findUser.
        String digest = new String(Hex.encodeHex(DigestUtils.sha1(login + password))).substring(0, 16).toUpperCase();
        return new Credentials(digest, AuthorizationMethod.MANUAL);
    }

    /** What LoginActivity keeps after signing in. */
    protected static void signedIn(Credentials credentials, String userCode) {
        Configuration.Temporary.set(Configuration.Temporary.KEY_CREDENTIALS, credentials);
        Configuration.Temporary.set(Configuration.Temporary.KEY_USER, new User().setCode(userCode));
    }

    protected static InventoryProfile profile(String code) {
        return new InventoryProfile(code, code);
    }

    /** Starts an inventory of the document through the app's own FetchInventoryDataTask, as U1 (clerk). */
    protected void fetch(String profileCode, String documentCode) throws Exception {
        Activity host = start(LoginActivity.class, new Intent(App.getContext(), LoginActivity.class));
        signedIn(credentials("clerk", "secret"), "U1");
        // Only the profile and document codes vary. The document date is fixed and its attribute
        // list is empty.
        InventorySession session = new InventorySession(profileCode,
                new InventoryDocument(documentCode, new DateTime(2026, (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0), new ArrayList<>()))
                .setUser("U1");
        // A one-element array lets the anonymous subclass set a flag that the lambda passed to
        // waitFor reads, because captured locals must be effectively final.
        final boolean[] done = new boolean[1];
        new FetchInventoryDataTask(host, manager(), session) {
            @Override
            protected void onComplete(Remote.Task.Result result) {
                // super runs the task's own completion handling first. The flag is set only after
                // that returns, so waitFor ends with that handling done.
                super.onComplete(result);
                done[0] = true;
            }
        }.execute();
        // Fails with an AssertionError if the task has not completed within ten seconds.
        Ui.waitFor(() -> done[0]);
    }

    /** Waits for a shown alert other than a progress dialog and other than the given one. */
    protected static AlertDialog awaitAlert(AlertDialog previous) throws Exception {
        Ui.waitFor(() -> {
            AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it has to be excluded explicitly. Skipping
            // previous lets a test wait for the next alert after handling one.
            return latest != null && latest != previous && latest.isShowing() && !(latest instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static AlertDialog awaitAlert() throws Exception {
        // Only an alert shown after this call counts. When none has been shown yet, previous is
        // null and any showing alert that is not a progress dialog qualifies.
        return awaitAlert(ShadowAlertDialog.getLatestAlertDialog());
    }

    protected static void click(AlertDialog alert, int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE.
        alert.getButton(which).performClick();
        // Idling runs what the click posted to the main looper, so its effects are visible when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String message(AlertDialog alert) {
        return shadowOf(alert).getMessage().toString();
    }

    /** Waits until the activity has started another one and returns its intent. */
    protected static Intent awaitStarted(Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so a later
        // call gets the next started activity.
        Ui.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
