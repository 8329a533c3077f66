/* Stand-in for the Aviary SDK's output sizes, which are not served. */
package com.aviary.android.feather.sdk.internal.headless.utils;

public enum MegaPixels {
    /**
     * Holds only Mp5, unlike the SDK's enum, which offers other sizes too.
     */
    Mp5
}
