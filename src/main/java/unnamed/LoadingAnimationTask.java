package unnamed;

import java.util.TimerTask;

/** Ticks the splash screen's loading strip: each run repaints it (the strip advances while painting). */
public final class LoadingAnimationTask extends TimerTask
{
    public final void run()
    {
        // Runs on the Timer thread, so the strip advances once per scheduled tick.
        SplashScreen.getInstance().refreshDisplay();
    }
}
