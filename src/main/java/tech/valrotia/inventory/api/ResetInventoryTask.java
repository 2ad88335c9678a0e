/*
 * Asks the remote inventory service to reset the inventory and, once the reply status succeeds,
 * resets the local state through the manager. The transport is closed after the single call. A
 * failing status is returned at once without touching local data. getString maps the shared text
 * ids to reset-specific strings.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.inventory.InventoryService;
import asap.api.thrift.inventory.ResetInventoryResponse;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;

public class ResetInventoryTask extends InventoryTaskBase {
    public ResetInventoryTask(Context context, InventoryManager manager) {
        super(context, manager);
    }

    @Override
    protected Remote.Task.Result task() throws Exception {
        InventoryService.Client client = Remote.Inventory.getClient();
        ResetInventoryResponse response = client.ResetInventory(ConnectionToken.Inventory.generate(), Configuration.Connection.getTimeout());
        client.getInputProtocol().getTransport().close();
        // On a failing status the local reset is skipped, so local data stays as it was.
        if (!ResponseStatusExtensions.isSucceed(response.getStatus())) return new Remote.Task.Result(response.getStatus(), response);
        try {
            getManager().reset();
        } catch (Exception ex) {
            // A failure of the local reset is stored in ioError rather than thrown. The result
            // still carries the server's status and response.
            ioError = ex;
        }
        return new Remote.Task.Result(response.getStatus(), response);
    }

    @Override
    protected String getString(int id) {
        switch (id) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_reset_inventory_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_reset_inventory_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_reset_inventory_failed_title);
            case STRING_DEFAULT_SUCCEED_MESSAGE: return getContext().getString(R.string.task_reset_inventory_succeed_message);
            default: return super.getString(id);
        }
    }
}
