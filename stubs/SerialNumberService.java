// Stand-in for the MF0300 device's "serialnumber" service, which the device itself runs and which
// is not rebuilt here. It listens on a Unix domain socket, keeps one barcode, and answers one request
// a connection: "cmd::get::" with the stored barcode, "cmd::set::<barcode>" by storing it, each reply
// ending with a NUL.
// Run: SerialNumberService <socket path> <first barcode>
package stubs;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public class SerialNumberService implements Runnable {

    private final ServerSocketChannel server;
    private String barcode;

    public SerialNumberService(Path socket, String barcode) throws IOException {
        this.barcode = barcode;
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
    }

    public static void main(String[] args) throws IOException {
        new SerialNumberService(Path.of(args[0]), args[1]).run();
    }

    @Override
    public void run() {
        while (server.isOpen()) {
            try (SocketChannel client = server.accept()) {
                // The device's client sends a request in one write with no terminator.
                ByteBuffer request = ByteBuffer.allocate(256);
                client.read(request);
                String command = new String(request.array(), 0, request.position(), StandardCharsets.UTF_8);
                if (command.startsWith("cmd::set::")) {
                    barcode = command.substring("cmd::set::".length());
                }
                client.write(ByteBuffer.wrap((barcode + "\0").getBytes(StandardCharsets.UTF_8)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
