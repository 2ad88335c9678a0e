/*
 * Base for dialogs that can be shown and dismissed. It holds one optional Listener that subclasses
 * notify on show and on dismiss.
 */
package tech.valrotia.inventory.controls.dialogs;

public abstract class Dialog {
    private Listener listener;
    public abstract void show();
    public abstract void dismiss();
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    public Listener getListener() {
        return listener;
    }
    public interface Listener {
        void onShow();
        void onDismiss();
    }

    /**
     * A no-op Listener, so callers override only the callbacks they need.
     */
    public static class ListenerAdapter implements Listener {
        @Override
        public void onShow() { }

        @Override
        public void onDismiss() { }
    }
}
