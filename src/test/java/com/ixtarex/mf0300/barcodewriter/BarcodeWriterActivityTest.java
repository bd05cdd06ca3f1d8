/*
 * Tests BarcodeWriterActivity under Robolectric by driving its views and checking the label,
 * result text and colours, with a SerialNumberService thread answering on a Unix domain socket
 * named "serialnumber" in a temporary folder for each test. Before each test, the system property
 * "local.socket.dir" is pointed at that folder, which is where ShadowLocalSocket resolves socket
 * names. A test that wants a barcode must start the service before launching, because the activity
 * reads it during setup. Without a service, the connection finds no socket at that path.
 */
package com.ixtarex.mf0300.barcodewriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import stubs.SerialNumberService;

@RunWith(RobolectricTestRunner.class)
public class BarcodeWriterActivityTest {

    @Rule
    public TemporaryFolder sockets = new TemporaryFolder();

    @Before
    public void pointSocketsAtTemporaryFolder() {
        // Must happen before launch(), because the socket is looked up when connecting. The
        // TemporaryFolder rule has already created the root by the time @Before runs.
        System.setProperty("local.socket.dir", sockets.getRoot().toString());
    }

    private void startService(String barcode) throws IOException {
        // The constructor binds the socket before the thread starts. A connect made right after
        // this therefore queues on the bound socket even if accept() has not run yet.
        Thread service = new Thread(new SerialNumberService(sockets.getRoot().toPath().resolve("serialnumber"), barcode));
        // A daemon thread, so its loop blocked in accept() does not keep the JVM running after the
        // tests end.
        service.setDaemon(true);
        service.start();
    }

    private static BarcodeWriterActivity launch() {
        // setup() takes the activity through create, start and resume, so the startup read of the
        // barcode has finished when this returns.
        return Robolectric.buildActivity(BarcodeWriterActivity.class).setup().get();
    }

    private static TextView text(BarcodeWriterActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    private static void write(BarcodeWriterActivity activity, String barcode) {
        text(activity, R.id.targetBarcode).setText(barcode);
        // The id name is used exactly as the layout declares it.
        activity.findViewById(R.id.btnWrireBarcode).performClick();
    }

    @Test
    public void opensWithVersionTitleDefaultTargetAndTheServiceBarcode() throws IOException {
        startService("MF0300SN00001");
        BarcodeWriterActivity activity = launch();
        assertEquals("MF0300 Barcode Writer 1.0", activity.getTitle().toString());
        assertEquals("MF7410GQ01012", text(activity, R.id.targetBarcode).getText().toString());
        assertEquals("Current barcode : MF0300SN00001", text(activity, R.id.msgInfo).getText().toString());
    }

    @Test
    public void writeStoresTheBarcodeInTheServiceAndShowsItReRead() throws IOException {
        startService("MF0300SN00001");
        BarcodeWriterActivity activity = launch();
        write(activity, "MF0300SN00002");
        TextView result = text(activity, R.id.resultMessage);
        assertEquals("Succeed to write barcode.", result.getText().toString());
        assertEquals(Color.BLUE, result.getCurrentTextColor());
        assertEquals("Current barcode : MF0300SN00002", text(activity, R.id.msgInfo).getText().toString());
        // A fresh activity reads the barcode again, which shows the new value is held by the
        // service and not only by the first activity's views.
        assertEquals("Current barcode : MF0300SN00002", text(launch(), R.id.msgInfo).getText().toString());
    }

    @Test
    public void withNoServiceTheLabelReadsNullAndWriteFails() {
        BarcodeWriterActivity activity = launch();
        // With nothing bound at the socket path, the label ends in the text "null".
        assertEquals("Current barcode : null", text(activity, R.id.msgInfo).getText().toString());
        write(activity, "MF0300SN00002");
        TextView result = text(activity, R.id.resultMessage);
        assertEquals("Fail to write barcode.", result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
    }

    @Test
    public void writeFailsWhenTheConnectionBreaksAfterTheConnect() throws IOException {
        BarcodeWriterActivity activity = launch();
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        // Binds the same path the service would use, so the activity connects to this server
        // instead.
        server.bind(UnixDomainSocketAddress.of(sockets.getRoot().toPath().resolve("serialnumber")));
        Thread breaker = new Thread(() -> {
            // Closing with the command half read resets the connection.
            while (true) {
                try (SocketChannel client = server.accept()) {
                    client.read(ByteBuffer.allocate(1));
                } catch (IOException e) {
                    // A failed accept or read ends the thread. Otherwise it keeps accepting one
                    // connection after another.
                    return;
                }
            }
        });
        breaker.setDaemon(true);
        breaker.start();
        write(activity, "MF0300SN00002");
        assertEquals("Fail to write barcode.", text(activity, R.id.resultMessage).getText().toString());
    }

    @Test
    public void emptyTargetIsRejected() {
        BarcodeWriterActivity activity = launch();
        write(activity, "");
        TextView result = text(activity, R.id.resultMessage);
        assertEquals("Target barcode is empty!", result.getText().toString());
        assertEquals(Color.RED, result.getCurrentTextColor());
    }

    @Test
    public void exitFinishesTheActivity() {
        BarcodeWriterActivity activity = launch();
        activity.findViewById(R.id.btnExit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuHoldsSettingsAndHandlesIt() {
        BarcodeWriterActivity activity = launch();
        Menu menu = new RoboMenu(activity);
        // RoboMenu gives the activity a menu to inflate into without any real window.
        assertTrue(activity.onCreateOptionsMenu(menu));
        MenuItem settings = menu.findItem(R.id.action_settings);
        assertEquals("Settings", settings.getTitle().toString());
        // Handling the settings item returns true.
        assertTrue(activity.onOptionsItemSelected(settings));
    }
}
