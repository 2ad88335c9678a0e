/*
 * Checks the login screen under Robolectric: when the login button is enabled, the after-crash
 * notice controlled by a launching-intent flag, the restart that the default uncaught-exception
 * handler queues, and the reduced settings screen opened from login. Activities are built with
 * buildActivity(...).setup(), which runs create, start and resume. Started intents are read from
 * shadows instead of being launched, so the next screen is built by hand when it must be examined.
 */
package tech.valrotia.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tech.valrotia.inventory.activities.LoginActivity;
import tech.valrotia.inventory.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void startsUnderAppAndEnablesLoginOnceLoginIsTyped() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        Button loginButton = activity.findViewById(R.id.login_button);
        // With the login field empty the button starts disabled, and typing a login alone enables
        // it, with the password field left untouched.
        assertFalse(loginButton.isEnabled());

        ((EditText) activity.findViewById(R.id.login_edit_text)).setText("clerk");
        assertTrue(loginButton.isEnabled());
    }

    @Test
    public void restartAfterCrashShowsTheNoticeOnlyWhenAsked() {
        String notice = App.getContext().getString(R.string.activity_login_restarted_after_crash_message);

        LoginActivity restarted = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.getLaunchingIntent(App.getContext(), true)).setup().get();
        // idleFor moves the paused main looper's clock on by a second, so work the activity posted
        // with a delay has run before the notice is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(Ui.findText(restarted, notice));

        LoginActivity normal = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.getLaunchingIntent(App.getContext(), false)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same wait with the flag false must leave the notice absent, so the flag alone
        // decides whether it is shown.
        assertNull(Ui.findText(normal, notice));
    }

    @Test
    public void uncaughtExceptionBringsBackTheLoginScreenWithTheNotice() {
        try {
            // The handler installed as the default is called directly on the test thread, and only
            // the intent it queues for LoginActivity is checked below.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("crash"));
        } catch (RuntimeException ignored) {
            // The previous handler may rethrow; the login screen is started before it runs.
        }

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The extra defaults to false here, so only an intent that set it to true passes.
        assertTrue(intent.getBooleanExtra("restartedAfterCrash", false));
    }

    @Test
    public void settingsFromLoginShowOnlyConnectionAndDeviceAndClampNumbers() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a9b3c7d2468");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.settings_button).performClick();
        // The click only queues the settings intent, which is then fed to a fresh SettingsActivity
        // so the fragment it builds can be inspected.
        Intent intent = shadowOf(login).getNextStartedActivity();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // Opened from login, the document-filtering and both notification categories are absent
        // while the connection category remains.
        assertNull(fragment.findPreference(settings.getString(R.string.activity_settings_documents_filtering_category_key)));
        assertNull(fragment.findPreference(settings.getString(R.string.activity_settings_notifications_audio_category_key)));
        assertNull(fragment.findPreference(settings.getString(R.string.activity_settings_notifications_visual_category_key)));
        assertNotNull(fragment.findPreference(settings.getString(R.string.activity_settings_connection_category_key)));

        EditTextPreference port = (EditTextPreference) fragment.findPreference(settings.getString(R.string.settings_key_connection_accounting_port));
        // A value written through the preference is read back by Configuration at once: 70000 is
        // clamped to the port maximum 65535, and non-numeric text gives 0.
        port.setText("70000");
        assertEquals(65535, Configuration.Connection.getAccountingPort());
        port.setText("abc");
        assertEquals(0, Configuration.Connection.getAccountingPort());

        // The device id preference shows as its title the ANDROID_ID written at the start of the
        // test.
        assertEquals("5e1f0a9b3c7d2468",
                fragment.findPreference(settings.getString(R.string.settings_key_device_id)).getTitle());
    }
}
