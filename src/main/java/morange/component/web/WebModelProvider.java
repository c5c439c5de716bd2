package morange.component.web;

import unnamed.BrowserScreen;
import unnamed.ComponentEntry;
import unnamed.StatusListener;

/**
 * Entry point that hands out the BrowserScreen instance through the ComponentEntry open and
 * release calls.
 */
public class WebModelProvider implements ComponentEntry {
    @Override
    public final StatusListener openModule() {
        return BrowserScreen.getInstance();
    }

    /**
     * Release goes through takeInstance, not getInstance as openModule does.
     */
    @Override
    public final StatusListener releaseModule() {
        return BrowserScreen.takeInstance();
    }

}
