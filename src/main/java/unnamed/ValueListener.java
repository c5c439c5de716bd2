package unnamed;

public interface ValueListener {
    void onChanged(int streamSize, Object payload);
}
