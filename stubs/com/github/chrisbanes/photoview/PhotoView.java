// Stand-in for com.github.chrisbanes.photoview.PhotoView (the PhotoView library, not served here):
// an image view that shows its image; zoom gestures are not handled, the scale limit is only kept.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {

    private float maximumScale = 3f;

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaximumScale(float maximumScale) {
        // The value is stored without a check; PhotoView throws when it is not above the medium
        // scale.
        this.maximumScale = maximumScale;
    }
}
