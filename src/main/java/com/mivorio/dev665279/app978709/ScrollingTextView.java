/*
 * TextView that always reports itself focused, so TextView behaviour that depends on focus runs as
 * if it had focus.
 */
package com.mivorio.dev665279.app978709;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{

    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
        // Only focus gains reach TextView; losses of view focus, and of window focus below, are
        // dropped, so it never reacts to losing focus.
        if (gainFocus) super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (hasWindowFocus) super.onWindowFocusChanged(hasWindowFocus);
    }
}
