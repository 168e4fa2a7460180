// Stand-in for com.lyft.android.scissors.CropView (the Scissors library, not served here): an image
// view that shows the centre of its image in its own shape; crop() returns that region of the bitmap.
// Panning and zooming are not handled.
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CropView extends AppCompatImageView {

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The centred region of the image's bitmap with the view's proportions (square before layout), or null without a bitmap. */
    public Bitmap crop() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return null;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        float ratio = getWidth() > 0 && getHeight() > 0 ? (float) getWidth() / getHeight() : 1f;
        int width = Math.max(1, Math.min(bitmap.getWidth(), Math.round(bitmap.getHeight() * ratio)));
        int height = Math.max(1, Math.min(bitmap.getHeight(), Math.round(width / ratio)));
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
