/*
 * Shows the app's settings screen inside an activity and lets a caller hide whole categories of
 * it. The launching intent carries an array of SettingsCategory values under "exclude_categories".
 * onCreate hands the intent extras to SettingsFragment as its arguments. The fragment loads
 * R.xml.settings, fills in every summary, wires up the connection test and then removes the
 * excluded categories. While resumed, it listens for shared-preference changes, clamps the numeric
 * fields to fixed ranges and refreshes the changed preference's summary.
 */
package tech.valrotia.inventory.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import asap.api.thrift.Credentials;
import asap.api.thrift.inventory.InventoryService;
import asap.api.thrift.inventory.TestConnectionResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.tools.DeviceManager;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Categories a caller may hide. Each one maps to a category key string through categoriesKeys
     * in the fragment.
     */
    public enum SettingsCategory {
        CONNECTION,
        DOCUMENTS_FILTERING,
        NOTIFICATIONS_AUDIO,
        NOTIFICATIONS_VISUAL,
        DEVICE_ID,
    }

    /**
     * Launches with nothing excluded. The null extra makes handleArguments find no categories and
     * keep the full screen.
     */
    public static Intent getLaunchingIntent(Context context) {
        return getLaunchingIntent(context, null);
    }

    public static Intent getLaunchingIntent(Context context, SettingsCategory[] excludedCategories) {
        Intent intent = new Intent(context, SettingsActivity.class);
        // The array travels as a Serializable extra. On the fragment side it is read back as
        // Object[] and copied into a SettingsCategory[].
        intent.putExtra("exclude_categories", excludedCategories);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsFragment settingsFragment = new SettingsFragment();
        // Passing the extras on as fragment arguments is the only route by which handleArguments
        // sees "exclude_categories".
        settingsFragment.setArguments(getIntent().getExtras());
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_close) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Owns all preference logic. onCreate builds the screen once, and the change listener keeps
     * the values and summaries in line afterwards.
     */
    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Writes the XML defaults before the screen is built, so the summaries computed in
            // initPreferences reflect stored values.
            PreferenceManager.setDefaultValues(getActivity(), R.xml.settings, true);
            addPreferencesFromResource(R.xml.settings);
            // initPreferences runs before handleArguments, so its lookups happen while every
            // category is still on the screen.
            initPreferences();

            Bundle args = getArguments();
            if (args != null) {
                handleArguments(args);
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only between onResume and onPause. Summaries are
            // otherwise set only in onCreate, so changes made while paused are not shown until the
            // fragment is recreated.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // If the key has no preference on this screen, p is null. Both helpers below then skip
            // it, because the instanceof checks fail.
            Preference p = findPreference(key);

            if (key.equals(getString(R.string.settings_key_connection_accounting_port)) || key.equals(getString(R.string.settings_key_connection_inventory_port))) {
                // When clamping rewrites the text, setText stores it and fires this listener again
                // for the same key, so returning here avoids a stale summary. For example, port
                // "70000" becomes "65535"; the second callback finds "65535" unchanged and falls
                // through to updateSummary.
                if (normalizeNumberValue(p, 0, 65535))
                    return;
            }

            if (key.equals(getString(R.string.settings_key_connection_timeout))) {
                if (normalizeNumberValue(p, 0, 9999))
                    return;
            }

            if (key.equals(getString(R.string.settings_key_documents_filtering_limit))) {
                // The limit has a floor of 1, so an empty or non-numeric entry becomes "1" rather
                // than "0".
                if (normalizeNumberValue(p, 1, 500))
                    return;
            }

            updateSummary(p);
        }

        /**
         * Filled in a static initializer from App.getContext(), so the application context must be
         * available when this class is first loaded.
         */
        private static final Map<SettingsCategory, String> categoriesKeys = new HashMap<>();
        static {
            categoriesKeys.put(SettingsCategory.CONNECTION, App.getContext().getString(R.string.activity_settings_connection_category_key));
            categoriesKeys.put(SettingsCategory.DOCUMENTS_FILTERING, App.getContext().getString(R.string.activity_settings_documents_filtering_category_key));
            categoriesKeys.put(SettingsCategory.NOTIFICATIONS_AUDIO, App.getContext().getString(R.string.activity_settings_notifications_audio_category_key));
            categoriesKeys.put(SettingsCategory.NOTIFICATIONS_VISUAL, App.getContext().getString(R.string.activity_settings_notifications_visual_category_key));
            categoriesKeys.put(SettingsCategory.DEVICE_ID, App.getContext().getString(R.string.activity_settings_device_id_category_key));
        }
        private void handleArguments(Bundle args) {
            // Starts empty, so a missing extra results in nothing being removed.
            SettingsCategory[] excludedCategories = {};
            // Read as Object[] and copied element by element into the typed array. Arrays.copyOf
            // throws ArrayStoreException if any element is not a SettingsCategory.
            Object[] categoriesObjects = (Object[])args.getSerializable("exclude_categories");
            if (categoriesObjects != null)
                excludedCategories = Arrays.copyOf(categoriesObjects, categoriesObjects.length, SettingsCategory[].class);

            if (excludedCategories.length == 0)
                return;

            excludeCategories(excludedCategories);
        }
        private void excludeCategories(SettingsCategory[] categories) {
            // Categories are searched for and removed through the root screen, found by its key. A
            // category key with no match is skipped.
            PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference(getResources().getString(R.string.activity_settings_preference_screen_key));
            for (SettingsCategory category: categories) {
                String key = categoriesKeys.get(category);
                PreferenceCategory preferenceCategory = (PreferenceCategory)preferenceScreen.findPreference(key);
                if (preferenceCategory != null)
                    preferenceScreen.removePreference(preferenceCategory);
            }
        }

        /**
         * Parses the text as a double, clamps it to [min, max], truncates it to an int and writes
         * it back only when the resulting text differs. Returns true only when it wrote. For
         * example, "12.7" with range 0..9999 becomes "12" and returns true, and an empty string
         * becomes min. Preferences other than EditTextPreference return false.
         */
        private boolean normalizeNumberValue(Preference preference, int min, int max) {
            if (preference instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference)preference;
                String text = editTextPref.getText();

                Double value;
                try {
                    value = Math.max(min, Math.min(max, Double.parseDouble(text)));
                }
                catch(NumberFormatException e) {
                    value = (double)min;
                }

                // Comparing the formatted text also rewrites in-range values in another form, such
                // as "007" becoming "7".
                String newText = Integer.toString(value.intValue());
                if (!newText.equals(text)) {
                    editTextPref.setText(newText);
                    return true;
                }
            }

            return false;
        }

        private void testParameters() {
            Activity activity = getActivity();
            // Returns null once the fragment is detached; in that case no test is started.
            if (activity == null)
                return;

            new Remote.Task(activity, true) {
                @Override
                protected Remote.Task.Result task() throws Exception {
                    InventoryService.Client client = Remote.Inventory.getClient();
                    // Builds the token from null credentials and uses the configured timeout. The
                    // response status becomes the task's result, which decides between the success
                    // and failure titles below.
                    TestConnectionResponse response = client.TestConnection(ConnectionToken.Inventory.generate((Credentials) null), Configuration.Connection.getTimeout());
                    client.getInputProtocol().getTransport().close();

                    return new Result(response.getStatus(), response);
                }

                @Override
                protected String getString(int key) {
                    // Supplies the dialog texts for the connection test. Any other key falls back
                    // to the base task's text.
                    switch (key) {
                        case STRING_PROGRESS_TITLE: return getContext().getString(R.string.activity_settings_testing_alert_message);
                        case STRING_SUCCEED_TITLE: return getContext().getString(R.string.activity_settings_test_succeed_alert_title);
                        case STRING_FAILED_TITLE: return getContext().getString(R.string.activity_settings_test_failed_alert_title);
                        case STRING_DEFAULT_SUCCEED_MESSAGE: return getContext().getString(R.string.activity_settings_test_succeed_alert_message);
                        default: return super.getString(key);
                    }
                }
            }.execute();
        }

        private void initPreferences() {
            initSummary(getPreferenceScreen());

            // findPreference results are used directly, so both keys must exist in R.xml.settings
            // or setup throws.
            Preference testing = findPreference(getString(R.string.settings_key_testing));
            testing.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    testParameters();
                    return true;
                }
            });

            Preference deviceId = findPreference(getString(R.string.settings_key_device_id));
            // The device id is shown as the title, so the summary that initSummary set for this
            // preference stays independent of it.
            deviceId.setTitle(DeviceManager.getShared().getDeviceId());
        }

        /**
         * Walks the preference tree depth first. Groups get no summary themselves; only leaf
         * preferences do.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup)p;
                for(int i = 0; i < pGrp.getPreferenceCount(); ++i) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updateSummary(p);
            }
        }

        private void updateSummary(Preference p) {
            if (p instanceof ListPreference) {
                ListPreference listPref = (ListPreference)p;
                CharSequence defaultSummary = getString(R.string.activity_settings_not_set);
                // Shows the readable entry for the stored value, or the not-set text when that
                // entry is empty.
                CharSequence summary = listPref.getEntry();
                if (summary.toString().isEmpty()) {
                    summary = defaultSummary;
                }

                // Set the summary to reflect the new value.
                p.setSummary(summary);
            }

            if (p instanceof EditTextPreference) {
                EditTextPreference editTextPref = (EditTextPreference)p;
                CharSequence defaultSummary = getString(R.string.activity_settings_not_set);
                CharSequence summary = editTextPref.getText();
                // Null or empty text shows the not-set text, which is why a cleared field never
                // shows a blank summary.
                if (summary == null || summary.toString().isEmpty()) {
                    summary = defaultSummary;
                }

                // Set the summary to reflect the new value.
                p.setSummary(summary);
            }
        }
    }
}
