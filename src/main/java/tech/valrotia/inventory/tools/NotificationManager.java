/*
 * Decides, for each scanning event, whether to play the audible alert. Every event method checks
 * its own Configuration flag, beeps through one shared AudioManager when the flag is set, and
 * reports whether it beeped. Route-related events sit on an inner Route object reached through
 * getRoute(), which uses the same AudioManager.
 */
package tech.valrotia.inventory.tools;

import tech.valrotia.inventory.Configuration;

public class NotificationManager {
    // PROPERTIES ----------------------------------------------------------------------------------------------------------------------
    private static volatile NotificationManager shared = null;
    private Route route;
    private AudioManager audioManager;
    public Route getRoute() {
        return route;
    }

    // CONSTRUCTORS --------------------------------------------------------------------------------------------------------------------
    public static NotificationManager getShared() {
        // Double-checked locking: volatile makes a fully constructed instance visible to other
        // threads, and the inner check stops two threads that both saw null from each creating
        // one.
        if (shared == null)
        {
            synchronized (NotificationManager.class) {
                if (shared == null)
                    shared = new NotificationManager(new AudioManager());
            }
        }
        return shared;
    }
    private NotificationManager(AudioManager audioManager) {
        route = new Route();
        this.audioManager = audioManager;
    }

    /**
     * An inner class rather than a static one, so it reaches the outer audioManager. Only the
     * outer constructor creates it, so getRoute() always returns the same Route.
     */
    public final class Route {
        // CONSTRUCTOR -------------------------------------------------------------------------------------------------------------------------
        private Route() {}

        // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
        public boolean incorrectItem() {
            if (Configuration.Notifications.Audio.Route.isIncorrectItemEnabled()) {
                audioManager.makeBeep();
                // True means a beep was requested; makeBeep swallows playback errors, so it does
                // not prove a sound played.
                return true;
            }
            else
                return false;
        }
    }

    // PUBLIC METHODS ------------------------------------------------------------------------------------------------------------------
    public boolean unknownBarcode() {
        if (Configuration.Notifications.Audio.isUnknownBarcodeEnabled()) {
            audioManager.makeBeep();
            return true;
        }
        else
            return false;
    }
    public boolean planExceeded() {
        if (Configuration.Notifications.Audio.isPlanExceededEnabled()) {
            audioManager.makeBeep();
            return true;
        }
        else
            return false;
    }
}
