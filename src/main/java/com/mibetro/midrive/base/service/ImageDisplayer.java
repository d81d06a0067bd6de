/*
 * Contract for loading an image URI into an ImageView, full-size or thumbnail.
 */
package com.mibetro.midrive.base.service;

import android.widget.ImageView;

public interface ImageDisplayer {

    void displayImage(String imageUri, ImageView imageView);
    void displayThumbnail(String imageUri, ImageView imageView);
}
