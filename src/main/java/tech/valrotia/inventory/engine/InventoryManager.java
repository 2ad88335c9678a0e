/*
 * Runs an inventory session over InventoryStorage, turning scanned barcodes into cell selections
 * and item count updates, and broadcasting each outcome to the registered listeners with flags
 * that say what happened. processBarcode tries a cell match first in addressed-storage mode, then
 * resolves item barcodes through storage, asks the delegate to choose when the matches differ by
 * variant, and either adds the scanned amount to an existing item or creates a new unknown or
 * duplicate item. When addressed storage and routing are enabled, a Route listener walks items
 * still short of plan and asks the delegate for the next cell or item; scans that don't fit the
 * route are reported with REJECTED. The delegate field is null until setDelegate is called, and
 * every prompt and error path calls it directly. start, finish, dismiss and reset reload storage
 * and drop the active cell and route.
 */
package tech.valrotia.inventory.engine;

import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.Cell;
import asap.api.thrift.inventory.NomenclatureItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import tech.valrotia.inventory.engine.model.IndexedNomenclatureItem;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.engine.model.InventoryStorage;
import tech.valrotia.inventory.engine.supporting.Amount;
import tech.valrotia.inventory.engine.supporting.Tools;
import tech.valrotia.inventory.supporting.Constants;

public class InventoryManager {
    /**
     * UNKNOWN_BARCODE marks items with an undefined plan or newly created items, PLAN_EXCEEDED
     * marks counts over plan, and REJECTED means the change was not stored.
     */
    public enum ItemChangeFlags {
        UNKNOWN_BARCODE,
        PLAN_EXCEEDED,
        REJECTED
    }

    /**
     * REJECTED is sent when a scanned cell is not the route's pending cell, and the active cell
     * stays as it was; RESETED is sent when resetActiveCell clears it.
     */
    public enum CellChangeFlags {
        REJECTED,
        RESETED
    }

    /**
     * Adds no members; start takes this type and passes it to storage.reset.
     */
    public static class Dataset extends InventoryStorage.Dataset {
    }

    /**
     * Guided walk over items with the Deficit filter, kept as a listener so that accepted scans
     * and cell changes move it forward; only getRoute creates it.
     */
    public static class Route implements IInventoryManagerListener {
        private InventoryManager manager;

        /**
         * Item the delegate was last asked for; null before the first resume and after reset, and
         * its identifier is where the next search starts.
         */
        private IndexedNomenclatureItem pendingItem;

        /**
         * Registers itself immediately; resetState is what unregisters it.
         */
        private Route(InventoryManager manager) {
            this.manager = manager;
            manager.addListener(this);
            reset();
        }

        /**
         * Searches again from the pending item's identifier, or from 0 when there is none, and
         * prompts the delegate for the result.
         */
        public void resume() {
            moveToNext();
        }

        public void pause() {
        }

        public void reset() {
            pendingItem = null;
        }

        /**
         * Clears the active cell, then prefers items outside the pending item's cell; with no
         * pending item it just searches from 0.
         */
        public void skipCell() {
            manager.resetActiveCell();
            if (pendingItem == null) moveToNext(0);
            else moveToNext(pendingItem.getIdentifier(), pendingItem.getCell());
        }

        public void skipItem() {
            // Starts one past the pending item, e.g. pending 7 searches from 8; the wrap-around
            // attempt from 0 in moveToNext can return 7 again.
            moveToNext(pendingItem != null ? pendingItem.getIdentifier() + 1 : 0);
        }

        private void moveToNext() {
            moveToNext(pendingItem != null ? pendingItem.getIdentifier() : 0);
        }

        private void moveToNext(long identifier) {
            moveToNext(identifier, new Cell[]{ });
        }

        /**
         * Four attempts in order: from identifier excluding cells, from 0 excluding, then both
         * again without exclusions, so excluded cells are only avoided when possible. Only when
         * all four find nothing is the active cell cleared and completion broadcast; a storage
         * exception is reported and ends the move without completion.
         */
        private void moveToNext(long identifier, Cell... excludeCells) {
            try {
                if (performMoveToNext(identifier, excludeCells)) return;
                if (performMoveToNext(0, excludeCells)) return;
                if (performMoveToNext(identifier)) return;
                if (performMoveToNext(0)) return;
            } catch (Exception ex) {
                manager.getDelegate().dbIoErrorOccurred(ex);
                return;
            }

            manager.resetActiveCell();
            notifyMissionComplete();
        }

