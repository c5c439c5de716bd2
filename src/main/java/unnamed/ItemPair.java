package unnamed;

/**
 * Pairs two {@link StatusListener}s
 */
public interface ItemPair {

    public StatusListener getFirst();
    public StatusListener getSecond();
}
