/*
 * Collects the app's settings reads behind static accessors grouped by topic, plus a process-wide
 * in-memory key/value store. Each settings accessor opens the default SharedPreferences through
 * App.getContext() and looks up its key by a string resource. It falls back to a resource default,
 * so a value the user never set comes from the resources. Numeric settings are stored as strings
 * and parsed on every call, with 0 returned when parsing fails. Nothing is cached, so a changed
 * preference is seen on the next call, while the Temporary store keeps values such as the User
 * under KEY_USER only for the life of the process.
 */
package tech.valrotia.inventory;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import asap.api.thrift.inventory.InventoryDocumentFilter;

import java.util.HashMap;
import java.util.Map;

/**
 * Cannot be instantiated; all behaviour lives in the static nested classes.
 */
public final class Configuration {
    private Configuration() { }

    /**
     * Static map shared by the whole process and never persisted, so its contents are gone when
     * the process ends. Keys are plain strings, so any callers using the same string share one
     * entry; DocumentsActivity keeps its refresh flag here under its own key.
     */
    public static final class Temporary {
        public static final String KEY_CREDENTIALS = "credentials";

        public static final String KEY_USER = "user";

        private static final Map<String, Object> cache = new HashMap<>();

        private Temporary() { }

        /**
         * Returns the value previously stored under the key, or null if there was none. Storing
         * null leaves the key mapped to null, which get cannot tell apart from an absent key.
         */
        public static Object set(final String key, final Object value) {
            return cache.put(key, value);
        }

        public static Object get(final String key) {
            return cache.get(key);
        }

        /**
         * Returns the removed value, or null if the key was absent; erasing a missing key changes
         * nothing.
         */
        public static Object erase(final String key) {
            return cache.remove(key);
        }

        /**
         * Removes each listed key in turn. With no arguments it does nothing, and a repeated key
         * is harmless because the second removal finds nothing.
         */
        public static void erase(final String... keys) {
            for (String key : keys) {
                erase(key);
            }
        }
    }

    /**
     * Switches for visual and audio feedback on scan events. Each getter is independent and reads
     * its preference fresh, falling back to a boolean resource default.
     */
    public static final class Notifications {
        private Notifications() { }

        public static final class Visual {
            private Visual() { }

            /**
             * Both the key and the default come from resources, so changing the key string makes
             * earlier stored values unreadable and the default applies again.
             */
            public static boolean isUnknownBarcodeEnabled() {
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                return preferences.getBoolean(
                        App.getContext().getString(R.string.settings_key_notification_visual_unknown_barcode),
                        App.getContext().getResources().getBoolean(
                                R.bool.settings_defaults_notification_visual_unknown_barcode));
            }

            public static boolean isPlanExceededEnabled() {
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                return preferences.getBoolean(
                        App.getContext().getString(R.string.settings_key_notification_visual_plan_exceeded),
                        App.getContext().getResources().getBoolean(
                                R.bool.settings_defaults_notification_visual_plan_exceeded));
            }

            public static final class Route {
                private Route() { }

                public static boolean isCorrectItemEnabled() {
                    final SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    return preferences.getBoolean(
                            App.getContext()
                               .getString(R.string.settings_key_notification_visual_route_correct_item),
                            App.getContext()
                               .getResources()
                               .getBoolean(R.bool.settings_defaults_notification_visual_route_correct_item));
                }

                public static boolean isIncorrectItemEnabled() {
                    final SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    return preferences.getBoolean(
                            App.getContext()
                               .getString(R.string.settings_key_notification_visual_route_incorrect_item),
                            App.getContext()
                               .getResources()
                               .getBoolean(R.bool.settings_defaults_notification_visual_route_incorrect_item));
                }
            }
        }

        public static final class Audio {
            private Audio() { }

            public static boolean isUnknownBarcodeEnabled() {
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                return preferences.getBoolean(
                        App.getContext().getString(R.string.settings_key_notification_audio_unknown_barcode),
                        App.getContext().getResources().getBoolean(
                                R.bool.settings_defaults_notification_audio_unknown_barcode));
            }

            public static boolean isPlanExceededEnabled() {
                final SharedPreferences preferences =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                return preferences.getBoolean(
                        App.getContext().getString(R.string.settings_key_notification_audio_plan_exceeded),
                        App.getContext().getResources().getBoolean(
                                R.bool.settings_defaults_notification_audio_plan_exceeded));
            }