        private boolean performMoveToNext(long identifier) throws Exception {
            return performMoveToNext(identifier, new Cell[]{ });
        }

        /**
         * On a hit, setPendingItem prompts the delegate; a null result lets the caller try the
         * next fallback.
         */
        private boolean performMoveToNext(long identifier, Cell... excludeCells) throws Exception {
            IndexedNomenclatureItem item =
                    manager.getStorage().getNextNomenclatureItem(identifier, InventoryOptions.NomenclatureFilter.Deficit, excludeCells);
            if (item == null) return false;

            setPendingItem(item);
            return true;
        }

        /**
         * Storage errors in the lookup are reported and give null, so nothing moves.
         */
        public void moveToItem(long identifier) {
            IndexedNomenclatureItem item = getNomenclatureItem(identifier);
            if (item != null) moveToItem(item);
        }

        /**
         * Items already at or above plan are ignored; clearing the active cell first means
         * setPendingItem asks for the item's cell, or for the item directly when it has no cell.
         */
        public void moveToItem(IndexedNomenclatureItem item) {
            if (!canMoveToItem(item)) return;

            manager.resetActiveCell();
            setPendingItem(item);
        }

        public boolean canMoveToItem(long identifier) {
            IndexedNomenclatureItem item = getNomenclatureItem(identifier);
            return item != null && canMoveToItem(item);
        }

        public boolean canMoveToItem(IndexedNomenclatureItem item) {
            // Counts the unsaved delta too, e.g. actual 3, delta 1, plan 5 gives 4 < 5 and is
            // allowed; at actual 4, delta 1 it is refused.
            return item.getActualAmount() + item.getAmountDelta() < item.getPlannedAmount();
        }

        public IndexedNomenclatureItem getPendingItem() {
            return pendingItem;
        }

        /**
         * If the item's cell is already active the item is requested at once; otherwise the cell
         * is requested and onActiveCellChanged asks for the item once that cell is scanned.
         */
        private void setPendingItem(IndexedNomenclatureItem item) {
            pendingItem = item;
            if (Objects.equals(item.getCell(), manager.getActiveCell())) {
                manager.getDelegate().requestItem(item);
            } else {
                manager.getDelegate().requestCell(item.getCell());
            }
        }

        /**
         * Null both when nothing is pending and when the pending cell is already active;
         * processCellBarcode reads null as no cell scan expected.
         */
        public Cell getPendingCell() {
            if (pendingItem == null) return null;
            if (Objects.equals(pendingItem.getCell(), manager.getActiveCell())) return null;

            return pendingItem.getCell();
        }

        private void notifyMissionComplete() {
            // The route is among these listeners and its own onMissionCompleted does nothing.
            for (IInventoryManagerListener l : manager.listeners) {
                l.onMissionCompleted();
            }
        }

        @Override
        public void onActiveCellChanged(Cell oldCell, Cell newCell, EnumSet<CellChangeFlags> flags) {
            // Rejected scans never change the active cell, so they must not trigger an item
            // request.
            if (pendingItem == null) return;
            if (flags.contains(CellChangeFlags.REJECTED)) return;

            if (Objects.equals(newCell, pendingItem.getCell())) {
                manager.getDelegate().requestItem(pendingItem);
            }
        }

        @Override
        public void onItemChanged(IndexedNomenclatureItem item, Amount delta, EnumSet<ItemChangeFlags> flags) {
            // Rejected changes were not stored, so the route stays on the same item.
            if (flags.contains(ItemChangeFlags.REJECTED)) return;

            // The search restarts from this identifier rather than the next one, unlike skipItem.
            if (pendingItem != null && pendingItem.getIdentifier() == item.getIdentifier()) {
                moveToNext();
            }
        }

        @Override
        public void onMissionCompleted() {
        }

        /**
         * Turns a storage failure into a reported error plus a null result.
         */
        private IndexedNomenclatureItem getNomenclatureItem(long identifier) {
            IndexedNomenclatureItem item = null;
            try {
                item = manager.getStorage().getNomenclatureItem(identifier);
            } catch (Exception ex) {
                manager.getDelegate().dbIoErrorOccurred(ex);
            }
            return item;
        }
    }

    /**
     * Volatile so the double-checked locking in getShared publishes a fully built instance.
     */
    private static volatile InventoryManager shared;

