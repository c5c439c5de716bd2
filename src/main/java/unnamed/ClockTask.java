/*
 * Runs as a timer task that refreshes the clock text and repaints the screen when the minute
 * changes, then rereads memory usage and calls the garbage collector if free memory is low.
 */
package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

public final class ClockTask extends TimerTask {
   private long lastRunTime;

   public final void run() {
      long now = System.currentTimeMillis();
      // Work happens only when TimeUtil reports a minute different from the previous run.
      if(!TimeUtil.isSameMinute(this.lastRunTime, now)) {
         this.lastRunTime = now;
         MORANGE.instance.clockText = TimeUtil.formatHourMinute(now);
         Screen.display.repaint();
         MORANGE.instance.updateMemoryUsage();
         if(MORANGE.instance.freeMemory < 10000L) {
            System.gc();
            MORANGE.instance.updateMemoryUsage();
         }

      }
   }
}
