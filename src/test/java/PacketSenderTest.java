/*
 * Checks PacketSender's length-prefixed framing against a loopback socket that acts as the server.
 * An outgoing body must arrive as a 4-byte length followed by the same bytes. Two frames written
 * back to back must come out of Jobs.awaitReceive as two separate bodies, in order. Closing the
 * peer must then end in Jobs.awaitDisconnected.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class PacketSenderTest {

    @Test
    public void framesEachMessageBothWays() throws Exception {
        // Port 0 picks a free port, and the loopback address keeps the listener local to this one
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new PacketSender(null, "127.0.0.1:" + server.getLocalPort());
            assertTrue(PacketSender.connect((byte) 1, true));
            try (Socket peer = server.accept()) {
                byte[] body = {0x03, (byte) 0xe9, 1, 2, 3};
                PacketSender.send(body);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                assertEquals(5, in.readInt());
                byte[] got = new byte[5];
                in.readFully(got);
                assertArrayEquals(body, got);

                DataOutputStream out = new DataOutputStream(peer.getOutputStream());
                out.writeInt(3);
                out.write(new byte[] {0x03, (byte) 0xe9, 7});
                // Both frames go out in one flush, so only the length prefixes separate them on
                // the client's side.
                out.writeInt(2);
                out.write(new byte[] {0x03, (byte) 0xfb});
                out.flush();
                assertArrayEquals(new byte[] {0x03, (byte) 0xe9, 7}, Jobs.awaitReceive());
                assertArrayEquals(new byte[] {0x03, (byte) 0xfb}, Jobs.awaitReceive());
            }
            // The peer socket is already closed by its try block, and the client must report the
            // disconnect before the listener closes.
            Jobs.awaitDisconnected();
        }
    }
}
