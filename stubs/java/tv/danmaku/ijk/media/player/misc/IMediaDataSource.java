// Stand-in for ijkplayer's custom data source interface (tv.danmaku.ijk.media:ijkplayer-java), a
// native player library that no package registry serves.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

public interface IMediaDataSource {
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    long getSize() throws IOException;

    void close() throws IOException;
}
