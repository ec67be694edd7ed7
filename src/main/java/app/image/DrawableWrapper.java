/*
 * Wraps another Drawable and forwards opacity, alpha, colour filter, bounds and drawing to it, so
 * its reported size always follows the delegate's current bounds.
 */
package app.image;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

// Delegates to a wrapped drawable and reports its bounds as the intrinsic size
public class DrawableWrapper extends Drawable {
    private final Drawable delegate;

    public DrawableWrapper(Drawable drawable) {
        super();

        this.delegate = drawable;
    }

    @Override
    public int getOpacity() {
        return this.delegate.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        this.delegate.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.delegate.setColorFilter(colorFilter);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Setting the wrapper's own bounds as well keeps getBounds on the wrapper equal to the
        // delegate's bounds.
        super.setBounds(left, top, right, bottom);
        this.delegate.setBounds(left, top, right, bottom);
    }

    @Override
    public int getIntrinsicWidth() {
        // This is 0 while the delegate's bounds are still empty, for example before any setBounds.
        return this.delegate.getBounds().width();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.delegate.getBounds().height();
    }

    @Override
    public void draw(Canvas canvas) {
        this.delegate.draw(canvas);
    }
}
