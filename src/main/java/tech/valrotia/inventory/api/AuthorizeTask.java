/*
 * Runs an Authorize call against the accounting service as a Remote.Task. The token is generated
 * from the given credentials, and the response status and body become the task result. It supplies
 * the progress, success and failure titles shown for the call.
 */
package tech.valrotia.inventory.api;

import android.content.Context;

import asap.api.thrift.Credentials;
import asap.api.thrift.accounting.AccountingService;
import asap.api.thrift.accounting.AuthorizeResponse;

import tech.valrotia.inventory.R;
import tech.valrotia.inventory.supporting.ConnectionToken;
import tech.valrotia.inventory.supporting.Remote;

public class AuthorizeTask extends Remote.Task {
    /**
     * Read only when task() runs, so whatever value the field holds at that moment is the one
     * sent.
     */
    protected Credentials credentials;

    public AuthorizeTask(Context context, Credentials credentials) {
        super(context);
        this.credentials = credentials;
    }

    @Override
    protected Result task() throws Exception {
        AccountingService.Client client = Remote.Accounting.getClient();
        AuthorizeResponse response = client.Authorize(ConnectionToken.Accounting.generate(credentials));
        // The response is already fully read, so closing the transport here does not affect the
        // Result returned below.
        client.getInputProtocol().getTransport().close();

        return new Result(response.getStatus(), response);
    }

    @Override
    protected String getString(int key) {
        // Without a STRING_DEFAULT_SUCCEED_MESSAGE case the success message is the base text.
        switch(key) {
            case STRING_PROGRESS_TITLE: return getContext().getString(R.string.task_authorize_progress_title);
            case STRING_SUCCEED_TITLE: return getContext().getString(R.string.task_authorize_succeed_title);
            case STRING_FAILED_TITLE: return getContext().getString(R.string.task_authorize_failed_title);
            default: return super.getString(key);
        }
    }
}
