// Stand-in for Google Play services' PlusShare (Google+ sharing, not rebuilt): builds a plain ACTION_SEND intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {
    public static class Builder {
        /**
         * This stub's intent names no target app, whereas the Play services builder addresses it
         * to the Google+ app.
         */
        private final Intent mIntent = new Intent(Intent.ACTION_SEND);

        public Builder(Activity activity) {
        }

        public Builder setType(String type) {
            mIntent.setType(type);
            return this;
        }

        public Builder setStream(Uri stream) {
            mIntent.putExtra(Intent.EXTRA_STREAM, stream);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