    public static InventoryManager getShared() {
        if (shared == null) {
            synchronized (InventoryManager.class) {
                if (shared == null) {
                    // The shared instance always starts with a fresh InventoryStorage and no
                    // delegate.
                    shared = new InventoryManager(new InventoryStorage());
                }
            }
        }
        return shared;
    }

    private IInventoryManagerDelegate delegate;
    /**
     * Notifications iterate this list in registration order; the route adds itself here.
     */
    private final List<IInventoryManagerListener> listeners = new ArrayList<>();

    private InventoryStorage storage;
    private Tools tools;

    /**
     * Set by accepted cell scans, cleared by resetState, route moves and skipCell.
     */
    private Cell activeCell;
    /**
     * Built lazily by getRoute and kept until resetState drops it.
     */
    private Route route;

    private InventoryManager(InventoryStorage storage) {
        this.storage = storage;
        tools = new Tools(this);
    }

    public InventoryStorage getStorage() {
        return storage;
    }

    public InventoryOptions getOptions() {
        return storage.getOptions();
    }

    public Tools getTools() {
        return tools;
    }

    public IInventoryManagerDelegate getDelegate() {
        return delegate;
    }

    public void setDelegate(IInventoryManagerDelegate delegate) {
        // A null argument installs DefaultDelegate, so getDelegate returns null only before the
        // first call.
        this.delegate = (delegate != null ? delegate : new DefaultDelegate());
    }

