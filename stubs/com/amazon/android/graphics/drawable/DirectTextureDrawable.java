/*
 * Stand-in for the TV platform's com.amazon.android.graphics.drawable.DirectTextureDrawable
 * (device platform, not served by any registry): a drawable backed by a texture whose pixels can
 * be read directly. Nothing on this host makes one, so it is abstract; covers only check for it.
 */
package com.amazon.android.graphics.drawable;

import android.graphics.drawable.Drawable;

import java.nio.ByteBuffer;

public abstract class DirectTextureDrawable extends Drawable {

    /**
     * The texture behind the drawable.
     */
    public interface Texture {
        /**
         * @return one of the android.graphics.PixelFormat constants
         */
        int getPixelFormat();
    }

    public abstract Texture getTexture();

    public abstract boolean hasAlpha();

    public abstract int getPixelStride();

    public abstract int getByteStride();

    /**
     * Locks the pixels for reading; pair with {@link #unlockBuffer()}.
     */
    public abstract ByteBuffer lockBuffer();

    public abstract void unlockBuffer();
}
