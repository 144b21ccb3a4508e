/*
 * Text field that turns taps on its left or right compound drawable into callbacks on a
 * DrawableClickListener. setCompoundDrawables records the left and right drawables, and
 * onTouchEvent marks one as pressed on a down inside its hit box. While a drawable is pressed,
 * moves are swallowed, and an up still inside the same box calls the listener with LEFT or RIGHT.
 * The hit boxes can be widened by a fuzz margin in pixels, and setConsumeEvent decides whether a
 * handled up is handed back as a cancel.
 */
package com.belderex.yanote.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.belderex.yanote.widget.DrawableClickListener.DrawablePosition;

public class ClickableButtonEditText extends EditText {

    public static final String LOG_TAG = "ClickableButtonEditText";

    /**
     * Only the left and right fields are assigned, in setCompoundDrawables; top and bottom are
     * only cleared in finalize.
     */
    private Drawable mDrawableTop, mDrawableBottom, mDrawableLeft,
            mDrawableRight;

    /**
     * At most one is true at a time, because a down is only claimed when neither is set; any up or
     * cancel that does not fire a click clears both.
     */
    private boolean mIsLeftPressed, mIsRightPressed;

    private DrawableClickListener mListener;

    /**
     * When true, a handled up is rewritten to a cancel and reported as not handled; when false it
     * is reported as handled.
     */
    private boolean mConsumeEvent = false;
    /**
     * Extra pixels added on every side of both hit boxes; zero means each box matches the
     * drawable's own size.
     */
    private int mFuzz = 0;

    private final Context mContext;

    public ClickableButtonEditText(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public ClickableButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public ClickableButtonEditText(Context context) {
        super(context);
        mContext = context;
    }

    public void consumeEvent() {
        setConsumeEvent(true);
    }

    public void setConsumeEvent(boolean consume) {
        mConsumeEvent = consume;
    }

    public void setFuzz(int pixels) {
        mFuzz = pixels;
    }

    public int getFuzz() {
        return mFuzz;
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
            Drawable right, Drawable bottom) {
        // The fields are updated before the superclass call, so later hit tests see the new
        // drawables; a null drawable disables taps on that side.
        mDrawableRight = right;
        mDrawableLeft = left;
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @SuppressLint("ClickableViewAccessibility")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        // The listener is called without a null check, so setDrawableClickListener must run before
        // a drawable can be tapped.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (mIsLeftPressed
                    && isLeftDrawableTouched((int) event.getX(),
                            (int) event.getY())) {
                mIsLeftPressed = false;
                mListener.onClick(DrawablePosition.LEFT);
                if (mConsumeEvent) {
                    // The event object itself is changed to a cancel before false is returned, so
                    // later handlers of the same event see a cancel rather than an up.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                } else {
                    return true;
                }
            }
            if (mIsRightPressed
                    && isRightDrawableTouched((int) event.getX(),
                            (int) event.getY())) {
                mIsRightPressed = false;
                mListener.onClick(DrawablePosition.RIGHT);
                if (mConsumeEvent) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                } else {
                    return true;
                }
            }
            // An up off the pressed drawable ends the press without a click.
            mIsLeftPressed = false;
            mIsRightPressed = false;
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsLeftPressed = false;
            mIsRightPressed = false;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Left is tested first, so a touch inside both boxes counts as left. A down outside
            // both boxes falls through to normal text handling.
            if (!mIsLeftPressed
                    && !mIsRightPressed
                    && isLeftDrawableTouched((int) event.getX(),
                            (int) event.getY())) {
                mIsLeftPressed = true;
                return true;
            }
            if (!mIsLeftPressed
                    && !mIsRightPressed
                    && isRightDrawableTouched((int) event.getX(),
                            (int) event.getY())) {
                mIsRightPressed = true;
                return true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && (mIsLeftPressed || mIsRightPressed)) {
            // Moves during a drawable press are claimed here and not passed to the superclass.
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isRightDrawableTouched(int x, int y) {
        boolean touchedDrawable = false;
        if (mDrawableRight != null) {
            Rect bounds = mDrawableRight.getBounds();
            int padding = getPaddingRight();
            // Horizontally the box runs from the drawable's left edge (view width minus drawable
            // width minus right padding) to getRight() minus the right padding; vertically it runs
            // from the top padding down by the drawable height. Example: width 400, drawable 48 by
            // 48, right padding 16, fuzz 10 gives x from 326, and y from paddingTop - 10 to
            // paddingTop + 58.
            if (x >= (this.getWidth() - bounds.width() - padding - mFuzz)
                    && x <= (this.getRight() - this.getPaddingRight() + mFuzz)
                    && (y >= (this.getPaddingTop() - mFuzz))
                    && (y <= (this.getPaddingTop() + bounds.height() + mFuzz))) {
                touchedDrawable = true;
            }
        }
        return touchedDrawable;
    }

    private boolean isLeftDrawableTouched(int x, int y) {
        boolean touchedDrawable = false;
        if (mDrawableLeft != null) {
            Rect bounds = mDrawableLeft.getBounds();
            // The drawable is drawn after the left padding and centred vertically between the
            // compound paddings; fuzz widens the box on every side.
            int top = (getCompoundPaddingTop() + getHeight() - getCompoundPaddingBottom()
                    - bounds.height()) / 2;
            // Example: compound paddings of 10 top and 10 bottom, height 100 and a drawable 40
            // tall give top = (10 + 100 - 10 - 40) / 2 = 30, so with a fuzz of 5, y must lie from
            // 25 to 75.
            if (x >= (this.getPaddingLeft() - mFuzz)
                    && x <= (this.getPaddingLeft() + bounds.width() + mFuzz)
                    && (y >= (top - mFuzz))
                    && (y <= (top + bounds.height() + mFuzz))) {
                touchedDrawable = true;
            }
        }
        return touchedDrawable;
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the drawable references before the superclass finalizer runs.
        mDrawableRight = null;
        mDrawableBottom = null;
        mDrawableLeft = null;
        mDrawableTop = null;
        super.finalize();
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.mListener = listener;
    }
}
