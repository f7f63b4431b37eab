package com.valdelix.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.LinearLayout;

import com.valdelix.sdk.R;

public class Dot extends View{
    private TypedArray styledAttributes;

    /**
     * The attributes are read during construction, so they must not be recycled before the
     * constructor runs.
     */
    public Dot(Context context, TypedArray styledAttributes, boolean filled) {
        super(context);
        this.styledAttributes = styledAttributes;
        // Set proper background based on constructor parameter
        setBackground(filled);
        // Set layout parameters
        setLayoutParameters();
    }

    /**
     * Set the size and margin for Dot
     */
    private void setLayoutParameters() {
        // Defaults are 50 px for diameter and 30 px for spacing. The margin is applied on both
        // sides, so adjacent dots end up 60 px apart.
        final int size = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_statusDotDiameter, 50);
        final int margin = styledAttributes.getDimensionPixelOffset(R.styleable.PinLock_statusDotSpacing, 30);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, 0, margin, 0);
        setLayoutParams(params);
    }

    /**
     * Set the necessary background for dot
     * @param filled whether the dot is filled or empty
     */
    private void setBackground(boolean filled) {
        if (filled) {
            setBackgroundResource(styledAttributes.getResourceId(R.styleable.PinLock_statusFilledBackground, R.drawable.dot_filled));
        } else {
            setBackgroundResource(styledAttributes.getResourceId(R.styleable.PinLock_statusEmptyBackground, R.drawable.dot_empty));
        }
    }

}
