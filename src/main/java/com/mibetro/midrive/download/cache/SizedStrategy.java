/*
 * A cache strategy that keeps at most size entries in a directory, the most recently modified
 * first, and deletes the rest.
 */
package com.mibetro.midrive.download.cache;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * 下载目录内最多保留size个文件（最新修改的）
 */
public class SizedStrategy implements CacheStrategy {
    private final int size;

    public SizedStrategy(int size) {
        this.size = size;
    }

    /**
     * Partial files count as well; the oldest files beyond size are deleted.
     */
    @Override
    public void trim(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when dir isn't a readable directory, and then nothing is deleted.
        if (files == null || files.length <= size) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // 最新的在前
                return Long.compare(rhs.lastModified(), lhs.lastModified());
            }
        });
        // With size 3 and five files, indices 3 and 4, the two oldest, are deleted.
        for (int i = size; i < files.length; i++) {
            files[i].delete();
        }
    }
}
