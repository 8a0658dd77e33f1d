/*
 * Each draw call polls the connection state. The first poll starts a RetryRunner thread. The
 * screen then shows animated progress while that thread runs, and a failure message once the
 * thread ends unconnected. When the socket is open, it hands over to the login screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: connects to the game's server on a RetryRunner thread (at most two attempts)
 * and gives way to the login screen (frameScreen kind 0) once connected. A failed connection shows
 * its message; key 5 tries again.
 */
public final class ResourceScreen
{
    public boolean done = false;
    private GameView game;
    private Thread thread;
    private int ticks = 0;

    public ResourceScreen(GameView game)
    {
        this.game = game;
        // Only the address is stored here (the SF-Server property may override it); no socket
        // opens until RetryRunner runs.
        if (game.network == null)
        {
            game.network = new PacketSender(game, "203.0.113.10:4001");
        }
    }

    private void connect()
    {
        thread = new Thread(new RetryRunner(this, true));
        thread.start();
    }

    private boolean failed()
    {
        // Lazily starts the first attempt, so the first draw call begins connecting.
        if (thread == null)
        {
            connect();
        }
        // Failure is reported only after the retry thread has ended without a connection.
        return !PacketSender.connected && !thread.isAlive();
    }

    public void draw()
    {
        Graphics g = game.graphics;
        int w = GameView.screenWidth;
        int h = GameView.screenHeight;
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        g.setColor(0xffffff);
        if (PacketSender.connected)
        {
            game.frameScreen.kind = 0;
            done = true;
            return;
        }
        if (failed())
        {
            g.drawString("连接服务器失败.", w / 2, h / 2 - GameView.fontHeight * 2, Graphics.TOP | Graphics.HCENTER);
            if (PacketSender.error != null)
            {
                g.drawString(PacketSender.error, w / 2, h / 2 - GameView.fontHeight, Graphics.TOP | Graphics.HCENTER);
            }
            g.drawString("按5键重试.", w / 2, h / 2 + GameView.fontHeight, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        ticks++;
        // ticks / 5 % 4 yields 0 to 3 dots, one more every five draws; for example, ticks 12 gives
        // 2.
        g.drawString("正在连接服务器" + "...".substring(0, ticks / 5 % 4), w / 2, h / 2 - GameView.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
    }

    public void keyPressed(int action)
    {
        // The failed() guard stops key 5 from starting a second thread while one is still alive.
        if (action == 5 && failed())
        {
            connect();
        }
    }
}
