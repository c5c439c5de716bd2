package unnamed;

// Marker for screens that take text input (editors, forms); while one of them is on top,
// the web canvas does not save its scroll state (WebPageCanvas.onResume).
public interface ComposeHost {
}
