/*
 * Stand-in for the Sunmi printer SDK (a device; no registry serves it): what ReceiptPrinter calls.
 * Binds to the built-in printer, which exists when the printer service package is installed; the
 * service arrives later on the main looper, as a real bind does.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class InnerPrinterManager {
    static final String SERVICE_PACKAGE = "woyou.aidlservice.jidou";
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() { return INSTANCE; }

    /** False when the device has no printer service to bind to. */
    public boolean bindService(Context context, InnerPrinterCallback callback) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        SunmiPrinterService service = new SunmiPrinterService(context);
        new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(service));
        return true;
    }
}
