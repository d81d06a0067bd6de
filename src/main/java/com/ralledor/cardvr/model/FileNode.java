/*
 * Describes one recording on the device's card and lets it pass between Android components as a
 * Parcelable. The public constructor fills the four fields, writeToParcel writes them in a fixed
 * order, and CREATOR reads them back in that order through the Parcel constructor. A null format
 * travels through the parcel as a null string and comes back as null.
 */
package com.ralledor.cardvr.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file on the device's card, as listed by the directory command.
 */
public class FileNode implements Parcelable {

    /**
     * File types the directory command knows. all asks for every type; the name is sent as the
     * format parameter.
     */
    public enum Format {
        /**
         * The Parcel constructor rebuilds a format with valueOf, so renaming a constant makes
         * parcels written under the old name fail to read.
         */
        all, mov, mp4, avi
    }

    /**
     * Rebuilds instances through the Parcel constructor, so that constructor's read order must
     * match writeToParcel.
     */
    public static final Creator<FileNode> CREATOR = new Creator<FileNode>() {
        @Override
        public FileNode createFromParcel(Parcel source) {
            return new FileNode(source);
        }

        @Override
        public FileNode[] newArray(int size) {
            return new FileNode[size];
        }
    };

    /**
     * Absolute path on the device's HTTP server, e.g. "/SD/Normal/FILE0001.MP4".
     */
    public String mName;
    /**
     * Size in bytes.
     */
    public long mSize;
    /**
     * Recording time, "yyyy-MM-dd HH:mm:ss".
     */
    public String mTime;
    /**
     * Null for a type not in Format.
     */
    public Format mFormat;

    public FileNode(String name, long size, String time, Format format) {
        mName = name;
        mSize = size;
        mTime = time;
        mFormat = format;
    }

    protected FileNode(Parcel in) {
        mName = in.readString();
        mSize = in.readLong();
        mTime = in.readString();
        // A null string is checked first because valueOf throws on null; any other name that
        // matches no constant makes valueOf throw IllegalArgumentException.
        String format = in.readString();
        mFormat = format == null ? null : Format.valueOf(format);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeLong(mSize);
        dest.writeString(mTime);
        dest.writeString(mFormat == null ? null : mFormat.name());
    }
}
