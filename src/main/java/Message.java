import java.io.DataInputStream;

/**
 * Base type for messages; subclasses supply processing, state changes and reading their own fields
 * from the stream.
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
    public abstract void read(int v, int g, DataInputStream datain);
}
