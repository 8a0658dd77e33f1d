import java.io.DataInputStream;

/**
 * Base type of the screen that handles the server's messages: kind is the screen state, process
 * runs a frame, execute handles the messages received and read handles one of them.
 */
abstract class Message {
    byte kind;
    int  size;

    public Message() {}

    public abstract void process(GameView canvas);
    public abstract void execute();
    public abstract void setState(int state);
    public abstract void setMode(int mode);    
    public abstract void reset();
    public abstract void read(int code, int length, DataInputStream in);
}
