package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import core.SizedCache;

public final class zak extends SizedCache<Object, Drawable> {
    public zak() {
        // Passes a size of 10 to SizedCache. Any object may be a key.
        super(10);
    }
}
