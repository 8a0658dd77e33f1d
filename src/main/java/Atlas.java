/**
 * The auto-walk route plan: per map id, the tile indices to walk; the constructor ignores its argument.
 */
public final class Atlas
{
  public short index = -1;
  public static int[] mapIds = null;
  public static short[][] routes = null;

  public Atlas(final GameView game)
  {
  }
}
