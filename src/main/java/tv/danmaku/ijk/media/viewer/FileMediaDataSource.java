/*
 * Serves bytes of a local file to the player through IMediaDataSource: the constructor opens it
 * read-only and caches its length. readAt seeks only when the position differs from the file
 * pointer, so sequential reads skip the seek. close zeroes the size and drops the handle.
 */
package tv.danmaku.ijk.media.viewer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class FileMediaDataSource implements IMediaDataSource {
    private RandomAccessFile mFile;
    private long mFileSize;
    public FileMediaDataSource(File file) {
        try {
            mFile = new RandomAccessFile(file, "r");
                    mFileSize = mFile.length();
            } catch (Throwable thrown) {
            // Any open failure, including a checked IOException, leaves the constructor unchecked
            // through rethrow.
            throw rethrow(thrown);
        }
        }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (mFile.getFilePointer() != position) {
            mFile.seek(position);
                    }
        if (size == 0) {
            return 0;
        }

        // May return fewer than size bytes; RandomAccessFile returns -1 at end of file.
        return mFile.read(buffer, offset, size);
    }

    @Override
    public long getSize() {
        return mFileSize;
    }

    @Override
    public void close() throws IOException {
        mFileSize = 0;
        mFile.close();
        mFile = null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T{
        throw (T) throwable;
    }
}
