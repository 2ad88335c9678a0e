/*
 * Requests the inventory documents for a profile's code, using the configured documents filter and
 * timeout. A failed server status is returned unchanged. Otherwise the response must contain both
 * documents and attribute descriptors before it becomes the result; a response lacking either is
 * thrown as an ASAPError with a readable message. Callers read the documents from the response in
 * the result.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.accounting.InventoryProfile;
import asap.api.thrift.inventory.GetInventoryDocumentsResponse;
import asap.api.thrift.inventory.InventoryService;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.supporting.ASAPError;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;

public class GetInventoryDocumentsTask extends InventoryTaskBase {
    /**
     * Only its code is used, read when the task runs; it must be non-null by then.
     */
    private InventoryProfile profile;

    public GetInventoryDocumentsTask(Context context, InventoryManager manager, InventoryProfile profile) {
        super(context, manager);
        this.profile = profile;
    }

    @Override
    protected Result task() throws Exception {
        InventoryService.Client client = Remote.Inventory.getClient();
        // The filter and timeout are read from Configuration at execution time, not at
        // construction.
        GetInventoryDocumentsResponse response = client.GetInventoryDocuments(ConnectionToken.Inventory.generate(), profile.getCode(), Configuration.DocumentsFiltering.getFilter(), Configuration.Connection.getTimeout());
        client.getInputProtocol().getTransport().close();

        if (!ResponseStatusExtensions.isSucceed(response.getStatus()))
            return new Result(response.getStatus(), response);

        // Consistency is checked only after a success status, so server errors keep their own
        // status instead of this message.
        if (!validateResponse(response))
            throw new ASAPError(getContext().getString(R.string.task_get_inventory_documents_data_inconsistent_message));

        return new Result(response.getStatus(), response);
    }

    private boolean validateResponse(GetInventoryDocumentsResponse response) {
        if (!response.isSetDocuments() || !response.isSetAttributesDescriptors()) return false;
        return true;
    }

    @Override
    protected String getString(int key) {
        switch (key) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_get_inventory_documents_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_get_inventory_documents_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_get_inventory_documents_failed_title);
            default: return super.getString(key);
        }
    }
}
