/*
 * A plain holder for one page of a directory listing: fileList carries the entries, amount their
 * count and completed whether the page was the last. It has setters and getters and no logic, so
 * whoever parses the reply must keep amount and the list in step.
 */
package com.ralledor.cardvr.model;

import java.util.List;

/**
 * One page of a directory listing.
 */
public class FileBrowserResult {
    /**
     * True when the page was the last one, i.e. it held fewer entries than were asked for.
     */
    private boolean completed;
    /**
     * Number of entries on this page.
     */
    private int amount;
    /**
     * Null when the reply could not be read.
     */
    private List<FileNode> fileList;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it show in this result.
     */
    public List<FileNode> getFileList() {
        return fileList;
    }

    public void setFileList(List<FileNode> fileList) {
        this.fileList = fileList;
    }
}
