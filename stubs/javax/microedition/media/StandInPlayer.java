// Part of the media stand-in (see Manager): the life cycle that the camera, microphone and clip players share
// (UNREALIZED -> REALIZED -> PREFETCHED <-> STARTED, CLOSED) and their listeners.
package javax.microedition.media;

import java.util.Vector;

abstract class StandInPlayer implements Player {
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private final String contentType;
	private final String control;

	/** control: the name of the one control the player is (e.g. "VideoControl"). */
	StandInPlayer(String contentType, String control) {
		this.contentType = contentType;
		this.control = control;
	}

	/** Tells the listeners of an event, as MMAPI does. */
	void send(String event, Object data) {
		Vector v = (Vector) listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((PlayerListener) v.elementAt(i)).playerUpdate(this, event, data);
	}

	private void check() {
		if (state == CLOSED)
			throw new IllegalStateException("player closed");
	}

	public synchronized int getState() {
		return state;
	}

	public void realize() throws MediaException {
		check();
		if (state == UNREALIZED)
			state = REALIZED;
	}

	public void prefetch() throws MediaException {
		realize();
		if (state == REALIZED) {
			acquire();
			state = PREFETCHED;
		}
	}

	public void start() throws MediaException {
		prefetch();
		if (state == STARTED)
			return;
		state = STARTED;
		started();
		send(PlayerListener.STARTED, new Long(getMediaTime()));
	}

	public void stop() throws MediaException {
		check();
		if (state != STARTED)
			return;
		state = PREFETCHED;
		stopped();
		send(PlayerListener.STOPPED, new Long(getMediaTime()));
	}

	/** The clip ended by itself. */
	void ended() {
		synchronized (this) {
			if (state != STARTED)
				return;
			state = PREFETCHED;
		}
		send(PlayerListener.END_OF_MEDIA, new Long(getMediaTime()));
	}

	public void deallocate() {
		check();
		if (state == STARTED) {
			try {
				stop();
			} catch (MediaException e) {
			}
		}
		if (state == PREFETCHED) {
			release();
			state = REALIZED;
		}
	}

	public void close() {
		if (state == CLOSED)
			return;
		deallocate();
		state = CLOSED;
		send(PlayerListener.CLOSED, null);
		listeners.removeAllElements();
	}

	/** Gets the device or line ready (prefetch). */
	void acquire() throws MediaException {
	}

	/** Frees it (deallocate). */
	void release() {
	}

	abstract void started() throws MediaException;

	abstract void stopped();

	public long setMediaTime(long now) throws MediaException {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return contentType;
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener l) {
		check();
		if (l != null)
			listeners.addElement(l);
	}

	public void removePlayerListener(PlayerListener l) {
		listeners.removeElement(l);
	}

	public Control[] getControls() {
		return new Control[] { (Control) this };
	}

	/** The one control the player is, when asked by its name (short or full). */
	public Control getControl(String type) {
		check();
		return control.equals(type) || ("javax.microedition.media.control." + control).equals(type) ? (Control) this
				: null;
	}
}
