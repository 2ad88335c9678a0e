/*
 * A base cursor adapter that turns each cursor row into an IndexedNomenclatureItem through the
 * manager's storage. It passes that item and the row position to an abstract bindView. The manager
 * given at construction also supplies the Tools and InventoryOptions that subclasses use while
 * binding.
 */
package tech.valrotia.inventory.supporting;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;

import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.engine.supporting.Tools;

public abstract class NomenclatureCursorAdapterBase extends ResourceCursorAdapter {
    private InventoryManager manager;

    public NomenclatureCursorAdapterBase(Context context, int layout, Cursor c, InventoryManager manager) {
        // This constructor defaults to no auto-requery.
        this(context, layout, c, manager, false);
    }

    public NomenclatureCursorAdapterBase(Context context, int layout, Cursor c, InventoryManager manager, boolean autoRequery) {
        super(context, layout, c, autoRequery);
        this.manager = manager;
    }

    public NomenclatureCursorAdapterBase(Context context, int layout, Cursor c, InventoryManager manager, int flags) {
        super(context, layout, c, flags);
        this.manager = manager;
    }

    protected InventoryManager getManager() {
        return this.manager;
    }

    public InventoryOptions getOptions() {
        return this.getManager().getStorage().getOptions();
    }

    public Tools getTools() {
        return this.getManager().getTools();
    }

    /**
     * Returns the parsed item rather than the Cursor that the superclass returns. The result is
     * null if extraction throws.
     */
    public Object getItem(int position) {
        IndexedNomenclatureItem item = null;
        try {
            item = this.getManager().getStorage().extractNomenclatureItem((Cursor)super.getItem(position));
        } catch (Exception ignored) {}

        return item;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        IndexedNomenclatureItem item = null;
        try {
            // If extraction throws, item stays null and the subclass is still called, so an
            // overriding bindView receives null in that case.
            item = this.getManager().getStorage().extractNomenclatureItem(cursor);
        } catch (Exception ignored) {}

        this.bindView(view, context, item, cursor.getPosition());
    }

    public abstract void bindView(View view, Context context, IndexedNomenclatureItem item, int position);
}
