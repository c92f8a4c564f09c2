/*
 * Checks that zak keeps at most ten drawables and drops the least recently used one. Eleven puts
 * evict the first key, and reading a key just before the next put shields it, so that eviction
 * takes the next oldest key instead.
 */
package com.google.android.gms.internal.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import org.junit.Test;

public class zakTest {
    /**
     * Minimal opaque drawable whose methods do nothing, enough to serve as a cache value.
     */
    static class Plain extends Drawable {
        public void draw(android.graphics.Canvas canvas) {}
        public void setAlpha(int alpha) {}
        public void setColorFilter(ColorFilter colorFilter) {}
        public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    @Test
    public void keepsTheTenMostRecentDrawables() {
        zak cache = new zak();
        Drawable first = new Plain();
        cache.put("k0", first);
        for (int i = 1; i <= 10; i++) cache.put("k" + i, new Plain());
        assertEquals(10, cache.size());
        assertNull(cache.get("k0"));
        Drawable kept = cache.get("k1");
        // An Integer key shows that keys need not be strings; because k1 was just read, this
        // twelfth put evicts k2.
        cache.put(Integer.valueOf(11), first);
        assertSame(kept, cache.get("k1"));
        assertNull(cache.get("k2"));
    }
}
