package com.belderex.yanote.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Row of icon tabs of which exactly one is selected. Each tab is inflated from the indicator
 * layout, whose root is an ImageView; the selected state picks the icon of a selector drawable.
 */
public class SingleTabWidget extends LinearLayout {

    public interface OnTabChangedListener {
        void onTabChanged(int tabIndex);
    }

    private int mLayoutId;
    private OnTabChangedListener mListener;

    public SingleTabWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLayout(int layoutId) {
        mLayoutId = layoutId;
    }

    public void addTab(int drawableId) {
        ImageView tab = (ImageView) LayoutInflater.from(getContext()).inflate(mLayoutId, this, false);
        tab.setImageResource(drawableId);
        final int index = getChildCount();
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(index);
            }
        });
        addView(tab);
    }

    public void setCurrentTab(int index) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == index);
        }
        if (mListener != null) {
            mListener.onTabChanged(index);
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        mListener = listener;
    }
}
