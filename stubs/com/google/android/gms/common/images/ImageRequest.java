// Stand-in for Play services' ImageRequest (com.google.android.gms.common.images): an image Uri to show in a view.
package com.google.android.gms.common.images;

import android.net.Uri;
import android.widget.ImageView;

public abstract class ImageRequest {
    abstract void load();

    public static final class ImageViewImageRequest extends ImageRequest {
        private final ImageView view;
        private final Uri uri;

        public ImageViewImageRequest(ImageView view, Uri uri) {
            this.view = view;
            this.uri = uri;
        }

        @Override
        void load() {
            // Local (file, content, resource) images only; a missing Uri leaves the view's image as it is.
            if (uri != null && !"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
                view.setImageURI(uri);
            }
        }
    }
}
