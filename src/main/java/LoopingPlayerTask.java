import javax.microedition.media.Player;

final class LoopingPlayerTask implements Runnable
{
  LoopingPlayerTask()
  {
  }
  public static boolean active;
  public int loopCount;
  public Player[] players;
  public int index;

  /**
   * A null players array or out-of-range index is caught and only printed.
   */
  public final void run()
  {
    try
    {
      // Restart the player from a stopped state if it is already playing
      if (players[index].getState() == Player.STARTED)
      {
        players[index].stop();
      }
      // setLoopCount throws IllegalStateException while the player is started, so the stop above
      // must come first.
      players[index].setLoopCount(loopCount);
      players[index].start();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }

  static
  {
    active = false;
  }
}
