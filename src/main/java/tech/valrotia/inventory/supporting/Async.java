package tech.valrotia.inventory.supporting;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public final class Async {
    private Async() {}

    /**
     * Runs task() off the main thread behind a progress dialog, then reports on the main thread
     * through onComplete, with succeed false when task() threw.
     */
    public abstract static class Task {
        private Context context;
        private String progressMessage;
        private boolean cancelable;
        private Exception exception;

        public Task(Context context, String progressMessage, boolean cancelable) {
            this.context = context;
            this.progressMessage = progressMessage;
            this.cancelable = cancelable;
        }

        public void execute() {
            this.exception = null;

            final ProgressDialog dialog = new ProgressDialog(this.context);
            dialog.setMessage(this.progressMessage);
            dialog.setCancelable(this.cancelable);
            dialog.show();

            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        Task.this.task();
                        return true;
                    } catch (Exception ex) {
                        Task.this.exception = ex;
                        return false;
                    }
                }

                @Override
                protected void onPostExecute(Boolean succeed) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Task.this.onComplete(succeed);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        public Exception getException() {
            return this.exception;
        }

        protected abstract void task() throws Exception;

        protected abstract void onComplete(boolean succeed);
    }
}
