/*
 * A TextureView whose measured size keeps a width-to-height ratio set through setAspectRatio.
 * Until both ratio parts are non-zero it takes the full size offered by its parent; after that
 * onMeasure shrinks one side so the box fits inside the offered space at that ratio.
 */
package com.velrotec.androidvms.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

public class AutoFitTextureView extends TextureView {
    private int mRatioHeight = 0;
    private int mRatioWidth = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Only the ratio between the two numbers matters; passing zero for either turns the fitting
     * off, and requestLayout makes onMeasure run again with the new values.
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        this.mRatioWidth = width;
        this.mRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // A zero part would also divide by zero below.
        if (this.mRatioWidth == 0 || this.mRatioHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        // Example: ratio 4:3 with 1080x1920 offered gives 4*1920/3 = 2560; 1080 is smaller, so the
        // height becomes 3*1080/4 = 810 and the view measures 1080x810.
        if (width < (this.mRatioWidth * height) / this.mRatioHeight) {
            setMeasuredDimension(width, (this.mRatioHeight * width) / this.mRatioWidth);
        } else {
            setMeasuredDimension((this.mRatioWidth * height) / this.mRatioHeight, height);
        }
    }
}
