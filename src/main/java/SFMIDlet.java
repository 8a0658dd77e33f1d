/*
 * MIDlet entry point: each start gets the display, builds the game canvas only once, starts its
 * thread and shows it on screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SFMIDlet extends MIDlet {
    private Display display;
    private GameView canvas;

    protected void pauseApp() {}
    protected void startApp() {
        display = Display.getDisplay(this);
        try { 
            // MIDP calls startApp again on resume, so the existing canvas is reused.
            if (canvas == null)
                canvas = new GameView(this);
            canvas.startThread();
            display.setCurrent(canvas);
        } catch(Exception e){}
    }

    protected void destroyApp(boolean unconditional) {}
}
