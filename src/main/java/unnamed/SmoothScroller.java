/*
 * Spreads a scroll amount over about 180 ms of display callbacks. start resets the state, reports
 * a zero step and queues run on the display thread. Each run then sends the next step to the
 * target's onChanged and queues itself again until the whole amount has been sent.
 */
package unnamed;

import Main.MORANGE;

public final class SmoothScroller implements Runnable
{ private int timeoutMs;
  private ValueListener target;
  private int remaining;
  private long lastTime;
  private long startTime;
  private int direction;
  private int tick;
  private boolean done;

  public SmoothScroller(ValueListener target)
  { this(target, true); }

  public SmoothScroller(ValueListener target, boolean flag)
  { lastTime = -1L;
    startTime = -1L;
    done = true;
    this.target = target;
    timeoutMs = 180;
  }

  public void start(int value)
  { direction = value >= 0 ? 1 : -1;
    remaining = Math.abs(value);
    startTime = -1L;
    lastTime = -1L;
    tick = 0;
    done = false;
    target.onChanged(tick * direction, this);
    MORANGE.instance.display.callSerially(this);
    return;
  }

  public void run()
  { long currentTime = System.currentTimeMillis();
    // Time since the last nonzero step, at least 1 ms; the first run has no previous step and
    // counts 0.
    int deltaTime = lastTime < 0L ? 0 : Math.max(1, (int)(currentTime - lastTime));
    int increment = 0;
    if (startTime < 0L)
    { startTime = currentTime;
      deltaTime = 0;
    }
    else
    { increment = Math.max(1, deltaTime * remaining / timeoutMs);
      increment *= direction;
      // Once the time limit has passed, or the step would reach or pass what remains, the rest is
      // sent in one final step.
      if (currentTime - startTime > (long)timeoutMs || increment * direction >= remaining)
      { increment = remaining * direction;
        remaining = 0;
        done = true;
      }
    }
    tick++;
    if (increment == 0 && !done)
      increment = direction;
    if (!done)
      remaining -= increment * direction;
    if (increment != 0)
      lastTime = currentTime;
    target.onChanged(increment, this);
    if (!done)
      MORANGE.instance.display.callSerially(this);
    return;
  }
}
