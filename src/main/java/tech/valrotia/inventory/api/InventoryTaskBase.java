/*
 * Base for inventory tasks that share an InventoryManager and can record a local error separately
 * from the remote result. Subclasses set ioError when local work fails after a successful call.
 * Callers read it through hasIoError and getIoError once the task completes.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.supporting.Remote;

public abstract class InventoryTaskBase extends Remote.Task {
    private InventoryManager manager;
    /**
     * Stays null unless a subclass records a local failure, so hasIoError is false for tasks that
     * never set it.
     */
    protected Exception ioError = null;

    public InventoryTaskBase(Context context, InventoryManager manager) {
        super(context);
        setup(manager);
    }

    public InventoryTaskBase(Context context, InventoryManager manager, boolean cancelable) {
        super(context, cancelable);
        setup(manager);
    }

    private void setup(InventoryManager manager) {
        this.manager = manager;
    }

    public InventoryManager getManager() {
        return manager;
    }

    public boolean hasIoError() {
        return ioError != null;
    }

    public Exception getIoError() {
        return ioError;
    }
}
