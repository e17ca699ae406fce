// Stand-in for Play services' ImageManager (com.google.android.gms.common.images): shows local images only, no network.
package com.google.android.gms.common.images;

import android.content.Context;

public final class ImageManager {
    private ImageManager() {
    }

    public static ImageManager create(Context context) {
        return new ImageManager();
    }

    /** loadImage */
    public void a(ImageRequest request) {
        request.load();
    }
}
