import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable
{
    private static Main instance;
    private boolean started;

    public static Main getInstance()
    {
        return instance;
    }

    public Main()
    {
        // Set before the canvas is shown and started, so getInstance already answers during
        // start-up.
        instance = this;
        Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
    }

    // The host calls startApp once the MIDlet is current, so the game finds its resources; a
    // resume after pauseApp keeps the loop that runs.
    protected void startApp()
    {
        if (!started)
        {
            started = true;
            GameCanvas.getInstance().start();
        }
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        GameCanvas.getInstance().stop();
        Display.getDisplay(this).setCurrent(null);
        // notifyDestroyed runs on a separate thread, after the canvas is stopped and the display
        // cleared.
        new Thread(this).start();
    }

    public void run()
    {
        notifyDestroyed();
    }
}
