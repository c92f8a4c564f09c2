package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import android.support.v4.util.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
        // Passes a size of 10 to LruCache. Any object may be a key.
        super(10);
    }
}
