/**
 * Runs the game loop until GameView.running turns false. Each pass calls
 * CGame.gameCanvas.tickFrame(), then sleeps in 50 ms steps until more than 100 ms have passed
 * since the tick returned. Any exception is printed and the loop goes on.
 */
class GameLoopThread extends Thread
{
    private boolean stopped = false;

    public GameLoopThread()
    {
    }

    public void run()
    {
        for (; GameView.running && !stopped;)
        {
            try
            {
                CGame.gameCanvas.tickFrame();
                long delay = 100L;
                long start = System.currentTimeMillis();

                for (; System.currentTimeMillis() <= start + delay;)
                {
                    Thread.yield();
                    Thread.sleep(delay / 2);
                }
            }
            catch (Exception exception)
            {
                System.err.println("caught ex " + exception.getMessage());
            }
        }
    }
}
