/*
 * A TextView that uses the HelveticaLTStd-Bold.otf asset font. Each of its three constructors
 * applies the font, so it holds whether the view is built in code or inflated from XML.
 */
package com.pelvevan.font;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
class HelveticalLTSdBold extends TextView {

    public HelveticalLTSdBold(Context context) {
        super(context);
        applyTypeface();
    }

    public HelveticalLTSdBold(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyTypeface();
    }

    public HelveticalLTSdBold(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        applyTypeface();
    }

    private void applyTypeface() {
        // Each new view loads the font from the assets again.
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), "fonts/HelveticaLTStd-Bold.otf");
        this.setTypeface(font);
    }
}
