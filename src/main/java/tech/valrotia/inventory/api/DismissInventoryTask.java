/*
 * Asks the inventory service to dismiss the current inventory and, only when the server reports
 * success, dismisses it locally through the InventoryManager. A local failure does not change the
 * task result: it is kept in ioError, and the result still carries the server status. After
 * completion, callers must check hasIoError to learn that local state was not cleared.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.inventory.DismissInventoryResponse;
import asap.api.thrift.inventory.InventoryService;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;

public class DismissInventoryTask extends InventoryTaskBase {

    public DismissInventoryTask(Context context, InventoryManager manager) {
        super(context, manager);
    }

    @Override
    protected Result task() throws Exception {
        InventoryService.Client client = Remote.Inventory.getClient();
        DismissInventoryResponse response = client.DismissInventory(ConnectionToken.Inventory.generate(), Configuration.Connection.getTimeout());
        client.getInputProtocol().getTransport().close();

        // A failed server status returns before local state is touched, so the local inventory
        // data stays when the server refuses.
        if (!ResponseStatusExtensions.isSucceed(response.getStatus()))
            return new Result(response.getStatus(), response);

        try {
            getManager().dismiss();
        } catch (Exception ex) {
            // Stored rather than thrown, so the task still reports the server's success while
            // exposing the local error.
            ioError = ex;
        }

        return new Result(response.getStatus(), response);
    }

    @Override
    protected String getString(int key) {
        switch (key) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_dismiss_inventory_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_dismiss_inventory_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_dismiss_inventory_failed_title);
            case STRING_DEFAULT_SUCCEED_MESSAGE: return getContext().getString(R.string.task_dismiss_inventory_succeed_message);
            default: return super.getString(key);
        }
    }
}
