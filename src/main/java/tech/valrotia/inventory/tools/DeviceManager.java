package tech.valrotia.inventory.tools;

import android.os.Build;

public class DeviceManager {
    // PROPERTIES ----------------------------------------------------------------------------------------------------------------------
    private static DeviceManager shared;

    // SYNTHETIC PROPERTIES ------------------------------------------------------------------------------------------------------------
    public String getDeviceId() {
        // The id comes from Build.SERIAL, not from anything the app stores.
        return Build.SERIAL;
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
