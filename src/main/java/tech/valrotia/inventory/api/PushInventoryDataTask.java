/*
 * Uploads the locally modified nomenclature items of the current inventory session to the remote
 * inventory service, then lets the manager finish the inventory locally. task() reads the session
 * from the manager's options and sends the items with a fresh connection token and the configured
 * timeout. The local finish step runs only when the reply status succeeds. getString maps the
 * shared text ids to push-specific strings.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.inventory.InventoryService;
import asap.api.thrift.inventory.InventorySession;
import asap.api.thrift.inventory.NomenclatureItem;
import asap.api.thrift.inventory.PushInventoryDataResponse;

import java.util.ArrayList;
import java.util.List;

import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.engine.InventoryManager;
import tech.valrotia.inventory.engine.model.InventoryOptions;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;

public class PushInventoryDataTask extends InventoryTaskBase {
    public PushInventoryDataTask(Context context, InventoryManager manager) {
        super(context, manager);
    }

    @Override
    protected Remote.Task.Result task() throws Exception {
        InventorySession session = getManager().getOptions().getInventorySession();
        // Wrapped in a new ArrayList, so the call receives its own List copy of the items the
        // storage returns for the Modified filter.
        List<NomenclatureItem> nomenclature = new ArrayList<NomenclatureItem>(getManager().getStorage().getNomenclature(InventoryOptions.NomenclatureFilter.Modified));
        InventoryService.Client client = Remote.Inventory.getClient();
        PushInventoryDataResponse response = client.PushInventoryData(ConnectionToken.Inventory.generate(), session, nomenclature, Configuration.Connection.getTimeout());
        // The transport is closed right after the single call and before the status is checked, so
        // both the success and the failure return follow the close.
        client.getInputProtocol().getTransport().close();
        if (!ResponseStatusExtensions.isSucceed(response.getStatus())) return new Remote.Task.Result(response.getStatus(), response);
        try {
            // Items the server reports as failed go to finish so the manager can handle them
            // separately. A missing or empty list takes the plain finish path.
            if (response.isSetFailedItems() && !response.getFailedItems().isEmpty()) getManager().finish(response.getFailedItems());
            else getManager().finish();
        } catch (Exception ex) {
            // A local failure while finishing is stored in ioError instead of being thrown, so the
            // server's successful status is still returned with the response.
            ioError = ex;
        }
        return new Remote.Task.Result(response.getStatus(), response);
    }

    @Override
    protected String getString(int id) {
        switch (id) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_push_inventory_data_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_push_inventory_data_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_push_inventory_data_failed_title);
            case STRING_DEFAULT_SUCCEED_MESSAGE: return getContext().getString(R.string.task_push_inventory_data_succeed_message);
            default: return super.getString(id);
        }
    }
}