            /**
             * Only the incorrect-item case has an audio switch; correct-item feedback has a visual
             * setting only.
             */
            public static final class Route {
                private Route() { }

                public static boolean isIncorrectItemEnabled() {
                    final SharedPreferences preferences =
                            PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    return preferences.getBoolean(
                            App.getContext()
                               .getString(R.string.settings_key_notification_audio_route_incorrect_item),
                            App.getContext()
                               .getResources()
                               .getBoolean(R.bool.settings_defaults_notification_audio_route_incorrect_item));
                }
            }
        }
    }

    /**
     * Turns the age and limit settings into an InventoryDocumentFilter and exposes the
     * auto-refresh switch read by DocumentsActivity.onResume.
     */
    public static final class DocumentsFiltering {
        private DocumentsFiltering() { }

        /**
         * Age is set only when positive, so a 0, whether stored or caused by a parse failure,
         * leaves the filter without an age. Limit is always set, even when it is 0. Example: age
         * "7" and limit "abc" give a filter with age 7 and limit 0.
         */
        public static InventoryDocumentFilter getFilter() {
            final InventoryDocumentFilter filter = new InventoryDocumentFilter();
            final int age = getAge();
            if (age > 0) {
                filter.setAge(age);
            }
            filter.setLimit(getLimit());
            return filter;
        }

        /**
         * The value is stored as a string and parsed here. An entry that cannot be parsed, such as
         * "" or "7d", yields 0 instead of throwing, and getFilter treats 0 as no age.
         */
        public static int getAge() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            try {
                return Integer.parseInt(preferences.getString(
                        App.getContext().getString(R.string.settings_key_documents_filtering_age),
                        App.getContext().getString(R.string.settings_defaults_documents_filtering_age)));
            } catch (NumberFormatException ignored) { }
            return 0;
        }

        /**
         * Parses the same way as getAge. A failed parse also yields 0, which getFilter passes to
         * the filter unchanged.
         */
        public static int getLimit() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            try {
                return Integer.parseInt(preferences.getString(
                        App.getContext().getString(R.string.settings_key_documents_filtering_limit),
                        App.getContext().getString(R.string.settings_defaults_documents_filtering_limit)));
            } catch (NumberFormatException ignored) { }
            return 0;
        }

        public static boolean isAutomaticRefreshEnabled() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            return preferences.getBoolean(
                    App.getContext().getString(R.string.settings_key_documents_filtering_auto_refresh),
                    App.getContext().getResources().getBoolean(
                            R.bool.settings_defaults_documents_filtering_auto_refresh));
        }
    }

    /**
     * The host is returned as stored. The ports and the timeout are parsed from strings, and a
     * malformed entry gives callers 0 rather than an exception.
     */
    public static final class Connection {
        private Connection() { }

        public static String getHost() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            return preferences.getString(
                    App.getContext().getString(R.string.settings_key_connection_host),
                    App.getContext().getString(R.string.settings_defaults_connection_host));
        }

        public static int getAccountingPort() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            try {
                return Integer.parseInt(preferences.getString(
                        App.getContext().getString(R.string.settings_key_connection_accounting_port),
                        App.getContext().getString(R.string.settings_defaults_connection_accounting_port)));
            } catch (NumberFormatException ignored) { }
            return 0;
        }

        public static int getInventoryPort() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            try {
                return Integer.parseInt(preferences.getString(
                        App.getContext().getString(R.string.settings_key_connection_inventory_port),
                        App.getContext().getString(R.string.settings_defaults_connection_inventory_port)));
            } catch (NumberFormatException ignored) { }
            return 0;
        }

        /**
         * The parsed number is multiplied by 1000, so a stored "15" returns 15000. An entry that
         * cannot be parsed returns 0 with no scaling.
         */
        public static int getTimeout() {
            final SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());
            try {
                return Integer.parseInt(
                        preferences.getString(
                                App.getContext().getString(R.string.settings_key_connection_timeout),
                                App.getContext().getString(R.string.settings_defaults_connection_timeout)))
                        * 1000;
            } catch (NumberFormatException ignored) { }
            return 0;
        }
    }
}
