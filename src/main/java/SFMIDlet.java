import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SFMIDlet extends MIDlet {
    private Display display;     // referência à Display
    private GameView canvas;     // referência ao GameView

    protected void pauseApp() {}
    protected void startApp() {
        display = Display.getDisplay(this);
        try { 
            // startApp runs again after each resume, so the existing view is reused instead of
            // rebuilt.
            if (canvas == null)
                canvas = new GameView(this);
            // The game loop starts before the canvas is shown.
            canvas.startThread();     // inicia o game loop
            display.setCurrent(canvas);     // exibe o canvas
        } catch(Exception e){}
    }

    protected void destroyApp(boolean unconditional) {}
}
