package unnamed;

import Main.MORANGE;

import javax.microedition.lcdui.Canvas;

// Continuously sends held keys to the event loop
public final class KeyRepeater extends Thread
{
	private static Dispatcher canvas;
	private Object lock = new Object();
	private int keyCode;
	private boolean held;
	private long pressTime;
	/**
	 * Press state lives under lock; release state uses this object's monitor, which the repeat
	 * wait sleeps on.
	 */
	private boolean pending; // a press not yet dispatched (it may come while the last key is being dispatched)
	// Key-repeat schedule -- Once held longer than {time}ms, move to the next step;
	// wait {wait}ms between repeats.
	private static final int[][] repeatSchedule = { 
		{ 400, 400 }, { 1000, 50 }, { 2000, 1 } 
	};
	/**
	 * Index into repeatSchedule; held 400 ms repeats every 50 ms, and past 1000 ms every 1 ms.
	 */
	private int step = 0 ;

	public KeyRepeater(Dispatcher dispatcher)
	{
		KeyRepeater.canvas = dispatcher;
		start();
	}

	public final void keyPressed(int keyCode)
	{
		synchronized (lock) {
			this.keyCode = keyCode;
			held = true;
			pressTime = System.currentTimeMillis();
			pending = true;
			lock.notifyAll();
		}
	}

	public final synchronized void keyReleased(int keyCode)
	{
		this.keyCode = keyCode;
		step = 0;
		pressTime = 0;
		held = false;
		// Ends the repeat wait early so a release stops repeating at once.
		notifyAll();
	}

	public final void run()
	{
		for (;;) {
			synchronized (lock) {
				// Skip the wait when a press came in during the last dispatch, so it is not lost.
				try { if (!pending) lock.wait();	} catch (Exception e) { }
				pending = false;
			}
			
			int gameAction = canvas.getGameAction(keyCode);
			try {
				repeat:
				while (true) {
					if (!canvas.isShown()) {
						// A hidden canvas ends the repeat as if the key were let go.
						keyReleased(keyCode); break;
					}
	
					try {
						canvas.dispatchKey(keyCode);
					} catch (Throwable e) {
						MORANGE.instance.console.logLine("TCKT1: " + e);
					}
	
					// Auto-repeat special keys only.
					switch (gameAction) {
						case Canvas.LEFT:
						case Canvas.RIGHT:
						case Canvas.UP:
						case Canvas.DOWN:
						{
							synchronized (this) {
								try { if (held) wait(repeatSchedule[step][1]); } catch (Exception e) {}
							}
							if (!held) break repeat;
							// The step advances at most once per repeat and never past the last
							// entry.
							if (step + 1 < repeatSchedule.length
									&& System.currentTimeMillis() - pressTime > repeatSchedule[step][0]) {
								++step;
							}
							if (!held) break repeat;
							break;
						}
						default: break repeat;
					} // switch
				} // while(true)
			} catch (Throwable e) {
				MORANGE.instance.console.logLine("TCKT2: " + e);
			}
	
		} // while(true)
	} // run()

} // class KeyRepeater
