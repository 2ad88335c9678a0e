package tech.valrotia.inventory.tools;

import android.os.Build;
import android.provider.Settings;

import tech.valrotia.inventory.App;

public class DeviceManager {
    // PROPERTIES ----------------------------------------------------------------------------------------------------------------------
    private static DeviceManager shared;

    // SYNTHETIC PROPERTIES ------------------------------------------------------------------------------------------------------------
    public String getDeviceId() {
        // The id comes from Build.SERIAL, not from anything the app stores. From Android 8 on that
        // reads "unknown" on every device, so the device's ANDROID_ID is used there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return Build.SERIAL;
        return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // CONSTRUCTORS --------------------------------------------------------------------------------------------------------------------
    private DeviceManager() {}
    /**
     * Lazily creates the single instance; synchronized so concurrent first calls cannot create
     * two.
     */
    public static synchronized DeviceManager getShared() {
        if (shared == null)
            shared = new DeviceManager();
        return shared;
    }
}
