/*
 * Opens blocking Thrift binary-protocol clients for the Inventory and Accounting services. Task is
 * a base for running a remote call in the background. A subclass implements task() to make the
 * call and return a Result, and execute() clears the last exception and starts an Async.Task with
 * a progress message. If the call threw, the exception is logged to Crashlytics and shown through
 * onError. Otherwise an alert built from the response status may be shown, and its OK button then
 * dispatches to onSucceed or onFailed.
 */
package tech.valrotia.inventory.supporting;

import android.app.AlertDialog;
import android.content.Context;

import asap.api.thrift.ResponseStatus;
import asap.api.thrift.accounting.AccountingService;
import asap.api.thrift.inventory.InventoryService;

import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

import tech.valrotia.inventory.App;
import tech.valrotia.inventory.Configuration;
import tech.valrotia.inventory.R;
import tech.valrotia.inventory.supporting.extensions.ResponseStatusExtensions;
import tech.valrotia.inventory.tools.AlertsFabric;

public final class Remote {
    private Remote() {}

    public static final class Inventory {
        private Inventory() {}

        /**
         * Each call opens a new socket to the configured host and inventory port and waits up to
         * 10 seconds (10000 ms) to connect. The returned client owns that open socket, and nothing
         * here closes it.
         */
        public static InventoryService.Client getClient() throws TTransportException {
            TSocket socket = new TSocket(Configuration.Connection.getHost(), Configuration.Connection.getInventoryPort());
            socket.setConnectTimeout(10000);
            socket.open();
            TProtocol protocol = new TBinaryProtocol(socket);

            return new InventoryService.Client(protocol);
        }
    }

    public static final class Accounting {
        private Accounting() {}

        /**
         * Works like Inventory.getClient but uses the accounting port.
         */
        public static AccountingService.Client getClient() throws TTransportException {
            TSocket socket = new TSocket(Configuration.Connection.getHost(), Configuration.Connection.getAccountingPort());
            socket.setConnectTimeout(10000);
            socket.open();
            TProtocol protocol = new TBinaryProtocol(socket);

            return new AccountingService.Client(protocol);
        }
    }

    abstract public static class Task {
        /**
         * Result is a non-static inner class, so it must be created through a Task instance, for
         * example new Result(status, data) inside task().
         */
        public class Result {
            private ResponseStatus status;
            private Object data;

            public Result() {
                this(null);
            }

            public Result(ResponseStatus status) {
                this(status, null);
            }

            public Result(ResponseStatus status, Object data) {
                this.status = status;
                this.data = data;
            }

            public ResponseStatus getStatus() {
                return this.status;
            }

            public void setStatus(ResponseStatus status) {
                this.status = status;
            }

            public Object getData() {
                return this.data;
            }

            public void setData(Object data) {
                this.data = data;
            }
        }

        /**
         * Connects to Async.Task. The background step stores the Result that task() returns, and
         * onComplete hands it back to the outer Task.
         */
        private class AsyncTask extends Async.Task {
            private Result result;

            AsyncTask(Context context, String progressMessage, boolean cancelable) {
                super(context, progressMessage, cancelable);
            }

            @Override
            protected void task() throws Exception {
                this.result = Task.this.task();
            }

            @Override
            protected void onComplete(boolean succeed) {
                // On failure the exception is reported and kept in lastException, and the result
                // is cleared, so Task.onComplete takes the error path.
                if (!succeed) {
                    Crashlytics.logException(this.getException());
                    this.getException().printStackTrace();
                    Task.this.lastException = this.getException();
                    this.result = null;
                }

                Task.this.onComplete(this.result);
            }
        }

        private Context context;
        private boolean cancelable;

        protected static final int STRING_PROGRESS_TITLE        = 1;
        protected static final int STRING_SUCCEED_TITLE         = 2;
        protected static final int STRING_FAILED_TITLE          = 3;
        protected static final int STRING_DEFAULT_SUCCEED_MESSAGE = 4;
        protected static final int STRING_DEFAULT_FAILED_MESSAGE = 5;

