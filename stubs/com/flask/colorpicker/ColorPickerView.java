// Stand-in for com.flask.colorpicker.ColorPickerView (the flask colour picker library, not served
// here): a horizontal hue strip; a touch picks the colour under the finger, a line marks the choice.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {

    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint stripPaint = new Paint();
    private final Paint markerPaint = new Paint();
    private int selectedColor = Color.WHITE;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setColor(Color.BLACK);
        markerPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    /** Selects the colour; the listener argument is kept for the real API (this stand-in has no listeners). */
    public void setColor(int color, boolean callback) {
        selectedColor = color;
        invalidate();
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        stripPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, HUES, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), stripPaint);
        float[] hsv = new float[3];
        Color.colorToHSV(selectedColor, hsv);
        float x = hsv[0] / 360f * getWidth();
        canvas.drawLine(x, 0, x, getHeight(), markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) return false;
        // Only fully saturated, full-brightness hues from a strip can be picked, with a touch past
        // either edge clamped; the library's colour wheel also offers paler colours toward its
        // centre.
        float hue = Math.max(0f, Math.min(event.getX() / getWidth(), 1f)) * 359f;
        setColor(Color.HSVToColor(new float[]{hue, 1f, 1f}), true);
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        return true;
    }
}