    public void addListener(IInventoryManagerListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(IInventoryManagerListener listener) {
        return listeners.remove(listener);
    }

    public void start(Dataset dataset) throws Exception {
        // Storage is reloaded first; resetState then drops the route so the next getRoute reads
        // the new options.
        storage.reset(dataset);
        resetState();
    }

    public void finish() throws Exception {
        storage.reset();
        resetState();
    }

    public void finish(List<NomenclatureItem> failedNomenclature) throws Exception {
        // Clearing the session makes isActive return false while the failed items stay loaded as
        // the nomenclature.
        storage.getOptions().setInventorySession(null);
        storage.setNomenclature(failedNomenclature);
        resetState();
    }

    public void dismiss() throws Exception {
        storage.reset();
        resetState();
    }

    public void reset() throws Exception {
        storage.reset();
        resetState();
    }

    public boolean isActive() {
        return getOptions().getInventorySession() != null;
    }

    private void resetState() {
        activeCell = null;
        // Unregistered before being dropped, so a discarded route stops reacting to events.
        listeners.remove(route);
        route = null;
    }

    public Cell getActiveCell() {
        return activeCell;
    }

    public void setActiveCell(Cell cell) {
        // Setting the same cell again fires no event.
        if (Objects.equals(activeCell, cell)) return;

        Cell oldCell = activeCell;
        activeCell = cell;

        notifyActiveCellChanged(oldCell, cell);
    }

    private void resetActiveCell() {
        // No RESETED event when there is no active cell.
        if (activeCell == null) return;

        Cell oldCell = activeCell;
        activeCell = null;

        notifyActiveCellChanged(oldCell, null, EnumSet.of(CellChangeFlags.RESETED));
    }

    public void updateNomenclature(IndexedNomenclatureItem item) {
        updateNomenclatureItem(item);
    }

    public void updateNomenclature(IndexedNomenclatureItem item, Amount delta) {
        updateNomenclatureItem(item, delta);
    }

    public boolean canUpdateNomenclature(IndexedNomenclatureItem item) {
        return canUpdateNomenclatureItem(item);
    }

    public boolean canUpdateNomenclature(IndexedNomenclatureItem item, Amount delta) {
        return canUpdateNomenclatureItem(item, delta);
    }

    public Route getRoute() {
        // Options are checked only while no route exists, so an existing route stays in use until
        // resetState runs.
        if (route != null) return route;

        if (!getOptions().isAddressedStorageEnabled()) return null;
        AddressedStorageOptions options = getOptions().getAddressedStorageOptions();
        if (!options.isRouteEnabled()) return null;

        route = new Route(this);
        return route;
    }

    private void notifyActiveCellChanged(Cell oldCell, Cell newCell) {
        notifyActiveCellChanged(oldCell, newCell, EnumSet.noneOf(CellChangeFlags.class));
    }

    private void notifyActiveCellChanged(Cell oldCell, Cell newCell, EnumSet<CellChangeFlags> flags) {
        for (IInventoryManagerListener l : listeners) {
            l.onActiveCellChanged(oldCell, newCell, flags);
        }
    }

    private void notifyItemChanged(IndexedNomenclatureItem item, Amount delta) {
        notifyItemChanged(item, delta, EnumSet.noneOf(ItemChangeFlags.class));
    }

    private void notifyItemChanged(IndexedNomenclatureItem item, Amount delta, EnumSet<ItemChangeFlags> flags) {
        for (IInventoryManagerListener l : listeners) {
            l.onItemChanged(item, delta, flags);
        }
    }

    /**
     * In addressed mode a barcode is tried as a cell first; an item scan with no active cell is
     * refused via onMissingCell. Outside addressed mode every barcode is treated as an item.
     */
    public void processBarcode(String barcode) {
        if (getOptions().isAddressedStorageEnabled()) {
            if (processCellBarcode(barcode)) return;
            if (activeCell == null) {
                delegate.onMissingCell();
                return;
            }
        }
        processNomenclatureBarcode(barcode);
    }

    private boolean processCellBarcode(String barcode) {
        Route route = getRoute();
        // With a route but no cell expected, the barcode is left to item processing.
        if (route != null && route.getPendingCell() == null) return false;

        Cell cell = storage.getCell(barcode);
        // While a route expects a cell, any other barcode, including an item or unknown one where
        // cell is null, is consumed and reported as REJECTED; e.g. expecting A and scanning B
        // leaves A-less active cell unchanged and notifies newCell B.
        if (route != null && !Objects.equals(cell, route.getPendingCell())) {
            notifyActiveCellChanged(getActiveCell(), cell, EnumSet.of(CellChangeFlags.REJECTED));
            return true;
        }

        // Without a route, a barcode that is not a cell falls through to item processing.
        if (cell == null) return false;

        setActiveCell(cell);
        return true;
    }

    /**
     * Carries one scan's data across the optional clarification step, which may complete later
     * inside the delegate's callback.
     */
    private static class NomenclatureBarcodeProcessingState {
        String barcode;

        boolean weighable;
        String mask;
        String code;

        List<IndexedNomenclatureItem> nomenclature;
        Amount delta;
        IndexedNomenclatureItem template;

        NomenclatureBarcodeProcessingState(String barcode) {
            this.barcode = barcode;
        }
    }

    private void processNomenclatureBarcode(String barcode) {
        final NomenclatureBarcodeProcessingState state = new NomenclatureBarcodeProcessingState(barcode);

        // A weighable barcode is looked up by the code extracted with its mask and carries its own
        // amount; any other barcode is looked up whole and counts as 1.0.
        String mask = getTools().getWeighableBarcodeMask(barcode);
        if (mask != null) {
            state.weighable = true;
            state.mask = mask;
            state.code = getTools().extractCode(barcode, mask);
        }

        try {
            state.nomenclature = storage.getNomenclature(state.weighable ? state.code : state.barcode);
        } catch (Exception ex) {
            delegate.dbIoErrorOccurred(ex);
            return;
        }

        state.delta = state.weighable ? getTools().extractAmount(state.barcode, state.mask) : getTools().constructAmount(1.0);
        // No stored item matches the barcode, so a new unknown item is built instead.
        if (state.nomenclature.isEmpty()) {
            processUnknownBarcode(state);
            return;
        }

        List<IndexedNomenclatureItem> uniqueItems = uniqueNomenclatureItems(state.nomenclature);
        // Several rows can share a barcode (e.g. one per cell); the delegate is asked to choose
        // only when they differ by weighability or attributes.
        if (uniqueItems.size() == 1) {
            state.template = uniqueItems.get(0);
            processNomenclatureBarcode(state);
        } else {
            // state is final so the handler can finish the scan whenever the delegate calls it.
            delegate.clarifyItem(barcode, uniqueItems, new IInventoryManagerDelegate.ItemClarificationHandler() {
                @Override
                public void onClarified(IndexedNomenclatureItem template) {
                    state.template = template;
                    processNomenclatureBarcode(state);
                }
            });
        }
    }

    /**
     * Splits the rows of the chosen variant into all matches and exact matches in the active cell,
     * then decides to update, reject, relocate or duplicate.
     */
    private void processNomenclatureBarcode(NomenclatureBarcodeProcessingState state) {
        List<IndexedNomenclatureItem> matches = new ArrayList<>();
        List<IndexedNomenclatureItem> exactMatches = new ArrayList<>();

        for (IndexedNomenclatureItem item : state.nomenclature) {
            if (!compare(state.template, item)) continue;

            matches.add(item);
            // A row without a cell compares as null, so with no active cell it counts as an exact
            // match.
            if (Objects.equals(activeCell, item.isSetCell() ? item.getCell() : null)) exactMatches.add(item);
        }
        // Empty only when the template does not come from this scan's rows.
        if (matches.isEmpty()) {
            delegate.unknownErrorOccurred(new Exception("BUG: Inconsistent nomenclature data"));
            return;
        }
        // Two rows of one variant in the same cell cannot be told apart, so the scan stops.
        if (exactMatches.size() > 1) {
            delegate.unknownErrorOccurred(new Exception("BUG: Nomenclature contains duplicates"));
            return;
        }
        if (exactMatches.size() == 1) {
            IndexedNomenclatureItem item = exactMatches.get(0);
            // With a route, only the pending item may be counted; scanning another item in this
            // cell is rejected.
            if (getRoute() != null) {
                IndexedNomenclatureItem pendingItem = getRoute().getPendingItem();
                if (pendingItem == null || pendingItem.getIdentifier() != item.getIdentifier()) {
                    notifyItemChanged(item, state.delta, EnumSet.of(ItemChangeFlags.REJECTED));
                    return;
                }
            }
            updateNomenclatureItem(item, state.delta);
            return;
        }

        // A route counts items only in their own cells, so a match elsewhere is rejected.
        if (getRoute() != null) {
            notifyItemChanged(matches.get(0), state.delta, EnumSet.of(ItemChangeFlags.REJECTED));
            return;
        }

        // Reached only when no match sits in the active cell; outside addressed mode that is
        // reported as an error.
        if (!getOptions().isAddressedStorageEnabled()) {
            delegate.unknownErrorOccurred(new Exception(
                    "BUG: Nomenclature duplicates are allowed in `addressed storage mode` only"));
            return;
        }

        AddressedStorageOptions options = getOptions().getAddressedStorageOptions();
        // The first match with no unsaved delta is moved to the active cell and counted, e.g.
        // matches in A (delta 2) and B (delta 0) with active cell C: the B row moves to C.
        if (options.isUpdateCells()) {
            for (IndexedNomenclatureItem item : matches) {
                if (item.getAmountDelta() != 0) continue;

                item.setCell(activeCell);
                updateNomenclatureItem(item, state.delta);
                return;
            }
        }

        // Otherwise a new row for this variant is created in the active cell.
        duplicateNomenclatureItem(matches.get(0), state);
    }

    /**
     * Copies the first match with zeroed counts; a defined plan is set to 0 and flagged
     * UNKNOWN_BARCODE, an undefined plan is flagged PLAN_EXCEEDED. The copy is stored with the
     * scanned amount only when plan excess is allowed.
     */
    private void duplicateNomenclatureItem(IndexedNomenclatureItem item, NomenclatureBarcodeProcessingState state) {
        EnumSet<ItemChangeFlags> flags = EnumSet.noneOf(ItemChangeFlags.class);

        NomenclatureItem duplicate = new NomenclatureItem(item);
        duplicate.setAmountDelta(0L);
        duplicate.setActualAmount(0L);

        if (duplicate.getPlannedAmount() != Constants.UNDEFINED_PLAN_VALUE) {
            duplicate.setPlannedAmount(0L);
            flags.add(ItemChangeFlags.UNKNOWN_BARCODE);
        } else {
            flags.add(ItemChangeFlags.PLAN_EXCEEDED);
        }

        if (activeCell != null) {
            duplicate.setCell(activeCell);
        } else {
            duplicate.unsetCell();
        }

        // Stays undefined when the copy is not stored, and canUpdateNomenclatureItem refuses any
        // later update of such an item.
        long identifier = Constants.UNDEFINED_IDENTIFIER_VALUE;
        if (getOptions().getAllowPlanExcess()) {
            duplicate.setAmountDelta(state.delta.getRawData());
            try {
                identifier = storage.addNomenclatureItem(duplicate);
            } catch (Exception ex) {
                delegate.dbIoErrorOccurred(ex);
                return;
            }
        } else {
            flags.add(ItemChangeFlags.REJECTED);
        }

        IndexedNomenclatureItem indexedItem = new IndexedNomenclatureItem(identifier, duplicate);
        notifyItemChanged(indexedItem, state.delta, flags);
    }

    /**
     * Builds a row keyed by the lookup key (code for weighable, else the full barcode) with zero
     * counts and an undefined plan, placed in the active cell if there is one; it is stored only
     * when unknown barcodes are allowed.
     */
    private void processUnknownBarcode(NomenclatureBarcodeProcessingState state) {
        EnumSet<ItemChangeFlags> flags = EnumSet.of(ItemChangeFlags.UNKNOWN_BARCODE);

        // The fifth argument is true when no countable attribute descriptors are configured or the
        // scan is weighable.
        NomenclatureItem item =
                new NomenclatureItem(
                        new HashSet<>(Collections.singletonList(state.weighable ? state.code : state.barcode)),
                        0L, Constants.UNDEFINED_PLAN_VALUE, 0L, (getOptions().getCountableAttributesDescriptors() == null || state.weighable),
                        new ArrayList<>());
        if (activeCell != null) item.setCell(activeCell);

        long identifier = Constants.UNDEFINED_IDENTIFIER_VALUE;
        if (getOptions().getAllowUnknownBarcodes()) {
            item.setAmountDelta(state.delta.getRawData());
            try {
                identifier = storage.addNomenclatureItem(item);
            } catch (Exception ex) {
                delegate.dbIoErrorOccurred(ex);
                return;
            }
        } else {
            flags.add(ItemChangeFlags.REJECTED);
        }

        IndexedNomenclatureItem indexedItem = new IndexedNomenclatureItem(identifier, item);
        notifyItemChanged(indexedItem, state.delta, flags);
    }

    /**
     * Validates and saves the delta already set on the item, then notifies with a null delta; e.g.
     * actual 4, delta 2, plan 5 gives 6 > 5, PLAN_EXCEEDED, and a save only when plan excess is
     * allowed.
     */
    private void updateNomenclatureItem(IndexedNomenclatureItem item) {
        EnumSet<ItemChangeFlags> flags = EnumSet.noneOf(ItemChangeFlags.class);

        boolean planExceeded = (item.getActualAmount() + item.getAmountDelta()) > item.getPlannedAmount();
        // An undefined plan is flagged UNKNOWN_BARCODE in place of PLAN_EXCEEDED.
        if (item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE) {
            flags.add(ItemChangeFlags.UNKNOWN_BARCODE);
        } else if (planExceeded) {
            flags.add(ItemChangeFlags.PLAN_EXCEEDED);
        }

        if (!canUpdateNomenclatureItem(item) || planExceeded && !getOptions().getAllowPlanExcess()) {
            flags.add(ItemChangeFlags.REJECTED);
        } else {
            try {
                storage.updateNomenclatureItem(item);
            } catch (Exception ex) {
                delegate.dbIoErrorOccurred(ex);
                return;
            }
        }

        notifyItemChanged(item, null, flags);
    }

    /**
     * Adds the scanned amount to the unsaved delta, e.g. actual 3, delta 1, raw 1 gives target 2
     * and total 5, within a plan of 5; the item's delta changes only when the update is accepted.
     */
    private void updateNomenclatureItem(IndexedNomenclatureItem item, Amount delta) {
        EnumSet<ItemChangeFlags> flags = EnumSet.noneOf(ItemChangeFlags.class);

        long targetDelta = item.getAmountDelta() + delta.getRawData();
        boolean planExceeded = (item.getActualAmount() + targetDelta) > item.getPlannedAmount();
        if (item.getPlannedAmount() == Constants.UNDEFINED_PLAN_VALUE) {
            flags.add(ItemChangeFlags.UNKNOWN_BARCODE);
        } else if (planExceeded) {
            flags.add(ItemChangeFlags.PLAN_EXCEEDED);
        }

        if (!canUpdateNomenclatureItem(item, delta) || planExceeded && !getOptions().getAllowPlanExcess()) {
            flags.add(ItemChangeFlags.REJECTED);
        } else {
            item.setAmountDelta(targetDelta);
            try {
                storage.updateNomenclatureItem(item);
            } catch (Exception ex) {
                delegate.dbIoErrorOccurred(ex);
                return;
            }
        }

        // Listeners receive the scanned amount, not the accumulated delta.
        notifyItemChanged(item, delta, flags);
    }

    private boolean canUpdateNomenclatureItem(IndexedNomenclatureItem item) {
        return canUpdateNomenclatureItem(item, item.getAmountDelta());
    }

    private boolean canUpdateNomenclatureItem(IndexedNomenclatureItem item, Amount delta) {
        return canUpdateNomenclatureItem(item, item.getAmountDelta() + delta.getRawData());
    }

    /**
     * Items never stored carry the undefined identifier and are always refused; absoluteDelta is
     * the whole unsaved delta, not the increment.
     */
    private boolean canUpdateNomenclatureItem(IndexedNomenclatureItem item, long absoluteDelta) {
        if (item.getIdentifier() == Constants.UNDEFINED_IDENTIFIER_VALUE) return false;

        // Compares the counted total, actual amount plus the whole unsaved delta, against the plan.
        boolean planExceeded = (item.getActualAmount() + absoluteDelta > item.getPlannedAmount());
        if (planExceeded && !getOptions().getAllowPlanExcess()) return false;

        return true;
    }

    /**
     * Keeps the first row of each variant as compare sees it, checking every kept row, and strips
     * identifier, cell and amounts so the delegate sees variants rather than per-cell rows.
     */
    private List<IndexedNomenclatureItem> uniqueNomenclatureItems(List<IndexedNomenclatureItem> items) {
        List<IndexedNomenclatureItem> uniqueItems = new ArrayList<>();

        for (IndexedNomenclatureItem item : items) {
            boolean unique = true;
            for (IndexedNomenclatureItem uniqueItem : uniqueItems) {
                if (compare(uniqueItem, item)) {
                    unique = false;
                    break;
                }
            }
            if (!unique) continue;

            // The copy serves only as a template for compare, so its undefined identifier and
            // placeholder amounts are never saved.
            IndexedNomenclatureItem uniqueItem = new IndexedNomenclatureItem(Constants.UNDEFINED_IDENTIFIER_VALUE, item);
            uniqueItem.unsetCell();
            uniqueItem.setActualAmount(-1L);
            uniqueItem.setPlannedAmount(Constants.UNDEFINED_PLAN_VALUE);
            uniqueItem.setAmountDelta(-1L);
            uniqueItems.add(uniqueItem);
        }

        return uniqueItems;
    }

    /**
     * Two rows are the same variant when weighability and attributes agree; cells, amounts and
     * identifiers are ignored.
     */
    private boolean compare(IndexedNomenclatureItem lhs, IndexedNomenclatureItem rhs) {
        if (lhs.isWeighable() != rhs.isWeighable()) return false;
        if (!lhs.getAttributes().equals(rhs.getAttributes())) return false;

        return true;
    }

    /**
     * Storage returns raw totals; Tools wraps them as Amount values.
     */
    public Amount getTotalPlannedAmount() {
        return getTools().constructAmount(getStorage().getTotalPlannedAmount());
    }

    public Amount getTotalPlannedAmount(InventoryOptions.NomenclatureFilter filter) {
        return getTools().constructAmount(getStorage().getTotalPlannedAmount(filter));
    }

    public Amount getTotalActualAmount() {
        return getTools().constructAmount(getStorage().getTotalActualAmount());
    }

    public Amount getTotalActualAmount(InventoryOptions.NomenclatureFilter filter) {
        return getTools().constructAmount(getStorage().getTotalActualAmount(filter));
    }

    public Amount getTotalActualAmountDelta() {
        return getTools().constructAmount(getStorage().getTotalActualAmountDelta());
    }

    public Amount getTotalActualAmountDelta(InventoryOptions.NomenclatureFilter filter) {
        return getTools().constructAmount(getStorage().getTotalActualAmountDelta(filter));
    }

    /**
     * Picks the first candidate at once and ignores every other callback, so prompts and errors go
     * unreported.
     */
    private static class DefaultDelegate implements IInventoryManagerDelegate {
        @Override
        public void clarifyItem(String barcode, List<IndexedNomenclatureItem> items, ItemClarificationHandler clarificationHandler) {
            // Called synchronously, so the scan finishes inside clarifyItem; an empty list would
            // throw here.
            clarificationHandler.onClarified(items.get(0));
        }

        @Override
        public void requestCell(Cell cell) {
        }

        @Override
        public void requestItem(IndexedNomenclatureItem item) {
        }

        @Override
        public void onMissingCell() {
        }

        @Override
        public void dbIoErrorOccurred(Exception error) {
        }

        @Override
        public void unknownErrorOccurred(Exception error) {
        }
    }

}