        /**
         * Filled once when the class loads, so App.getContext() must already be usable at that
         * point. The default succeed message is stored as null.
         */
        private static final Map<Integer, String> defaultStrings = new HashMap<>();
        static {
            defaultStrings.put(STRING_PROGRESS_TITLE, App.getContext().getString(R.string.remote_task_progress_title));
            defaultStrings.put(STRING_SUCCEED_TITLE, App.getContext().getString(R.string.remote_task_succeed_title));
            defaultStrings.put(STRING_FAILED_TITLE, App.getContext().getString(R.string.remote_task_failed_title));
            defaultStrings.put(STRING_DEFAULT_SUCCEED_MESSAGE, null);
            defaultStrings.put(STRING_DEFAULT_FAILED_MESSAGE, App.getContext().getString(R.string.pita));
        }

        private Exception lastException;

        public Task(Context context) {
            this(context, false);
        }

        public Task(Context context, boolean cancelable) {
            this.context = context;
            this.cancelable = cancelable;
        }

        /**
         * Clearing first means a Task object can be run again without an earlier exception leaking
         * into the new run.
         */
        public void execute() {
            this.cleanup();

            new AsyncTask(this.context, this.getString(STRING_PROGRESS_TITLE), this.cancelable).execute();
        }

        private void cleanup() {
            this.lastException = null;
        }

        abstract protected Result task() throws Exception;

        protected void onComplete(final Result result) {
            // lastException is set only when task() threw, and result is null then, so the status
            // checks below are skipped.
            if (this.lastException != null) {
                this.onError(this.lastException);
            } else {
                Runnable completion = new Runnable() {
                    @Override
                    public void run() {
                        if (ResponseStatusExtensions.isSucceed(result.getStatus())) {
                            Task.this.onSucceed(result);
                        } else {
                            Task.this.onFailed(result);
                        }
                    }
                };

                // With an alert, dispatch waits until the user taps OK. Without one, it runs at
                // once.
                AlertDialog alert = this.constructCompletionAlert(result, completion);
                if (alert != null) {
                    alert.show();
                } else {
                    completion.run();
                }
            }
        }

        protected void onSucceed(Result result) {}

        protected void onFailed(Result result) {}

        /**
         * Transport failures, such as a connect timeout, get the server-unreachable message. Other
         * exceptions pass a null message to the alert factory.
         */
        protected void onError(Exception e) {
            String errorMessage = null;
            if (e instanceof TTransportException) {
                errorMessage = this.context.getString(R.string.server_unreachable);
            }
            AlertsFabric.getExceptionAlert(this.context, this.getString(STRING_FAILED_TITLE), errorMessage, e).show();
        }

        public Context getContext() {
            return this.context;
        }

        public boolean isCancelable() {
            return this.cancelable;
        }

        public Exception getLastException() {
            return this.lastException;
        }

        protected AlertDialog constructCompletionAlert(Result result, Runnable completion) {
            // The two defaults come from getString, so subclasses that override getString change
            // the fallback texts.
            String message = ResponseStatusExtensions.extractMessage(result.getStatus(), this.getString(STRING_DEFAULT_SUCCEED_MESSAGE), this.getString(STRING_DEFAULT_FAILED_MESSAGE));
            // A null message means no alert, and onComplete then dispatches straight away.
            if (message == null) {
                return null;
            }

            String title;
            if (ResponseStatusExtensions.isSucceed(result.getStatus())) {
                title = this.getString(STRING_SUCCEED_TITLE);
            } else {
                title = this.getString(STRING_FAILED_TITLE);
            }

            return AlertsFabric.getAlert(this.context, title, message, new AlertsFabric.Action(this.context.getString(R.string.ok), completion));
        }

        /**
         * Returns null for unknown keys and for the default succeed message.
         */
        protected String getString(int key) {
            return defaultStrings.get(key);
        }
    }
}
