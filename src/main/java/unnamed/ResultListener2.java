package unnamed;

public interface ResultListener2
{
    void accept(PacketSerializer serializer);
}
