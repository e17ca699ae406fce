// Stand-in for Google+ sharing (com.google.android.gms.plus.PlusShare): builds the share intent for the Google+ app.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.google.android.apps.plus");

        public Builder(Activity activity) {
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        /** setType */
        public Builder a(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        /** addStream */
        public Builder a(Uri uri) {
            // Replaces any earlier stream; Play services' addStream keeps each stream, sending
            // several with ACTION_SEND_MULTIPLE.
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}
