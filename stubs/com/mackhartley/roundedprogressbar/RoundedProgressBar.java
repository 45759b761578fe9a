// Stand-in for the RoundedProgressBar library view: keeps the percentage and shows it as a bar with its number.
package com.mackhartley.roundedprogressbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class RoundedProgressBar extends FrameLayout {
    private final ProgressBar bar;
    private final TextView label;
    private double percentage;

    public RoundedProgressBar(Context context) {
        this(context, null);
    }

    public RoundedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        label = new TextView(context);
        addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setProgressPercentage(0, false);
    }

    /** No animation in the stand-in: the value is shown at once. */
    public void setProgressPercentage(double percentage, boolean shouldAnimate) {
        this.percentage = Math.max(0, Math.min(100, percentage));
        bar.setProgress((int) this.percentage);
        label.setText((int) this.percentage + "%");
    }
}
