import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the game's server (one socket). Every message both ways is framed as a 4-byte
 * length, then the body; a body begins with its short message code. A reader thread queues each
 * incoming body; the game thread takes them with receive().
 */
public final class PacketSender implements Runnable
{
    /** Own player id (written as own id by MenuPanel, owner of the mount in PlayerCharacter). */
    public static int playerId;
    /** Monsters of this faction turn to face the player when they are back at their post (Monster). */
    public static int playerFaction;
    /** Distribution channel sent at registration. */
    public static String channelCode = "0";
    /** True while the socket is open. */
    public static boolean connected = false;
    /** Why the last connection attempt failed, or null. */
    public static String error = null;

    private static String address = "203.0.113.10:4001";
    private static StreamConnection connection;
    private static DataInputStream input;
    private static DataOutputStream output;
    private static final Vector queue = new Vector();
    private static final Object lock = new Object();

    private GameView game;
    private DataInputStream in;

    /** Keeps the address ("host:port"); the MIDlet property SF-Server, when set, overrides it.
     *  The socket is opened by connect. */
    public PacketSender(GameView game, String address)
    {
        this.game = game;
        String property = game != null && game.midlet != null ? game.midlet.getAppProperty("SF-Server") : null;
        // A property made only of blanks is ignored; otherwise the trimmed property wins over the
        // given address.
        PacketSender.address = property != null && property.trim().length() > 0 ? property.trim() : address;
    }

    private PacketSender(DataInputStream in)
    {
        this.in = in;
    }

    /** One connection attempt (RetryRunner passes 1, then 0, and its flag; neither changes the
     *  attempt): opens the socket if it is not open and starts the reader thread. */
    public static boolean connect(byte attempt, boolean flag)
    {
        synchronized (lock)
        {
            // If the socket is already open, nothing is reopened and no second reader starts.
            if (connected)
            {
                return true;
            }
            try
            {
                // The third argument asks the socket to throw timeout exceptions.
                connection = (StreamConnection) Connector.open("socket://" + address, Connector.READ_WRITE, true);
                input = connection.openDataInputStream();
                output = connection.openDataOutputStream();
                connected = true;
                error = null;
                // The reader keeps this input stream so that it can later tell whether its
                // connection is still the current one.
                new Thread(new PacketSender(input)).start();
                return true;
            }
            catch (Exception e)
            {
                // Some exceptions carry no message; toString then gives at least the class name.
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                // Drops whatever part of the connection opened before the failure.
                close();
                return false;
            }
        }
    }

    /** Reader thread: queues each incoming body until the connection ends. */
    public void run()
    {
        try
        {
            while (true)
            {
                // Each frame is an int length followed by exactly that many bytes. Any failure,
                // end of stream included, ends the loop.
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                queue.addElement(body);
            }
        }
        catch (Exception e)
        {
        }
        synchronized (lock)
        {
            // Closes only if no newer connection has replaced this one, so a reader that ends late
            // leaves a reconnect alone.
            if (input == in)
            {
                close();
            }
        }
    }

    private static void close()
    {
        connected = false;
        // Each close sits in its own try, so one failure does not leave the others open.
        try
        {
            if (input != null) input.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            if (output != null) output.close();
        }
        catch (Exception e)
        {
        }
        try
        {
            if (connection != null) connection.close();
        }
        catch (Exception e)
        {
        }
        // With these fields null, send drops messages until the next connect.
        input = null;
        output = null;
        connection = null;
    }

    /** The next received body (message code first), or null. */
    public static byte[] receive()
    {
        // This is the same monitor Vector's own methods use, so reading and removing the head
        // cannot interleave with the reader's addElement.
        synchronized (queue)
        {
            if (queue.isEmpty())
            {
                return null;
            }
            byte[] body = (byte[]) queue.elementAt(0);
            queue.removeElementAt(0);
            return body;
        }
    }

    /** Sends one message: int length, then the body (message code first). Dropped when not connected. */
    public static void send(byte[] body)
    {
        // A local copy is used so that a concurrent close nulling output cannot cause a
        // NullPointerException mid-send.
        DataOutputStream out = output;
        if (out == null)
        {
            return;
        }
        try
        {
            // Locking the stream keeps the length and body of one sender from interleaving with
            // another's.
            synchronized (out)
            {
                out.writeInt(body.length);
                out.write(body);
                out.flush();
            }
        }
        catch (IOException e)
        {
            synchronized (lock)
            {
                // Closes only the connection that failed, never a newer one.
                if (output == out)
                {
                    close();
                }
            }
        }
    }

    public static void sendPacket(byte[] body)
    {
        send(body);
    }

    /** Registration, message 1017. */
    public static void register(String account, String password, String phone, String mcId, String referral, boolean flag, String extra, String channel)
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeShort(1017);
            // Every string must be non-null, because writeUTF throws on null, and at most 65535
            // encoded bytes. A string that is too long aborts the message before anything is sent.
            stream.writeUTF(account);
            stream.writeUTF(password);
            stream.writeUTF(phone);
            stream.writeUTF(mcId);
            stream.writeUTF(referral);
            stream.writeBoolean(flag);
            stream.writeUTF(extra);
            stream.writeUTF(channel);
            send(bytes.toByteArray());
            stream.close();
        }
        catch (IOException e)
        {
        }
    }
}
