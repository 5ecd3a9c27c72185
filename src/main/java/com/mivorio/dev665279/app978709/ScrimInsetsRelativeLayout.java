/*
 * Relative layout that paints its insetForeground drawable over the system window insets it is
 * given, on top of its children. The constructors read the drawable and turn drawing off;
 * fitSystemWindows records the insets, turns drawing back on when a drawable exists and requests a
 * redraw; draw then fills the top, bottom, left and right strips. The drawable's callback is set
 * only while the view is attached.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import android.support.v4.view.ViewCompat;

public class ScrimInsetsRelativeLayout extends RelativeLayout
{
    private Drawable scrim;
    private Rect insets;
    /**
     * temporary, to avoid allocations
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context)
    {
        super(context);
        initAttributes(context, null, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }



    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Reads the same styleable as the frame layout variant, so one attribute set serves both.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
        {
            return;
        }
        scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();

        setWillNotDraw(true); // No need to draw until the insets are known
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn first by super, so the strips cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null)
        {
            int saveCount = canvas.save();
            // Shifts by the scroll offset so the strips stay at the visible edges when the content
            // is scrolled; restoreToCount undoes the shift.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            //Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            //Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // Remember the insets so the scrim can be drawn over them; the insets are consumed.
        this.insets = new Rect(insets);
        // Drawing stays off without a drawable, since there would be nothing to paint.
        setWillNotDraw(scrim == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null)
        {
            // Lets the drawable invalidate this view, for example while it animates; cleared on
            // detach so the drawable keeps no reference to a detached view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
        {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public interface OnInsetsCallback
    {

    }
}
