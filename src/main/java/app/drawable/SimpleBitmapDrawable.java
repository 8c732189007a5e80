/*
 * Draws a single Bitmap through one shared Paint with dithering and bitmap filtering on. When the
 * drawable has bounds, the bitmap is scaled to them. Intrinsic and minimum sizes all report the
 * bitmap's size as captured at construction. Alpha and color filter calls go straight to that
 * Paint.
 */
package app.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SimpleBitmapDrawable extends Drawable {
    protected Bitmap bitmap;
    protected Paint paint;
    protected int width;
    protected int height;

    /**
     * A null bitmap gives a 0 by 0 drawable. Width and height are read once here and are not
     * refreshed later.
     */
    public SimpleBitmapDrawable(Bitmap map) {
        this.bitmap = map;
        if (this.bitmap != null) {
            this.width = this.bitmap.getWidth();
            this.height = this.bitmap.getHeight();
        } else {
            this.width = 0;
            this.height = 0;
        }

        this.paint = new Paint();
        this.paint.setDither(true);
        this.paint.setFilterBitmap(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn for a null or recycled bitmap.
        if (!(this.bitmap == null || this.bitmap.isRecycled())) {
            Rect bounds = getBounds();
            // Empty bounds draw the bitmap at its own size at the origin. Otherwise the null
            // source rect takes the whole bitmap and stretches it to fill the bounds.
            if (bounds.isEmpty()) {
                canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.paint);
            } else {
                canvas.drawBitmap(this.bitmap, null, bounds, this.paint);
            }
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return this.width;
    }

    @Override
    public int getIntrinsicHeight() {
        return this.height;
    }

    @Override
    public int getMinimumWidth() {
        return this.width;
    }

    @Override
    public int getMinimumHeight() {
        return this.height;
    }

    @Override
    public void setAlpha(int i) {
        this.paint.setAlpha(i);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the bitmap or the paint alpha may be partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
