/*
 * Stand-in for the Sunmi printer SDK (a device; no registry serves it): what ReceiptPrinter calls.
 * The paper is the folder files/printer/: each printed bitmap comes out there as one PNG file,
 * receipt-1.png, receipt-2.png and so on. The callbacks are not used; the code passes null.
 */
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SunmiPrinterService {
    private final File paper;

    SunmiPrinterService(Context context) {
        paper = new File(context.getFilesDir(), "printer");
    }

    // the bitmap comes already laid out, so the head needs no setup and no alignment
    public void printerInit(Object callback) {}

    public void setAlignment(int alignment, Object callback) {}

    public void printBitmap(Bitmap bitmap, Object callback) throws IOException {
        if (!paper.isDirectory() && !paper.mkdirs()) throw new IOException("no paper: " + paper);
        String[] printed = paper.list();
        File out = new File(paper, "receipt-" + (printed == null ? 1 : printed.length + 1) + ".png");
        try (FileOutputStream f = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    // feeding blank paper leaves nothing to see
    public void lineWrap(int lines, Object callback) {}
}
