package unnamed;

public interface ResultListener {
    void onResult(ActionDispatcher src, Object result);
}
