package unnamed;

/** Collects the data of a tag list (ArrayUtil.readTags) instead of setting widget fields. */
public interface DataSink extends PacketHandler {
}
