import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import javax.microedition.io.Connection;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorImpl;

public class PacketSenderTest {

    @Test
    public void framesEachMessageBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new PacketSender(null, "127.0.0.1:" + server.getLocalPort());
            assertTrue(PacketSender.trySend((byte) 1, true));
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
                out.writeInt(2);
                out.write(new byte[] {0x03, (byte) 0xfb});
                out.flush();
                assertArrayEquals(new byte[] {0x03, (byte) 0xe9, 7}, Jobs.awaitReceive());
                assertArrayEquals(new byte[] {0x03, (byte) 0xfb}, Jobs.awaitReceive());
            }
            Jobs.awaitDisconnected();
        }
    }

    @Test
    public void retryRunnerMakesTwoAttemptsThenStops() throws Exception {
        final int[] attempts = {0};
        ConnectorAdapter counting = new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws java.io.IOException {
                attempts[0]++;
                return new ConnectorImpl().open(name, mode, timeouts);
            }
        };
        ImplFactory.registerGCF("socket", counting);
        try {
            new PacketSender(null, "127.0.0.1:" + Jobs.freePort());
            new RetryRunner(null, true).run();
        } finally {
            ImplFactory.unregistedGCF("socket", counting);
        }
        assertEquals(2, attempts[0]);
        assertFalse(PacketSender.connected);
        assertNotNull(PacketSender.error);
    }
}
