/*
 * Immutable record pairing an image name with its bitmap and info.
 */
package org.maplibre.reactnative.utils;

import android.graphics.Bitmap;

public final record DownloadedImage(String name, Bitmap bitmap, ImageEntry info) {
}
