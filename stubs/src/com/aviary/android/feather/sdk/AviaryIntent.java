/*
 * Stand-in for the Aviary SDK's AviaryIntent, which is not served: builds an Intent for the
 * stand-in editor FeatherActivity, with the input uri as data and the output uri and format as extras.
 */
package com.aviary.android.feather.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;

public class AviaryIntent {
    public static final String EXTRA_OUTPUT = "output";
    public static final String EXTRA_OUTPUT_FORMAT = "output-format";

    public static class Builder {
        private final Intent intent;

        public Builder(Context context) {
            intent = new Intent(context, FeatherActivity.class);
        }

        public Builder setData(Uri uri) {
            intent.setData(uri);
            return this;
        }

        public Builder withOutput(Uri uri) {
            intent.putExtra(EXTRA_OUTPUT, uri);
            return this;
        }

        public Builder withOutputFormat(Bitmap.CompressFormat format) {
            intent.putExtra(EXTRA_OUTPUT_FORMAT, format.name());
            return this;
        }

        /**
         * This setter and the three below ignore their argument and add nothing to the intent,
         * whereas the Aviary SDK builder passes each setting on to the editor.
         */
        public Builder withOutputSize(MegaPixels size) {
            return this;
        }

        public Builder withNoExitConfirmation(boolean value) {
            return this;
        }

        public Builder saveWithNoChanges(boolean value) {
            return this;
        }

        public Builder withPreviewSize(int size) {
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
