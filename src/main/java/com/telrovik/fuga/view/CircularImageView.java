/*
 * Draws the view's drawable center-cropped into a circle: onDraw gets a bitmap through toBitmap,
 * scales it so its shorter side equals the largest circle that fits inside the padding, centers it
 * on that circle, and fills the circle through a BitmapShader.
 */
package com.telrovik.fuga.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image center-cropped into a circle.
 */
public class CircularImageView extends ImageView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix matrix = new Matrix();

    public CircularImageView(Context context) {
        super(context);
    }

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = toBitmap(getDrawable());
        if (bitmap == null) {
            return;
        }
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        // This is zero or less when the padding fills the view or the view is not laid out yet,
        // and then nothing is drawn.
        if (diameter <= 0) {
            return;
        }
        // For example, a 200x100 bitmap in a 50 px circle scales by 0.5 to 100x50, so the height
        // fits exactly and the width overflows.
        float scale = diameter / Math.min(bitmap.getWidth(), bitmap.getHeight());
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        matrix.setScale(scale, scale);
        // Centers the scaled bitmap on the circle; in the example x shifts by left - 25, which
        // cuts 25 px from each side.
        matrix.postTranslate(left + (diameter - bitmap.getWidth() * scale) / 2,
                top + (diameter - bitmap.getHeight() * scale) / 2);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(left + diameter / 2, top + diameter / 2, diameter / 2, paint);
    }

    /**
     * A BitmapDrawable gives its own bitmap; any other drawable is rendered into a new bitmap of
     * its intrinsic size, and null yields null, so onDraw draws nothing.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so each side is raised to at least 1,
        // since createBitmap needs positive sizes.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
