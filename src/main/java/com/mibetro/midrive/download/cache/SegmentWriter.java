/*
 * Keeps one download on disk in two states: a partial file, named after the target plus a suffix,
 * while data is appended, and the target itself once the download is complete. The public field
 * file points at whichever applies, and length reports its size, which is the offset to resume
 * from. complete renames the partial file and then runs the directory's cache strategy, so callers
 * should call it only once the full length is written.
 */
package com.mibetro.midrive.download.cache;

import com.mibetro.midrive.download.DownloadException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a download into a partial file beside the target, so an unfinished download can be
 * resumed from its length; complete() renames it to the target.
 */
public class SegmentWriter {
    private static final String TEMP_POSTFIX = ".download";

    private final File target;
    private final File partial;
    private final File dir;
    private final CacheStrategy strategy;
    /**
     * 写入中为临时文件，完成后为目标文件
     */
    public File file;

    public SegmentWriter(File target, File dir, CacheStrategy strategy) throws DownloadException {
        this.target = target;
        // For target a.mp4, the partial file is a.mp4.download in the same folder.
        this.partial = new File(target.getParentFile(), target.getName() + TEMP_POSTFIX);
        this.dir = dir;
        this.strategy = strategy;
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new DownloadException("Can't create directory " + dir);
        }
        // An existing target means the download is finished. Otherwise writing continues on the
        // partial file, which may not exist yet, in which case length is 0.
        this.file = target.exists() ? target : partial;
    }

    /**
     * @return 已写入的字节数
     */
    public int length() {
        return (int) file.length();
    }

    public void append(byte[] data, int length) throws DownloadException {
        try {
            // The file is opened in append mode on each call and closed right after, so every
            // chunk lands at the current end and nothing stays open between calls.
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(data, 0, length);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DownloadException("Error writing " + length + " bytes to " + file, e);
        }
    }

    public boolean isCompleted() {
        return file.equals(target);
    }

    /**
     * Renames the partial file to the target, then lets the strategy trim the directory.
     */
    public void complete() throws DownloadException {
        if (!file.renameTo(target)) {
            throw new DownloadException("Error renaming " + file + " to " + target);
        }
        file = target;
        // Trimming runs after the rename, so the finished file takes part in it under its final
        // name.
        strategy.trim(dir);
    }

    /**
     * Deletes what was written (or the completed target); writing then starts again from 0.
     */
    public void delete() {
        file.delete();
        file = partial;
    }

    public File getFile() {
        return file;
    }
}
