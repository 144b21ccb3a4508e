package com.belderex.yanote.widget;

/**
 * Listener for handling click events on drawables
 * 
 */
public interface DrawableClickListener {

    /**
     * Side of the view whose compound drawable was tapped.
     */
    public static enum DrawablePosition {
        TOP,
        BOTTOM,
        LEFT,
        RIGHT
    };

    public void onClick(DrawablePosition target);

}
