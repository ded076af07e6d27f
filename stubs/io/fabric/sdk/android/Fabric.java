/*
 * Stand-in for Fabric, which no registry here serves: with() only keeps the kits it was given.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private final List<Object> mKits;

    private Fabric(Object... kits) {
        mKits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Object... kits) {
        return new Fabric(kits);
    }
}
