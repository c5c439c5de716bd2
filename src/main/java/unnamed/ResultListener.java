package unnamed;

public interface ResultListener {
    void onRepaintTask(ActionDispatcher src, Object result);
}
