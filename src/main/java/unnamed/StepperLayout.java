/*
 * Builds a rounded horizontal minus/plus stepper: two 46×32 dp text buttons split by a thin
 * vertical divider, each running its own Runnable on click with press feedback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class StepperLayout extends LinearLayout {
    public StepperLayout(Context context, Runnable onMinus, Runnable onPlus) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(UiStyle.createRoundedBackground(0x1F767680, 16f));

        TextView minusBtn = UiStyle.createTextView(context, "−", 22f, Color.BLACK, Typeface.NORMAL);
        minusBtn.setGravity(Gravity.CENTER);
        // Both buttons are wired the same way, so onMinus and onPlus are the only difference
        // between them.
        minusBtn.setOnClickListener(new RunnableClickListener(12, onMinus));
        UiStyle.setPressFeedback(minusBtn);
        addView(minusBtn, new LayoutParams(UiStyle.dp(46), UiStyle.dp(32)));

        View separator = new View(context);
        separator.setBackgroundColor(0x33000000);
        // 0.7 dp can round to zero pixels on low-density screens, so the divider is kept at least
        // 1 px wide.
        addView(separator, new LayoutParams(Math.max(1, UiStyle.dp(0.7f)), UiStyle.dp(18)));

        TextView plusBtn = UiStyle.createTextView(context, "+", 22f, Color.BLACK, Typeface.NORMAL);
        plusBtn.setGravity(Gravity.CENTER);
        plusBtn.setOnClickListener(new RunnableClickListener(12, onPlus));
        UiStyle.setPressFeedback(plusBtn);
        addView(plusBtn, new LayoutParams(UiStyle.dp(46), UiStyle.dp(32)));
    }
}
