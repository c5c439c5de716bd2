/*
 * Callback that receives a PacketSerializer through its single accept method.
 */
package unnamed;

public interface SysInfoHandler
{
    void accept(PacketSerializer serializer);
}
