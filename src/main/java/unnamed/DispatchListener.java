package unnamed;

public interface DispatchListener {
    /**
     * Receives the dispatcher that ran the action and that action's result.
     */
    void runDispatched(ActionDispatcher src, Object result);
}
