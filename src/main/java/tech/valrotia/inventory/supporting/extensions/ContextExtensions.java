/*
 * Reads a theme dimension attribute as a pixel size. The attribute id is first resolved against
 * the theme to find the resource it points to, and then the same id is read from that resource's
 * style. Any exception along the way yields the caller's default instead.
 */
package tech.valrotia.inventory.supporting.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ContextExtensions {
    private ContextExtensions() {}

    // PUBLIC METHODS ----------------------------------------------------------------------------------------------------------------------
    public static int extractDimensionAttribute(Context context, Resources.Theme theme, int id, int defaultValue) {
        try {
            TypedValue attribute = new TypedValue();
            theme.resolveAttribute(id, attribute, true);

            int[] sizeAttributes = new int[]{ id };
            TypedArray result = context.obtainStyledAttributes(attribute.resourceId, sizeAttributes);
            int value = result.getDimensionPixelSize(0, defaultValue);
            // TypedArray instances are pooled, so the array is recycled before returning; the
            // pixel value is already copied into a local.
            result.recycle();
            return value;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
