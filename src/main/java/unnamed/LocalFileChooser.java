package unnamed;

public interface LocalFileChooser {
    /**
     * size is passed with the name of the data from source, and extensions go with the file
     * choice.
     */
    void chooseSaveFolder(ByteArrayStore source, String name, int size);

    void chooseFile(ByteArrayStore receiver, String[] extensions);
}
