/*
 * Stand-in for the TV platform's com.amazon.android.util.ProductNameFormat (device platform, not
 * served by any registry): the forms of the device's product name, each a string resource.
 */
package com.amazon.android.util;

import com.amazon.tv.uilibrary.R;

public final class ProductNameFormat {

    private ProductNameFormat() {
    }

    public enum Type {
        LONG(R.string.product_name_long);

        private final int mNameResId;

        Type(int nameResId) {
            mNameResId = nameResId;
        }

        public int getNameResId() {
            return mNameResId;
        }
    }
}
