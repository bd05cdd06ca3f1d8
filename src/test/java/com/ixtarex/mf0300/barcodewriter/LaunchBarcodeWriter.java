package com.ixtarex.mf0300.barcodewriter;

import android.widget.TextView;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.SerialNumberService;

/**
 * The start: runs the stand-in serialnumber service with the barcode that -Dbarcode gives, launches
 * BarcodeWriterActivity as the launcher does, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchBarcodeWriter {

    @Test
    public void launch() throws Exception {
        Path dir = Files.createTempDirectory("sn");
        System.setProperty("local.socket.dir", dir.toString());
        Thread service = new Thread(new SerialNumberService(dir.resolve("serialnumber"), System.getProperty("barcode", "MF7410GQ01012")));
        service.setDaemon(true);
        service.start();

        BarcodeWriterActivity activity = Robolectric.buildActivity(BarcodeWriterActivity.class).setup().get();
        System.out.println(activity.getTitle());
        System.out.println(((TextView) activity.findViewById(R.id.msgInfo)).getText());
    }
}
