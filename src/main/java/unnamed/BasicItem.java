package unnamed;

import java.io.IOException;
import java.io.InputStream;

/** A plain page element (stream type 4) that only carries the common widget tags. */
public final class BasicItem extends WidgetBase implements PacketHandler
{
    public BasicItem(ItemListScreen parent, InputStream stream) throws IOException
    {
        super(parent, 0);
        ArrayUtil.readTags(stream, this);
    }
}
