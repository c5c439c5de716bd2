/*
 * Turns pointer events on an ItemListScreen into long presses, clicks, drag scrolling and flings.
 * onPress records the start point and hands a 300 ms long-press wait to a dispatcher. onDrag and
 * onRelease wake that wait through a shared lock, so the long press fires only when the finger
 * stays still. A quick release after movement dispatches a fling loop that decays the scroll
 * speed. runDispatched picks the job to run by the monitor object passed with it.
 */
package unnamed;

public final class DragScroller implements DispatchListener {
	
	private ItemListScreen canvas;
	
	// Dispatcher for press events.

	private static final ActionDispatcher pressDispatcher = new ActionDispatcher();
	
	// Dispatcher for the fling that follows a quick drag
	private static final ActionDispatcher releaseDispatcher = new ActionDispatcher();
	private final Object pressMonitor = new Object();
	private final Object flingMonitor = new Object();
	private int lastPosition = -1;
	private long elapsedMillis = 0;
	private int dragDelta = 0;
	private long startTime = 0;
	private int startY = -1;
	private int startX = -1;
	private boolean moved = false;
	private boolean ignoreNext = false;
	
	/**
	 * Movement in pixels that a drag must exceed to count as a move; setCanvas sets it to a 32nd
	 * of the screen height, for example 10 on a 320-pixel screen.
	 */
	private static int threshold;
	private final Object lock = new Object();
	private int stepSize = 10;
	/**
	 * Speed in pixels per second of the running fling; any value above 0 means a fling is active,
	 * and onPress sets it to 0, which ends the loop.
	 */
	private int flingSpeed;

	// Associates this drag controller with the given canvas, for which it receives drag notifications.
	public final void setCanvas(ItemListScreen canvas) {
		this.canvas = canvas;
		threshold = Screen.screenHeight / 32;
	}
	/**
	 * Fires the long-press action (type 1) only if the wait ran the full 300 ms; a release or a
	 * real drag calls notifyAll first and so cancels it.
	 */
	private void checkLongPress() {
		try {
			long startTime = System.currentTimeMillis();
			synchronized (lock) {
				lock.wait(300L);
			}
			if (System.currentTimeMillis() - startTime >= 300L) {
				canvas.handlePointer(startX, startY, 1);
			}
		} catch (Exception ignored) {
		}
	}
	// Handles press events from the canvas
	public final void onPress(int x, int y) {
		// A press is dropped while an earlier press younger than 500 ms is still unreleased.
		if (startTime > 0L && System.currentTimeMillis() - startTime <= 500L) {
			return;
		}
		if (flingSpeed <= 0) {
			pressDispatcher.dispatch(this, pressMonitor);
		} else {
			// A tap that stops a fling must not also count as a click, so the release of that tap
			// is skipped.
			ignoreNext = true;
		}
		this.startTime = System.currentTimeMillis();
		this.startX = x;
		this.startY = y;
		this.moved = false;
		this.elapsedMillis = 0;
		this.dragDelta = 0;
		this.flingSpeed = 0;
		this.lastPosition = y;
	}
	// Handles release events from the canvas
	public final void onRelease(int x, int y) {
		synchronized (lock) {
			lock.notifyAll();
		}
		// At least 1 ms, so fling can divide by it.
		elapsedMillis = Math.max(1L, System.currentTimeMillis() - startTime);
		dragDelta = y - startY;
		startTime = 0L;
		startX = startY = 0;
		// A move held longer than 500 ms neither flings nor clicks.
		if (moved && elapsedMillis <= 500L) {
			releaseDispatcher.dispatch(this, flingMonitor, true);
		} else if (!moved) {
			if (ignoreNext) {
				ignoreNext = false;
			} else {
				canvas.handlePointer(x, y, 3);
			}
		}
		moved = false;
		lastPosition = -1;
	}
	
	public final void onDrag(int x, int y) {
		// Drags left of the screen or over the scrollbar strip are ignored.
		if (x < 0 || x >= Screen.screenWidth - ItemListScreen.scrollbarWidth()) {
			return;
		}
		moved = Math.abs(startX - x) > threshold || Math.abs(startY - y) > threshold;
		if (moved) {
			synchronized (lock) {
				lock.notifyAll();
			}
			if (lastPosition >= 0) {
				// Scrolls by twice the finger movement: moving up 5 pixels adds 10 to
				// scrollOffset.
				canvas.scrollTo(canvas.scrollOffset + 2 * (lastPosition - y));
				if (!canvas.isVisibleItem(canvas.selectedIndex)) {
					canvas.selectItem(-1);
				}
			}
		}
		lastPosition = y;
	}
	
	private void fling() {
		// Example: a 150-pixel downward drag in 300 ms gives 500 px/s with direction -1. Each pass
		// moves at least one pixel and lowers the speed by stepSize, so the loop ends within 50
		// passes unless the canvas changes or a press zeroes the speed.
		flingSpeed = Math.abs(1000 * dragDelta / (int) elapsedMillis);
		ItemListScreen screen = canvas;
		int direction = dragDelta > 0 ? -1 : 1;
		long startTime = System.currentTimeMillis();
		long lastTime = startTime;
		while (flingSpeed > 0 && screen == canvas) {
			int offset = direction * Math.max(1, (int)(flingSpeed * (System.currentTimeMillis() - lastTime) / 1000L));
			lastTime = System.currentTimeMillis();
			screen.scrollTo(screen.scrollOffset + offset);
			ItemListScreen.display.serviceRepaints();
			flingSpeed -= stepSize;
		}
	}
	public final void runDispatched(ActionDispatcher dispatcher, Object context) {
		if (context == pressMonitor) {
			checkLongPress();
		} else if (context == flingMonitor) {
			fling();
		}
	}
}
