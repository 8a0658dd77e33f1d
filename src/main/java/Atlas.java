/**
 * Shared static palette and frame tables; the constructor ignores its argument.
 */
public final class Atlas
{
  public short index = -1;
  public static int[] palette = null;
  public static short[][] frameData = null;

  public Atlas(final GameView game)
  {
  }
}
