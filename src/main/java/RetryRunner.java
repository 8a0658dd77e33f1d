/**
 * Tries PacketSender.connect at most twice, first with 1 and then with 0, passing the enabled flag
 * each time, and stops after the first attempt that returns true.
 */
final class RetryRunner implements Runnable
{
    private ResourceScreen handler;
    private boolean enabled = false;

    public RetryRunner(ResourceScreen handler, boolean enabled)
    {
        this.handler = handler;
        this.enabled = enabled;
    }

    @Override
    public final void run()
    {
        for (byte i = 0; i < 2; i++)
        {
            if (PacketSender.connect((byte)(1 - i), enabled))
            {
                break;
            }
        }
    }
}
