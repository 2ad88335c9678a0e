/*
 * Downloads the data for an inventory session, checks it for consistency and hands it to
 * InventoryManager.start as a Dataset. task() calls FetchInventoryData and returns a failed server
 * status unchanged. Otherwise it runs storeInventoryData, which validates first and then copies
 * cells, nomenclature, attribute descriptors and options into the dataset. If storing throws, the
 * task sends a dismiss request for the server session, ignores any error from it, and rethrows the
 * original exception.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.inventory.AddressedStorageOptions;
import asap.api.thrift.inventory.FetchInventoryDataResponse;
import asap.api.thrift.inventory.InventoryService;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.NomenclatureItem;
import asap.api.thrift.inventory.Options;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.supporting.ASAPError;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;

public class FetchInventoryDataTask extends InventoryTaskBase {
    /**
     * Sent with the fetch request and also recorded in the dataset options, so the manager knows
     * which session the data belongs to.
     */
    private InventorySession inventorySession;

    public FetchInventoryDataTask(Context context, InventoryManager manager, InventorySession inventorySession) {
        super(context, manager);
        this.inventorySession = inventorySession;
    }

    @Override
    protected Result task() throws Exception {
        InventoryService.Client client = Remote.Inventory.getClient();
        FetchInventoryDataResponse response = client.FetchInventoryData(ConnectionToken.Inventory.generate(), inventorySession, Configuration.Connection.getTimeout());
        client.getInputProtocol().getTransport().close();

        if (!ResponseStatusExtensions.isSucceed(response.getStatus()))
            return new Result(response.getStatus(), response);

        // Taken only when the status carries a session. Without one, a storing failure is rethrown
        // with no dismiss attempt.
        String sessionId = null;
        if (response.getStatus().isSetSession())
            sessionId = response.getStatus().getSession();

        try {
            storeInventoryData(response);
        } catch (Exception ex) {
            if (sessionId != null) {
                try {
                    // Uses a new client and a token generated from the session id. Its failure is
                    // swallowed, so the exception rethrown below is always the storing error.
                    Remote.Inventory.getClient().DismissInventory(ConnectionToken.Inventory.generate(sessionId), Configuration.Connection.getTimeout());
                } catch (Exception e) { }
            }
            throw ex;
        }

        return new Result(response.getStatus(), response);
    }

    private void storeInventoryData(FetchInventoryDataResponse response) throws Exception {
        // Validation runs before any dataset is built. An inconsistent response therefore never
        // reaches the manager and surfaces as an ASAPError with a readable message.
        if (!validateResponse(response))
            throw new ASAPError(getContext().getString(R.string.task_fetch_inventory_data_inconsistent_message));

        InventoryManager.Dataset dataset = new InventoryManager.Dataset();
        dataset.options.connectionSessionId = response.getStatus().getSession();
        dataset.options.inventorySession = inventorySession;

        // Optional fields are copied only when set; otherwise the Dataset keeps its own initial
        // values.
        if (response.isSetCells())
            dataset.cells = response.getCells();

        // Copied unconditionally because validateNomenclature has already required the
        // nomenclature to be set.
        dataset.nomenclature = response.getNomenclature();

        if (response.isSetCountableAttributesDescriptors())
            dataset.countableAttributesDescriptors = response.getCountableAttributesDescriptors();

        if (response.isSetWeighableAttributesDescriptors())
            dataset.weighableAttributesDescriptors = response.getWeighableAttributesDescriptors();

        // getOptions is safe here because validateOptions rejected responses without options.
        dataset.options.decimalPlaces = response.getOptions().getDecimalPlaces();
        dataset.options.allowUnknownBarcodes = response.getOptions().isAllowUnknownBarcodes();
        dataset.options.allowPlanExcess = response.getOptions().isAllowPlanExcess();
        dataset.options.alwaysAllowFractionalAmount = response.getOptions().isAlwaysAllowFractionalAmount();

        if (response.getOptions().isSetWeighableBarcodeMasks())
            dataset.options.weighableBarcodeMasks = response.getOptions().getWeighableBarcodeMasks();

        if (response.getOptions().isSetAddressedStorageOptions())
            dataset.options.addressedStorageOptions = response.getOptions().getAddressedStorageOptions();

        try {
            // If start fails, reset tries to clear any partial state and its own errors are
            // ignored. The original exception is wrapped as the cause, and task() then dismisses
            // the server session.
            getManager().start(dataset);
        } catch (Exception ex) {
            try {
                getManager().reset();
            } catch (Exception e) { }
            throw new ASAPError(getContext().getString(R.string.task_fetch_inventory_data_store_failed), ex);
        }
    }

    private boolean validateResponse(FetchInventoryDataResponse response) {
        // Options are checked first because validateNomenclature reads getOptions() and relies on
        // it being set.
        if (!validateOptions(response)) return false;
        if (!validateNomenclature(response)) return false;
        return true;
    }

    private boolean validateOptions(FetchInventoryDataResponse response) {
        if (!response.isSetOptions()) return false;
        Options options = response.getOptions();

        // Unknown barcodes are allowed only together with plan excess. For example,
        // allowPlanExcess false with allowUnknownBarcodes true is rejected.
        if (!options.isAllowPlanExcess() && options.isAllowUnknownBarcodes()) return false;
        if (!validateAddressedStorageOptions(response)) return false;

        return true;
    }

    private boolean validateAddressedStorageOptions(FetchInventoryDataResponse response) {
        // Addressed storage options and cells must be both present or both absent. Without
        // addressed storage, the remaining rules here do not apply.
        if (response.getOptions().isSetAddressedStorageOptions() != response.isSetCells()) return false;
        if (!response.getOptions().isSetAddressedStorageOptions()) return true;

        // Addressed storage rules out weighable attribute descriptors.
        if (response.isSetWeighableAttributesDescriptors()) return false;

        AddressedStorageOptions options = response.getOptions().getAddressedStorageOptions();

        // Updating cells requires plan excess to be allowed.
        if (options.isUpdateCells() && !response.getOptions().isAllowPlanExcess()) return false;

        // A route requires cell updates, plan excess and unknown barcodes all to be off.
        if (options.isRouteEnabled()) {
            if (options.isUpdateCells()) return false;
            if (response.getOptions().isAllowPlanExcess()) return false;
            if (response.getOptions().isAllowUnknownBarcodes()) return false;
        }

        return true;
    }

    private boolean validateNomenclature(FetchInventoryDataResponse response) {
        if (!response.isSetNomenclature()) return false;
        // At least one descriptor set must be present, even before the items are looked at.
        if (!response.isSetCountableAttributesDescriptors() && !response.isSetWeighableAttributesDescriptors()) return false;

        boolean cellsRequired = false;

        if (response.getOptions().isSetAddressedStorageOptions())
            cellsRequired = !response.getOptions().getAddressedStorageOptions().isUpdateCells();

        boolean containsCountableItems = false;
        boolean containsWeighableItems = false;
        for (NomenclatureItem item: response.getNomenclature()) {
            if (cellsRequired && !item.isSetCell())
                return false;

            if (item.isWeighable())
                containsWeighableItems = true;
            else
                containsCountableItems = true;

            if (containsCountableItems && containsWeighableItems)
                break;
        }

        // Each item kind that occurs needs its own descriptor set. For example, all-weighable
        // items with only countable descriptors fail. An empty nomenclature passes, because
        // neither flag is set.
        if (containsCountableItems && !response.isSetCountableAttributesDescriptors()) return false;
        if (containsWeighableItems && !response.isSetWeighableAttributesDescriptors()) return false;

        return true;
    }

    @Override
    protected String getString(int key) {
        switch (key) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_fetch_inventory_data_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_fetch_inventory_data_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_fetch_inventory_data_failed_title);
            default: return super.getString(key);
        }
    }
}
