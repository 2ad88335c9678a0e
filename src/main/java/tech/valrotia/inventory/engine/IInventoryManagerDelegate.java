/*
 * Callbacks through which InventoryManager hands decisions and prompts to its host: picking among
 * ambiguous items, asking for a cell or item, and reporting problems.
 */
package tech.valrotia.inventory.engine;

import asap.api.thrift.inventory.Cell;

import java.util.List;

import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;

public interface IInventoryManagerDelegate {
    void clarifyItem(String barcode, List<IndexedNomenclatureItem> items, ItemClarificationHandler clarificationHandler);
    void requestCell(Cell cell);
    void requestItem(IndexedNomenclatureItem item);
    void onMissingCell();
    void dbIoErrorOccurred(Exception error);
    void unknownErrorOccurred(Exception error);

    /**
     * Receives the chosen candidate; processing of the scan resumes inside onClarified.
     */
    interface ItemClarificationHandler {
        void onClarified(IndexedNomenclatureItem item);
    }
}
