package morange.component.web;

import unnamed.BrowserScreen;
import unnamed.ItemPair;
import unnamed.StatusListener;

public class WebModelProvider implements ItemPair {
    @Override
    public final StatusListener getFirst() {
        return BrowserScreen.getInstance();
    }

    @Override
    public final StatusListener getSecond() {
        return BrowserScreen.takeInstance();
    }

}
