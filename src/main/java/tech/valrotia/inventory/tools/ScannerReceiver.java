/*
 * Base receiver for a hardware scanner's scan-result broadcast. A subclass implements onScanned
 * and registers itself on a context. Each broadcast carrying bytes under "scan_result_one_bytes"
 * is decoded as GBK text and passed to onScanned. Registration errors are swallowed, so
 * unregistering twice or before registering fails silently.
 */
package tech.valrotia.inventory.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.UnsupportedEncodingException;

public abstract class ScannerReceiver extends BroadcastReceiver {
    // PRIVATE PROPERTIES ---------------------------------------------------------------------------------------------------------------
    private IntentFilter iFilter = new IntentFilter("com.android.action.SEND_SCAN_RESULT");

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // Repeats the filter's action check, so only scan-result broadcasts are handled.
        if (intent.getAction().equals("com.android.action.SEND_SCAN_RESULT")) {
            byte[] byteCode = intent.getByteArrayExtra("scan_result_one_bytes");
            String barcode = null;
            // A broadcast without the byte extra produces no callback.
            if (byteCode != null) {
                try {
                    // If the GBK charset is unsupported, the exception is caught and the scan is
                    // dropped without calling onScanned.
                    barcode = new String(byteCode, "GBK");
                    onScanned(barcode);
                } catch (UnsupportedEncodingException e) {
                }
            }
        }
    }
    public void registerReceiver(Context context)
    {
        try {
            // The same filter instance is reused on every registration.
            context.registerReceiver(this, iFilter);
        } catch (Exception ignored) {}
    }
    public void unregisterReceiver(Context context)
    {
        try {
            context.unregisterReceiver(this);
        } catch (Exception ignored) {}
    }

    // PUBLIC ABSTRACT METHODS -------------------------------------------------------------------------------------------------------------
    public abstract void onScanned(String barcode);
}
