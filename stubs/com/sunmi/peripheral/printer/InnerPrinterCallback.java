/*
 * Stand-in for the Sunmi printer SDK (a device; no registry serves it): what ReceiptPrinter calls.
 * The callback through which InnerPrinterManager hands over the bound printer service.
 */
package com.sunmi.peripheral.printer;

public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
