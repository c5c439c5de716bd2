package unnamed;

public interface ChoiceListener {
    void onItemChosen(ByteArrayStore byteArrayStore, String text, int position);

    void onItemsChosen(ByteArrayStore byteArrayStore, String[] items);
}
