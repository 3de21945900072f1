// Stand-in for Google's ads SDK banner (not served by the registries here): it shows a plain
// placeholder where an ad would load. Only the members that Main and main.xml use.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
