/*
 * Observer callbacks fired by InventoryManager, and by its Route, when the active cell changes, an
 * item's count changes, or the route runs out of items.
 */
package tech.valrotia.inventory.engine;

import asap.api.thrift.inventory.Cell;

import java.util.EnumSet;

import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.supporting.Amount;

public interface IInventoryManagerListener {
    void onActiveCellChanged(Cell oldCell, Cell newCell, EnumSet<InventoryManager.CellChangeFlags> flags);

    void onItemChanged(IndexedNomenclatureItem item, Amount delta, EnumSet<InventoryManager.ItemChangeFlags> flags);

    void onMissionCompleted();
}
