/**
 * Runs the canvas tick, then waits over 100 ms in 50 ms sleeps. Errors are logged, and the loop
 * carries on.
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
                CGame game = CGame.instance;
                CGame.gameCanvas.tickFrame();
                long l = 100L;
                long l1 = System.currentTimeMillis();

                for (; System.currentTimeMillis() <= l1 + l;)
                {
                    Thread.yield();
                    Thread.sleep(l / 2);
                }
            }
            catch (Exception exception)
            {
                System.err.println("caught ex " + exception.getMessage());
            }
        }
    }
}
