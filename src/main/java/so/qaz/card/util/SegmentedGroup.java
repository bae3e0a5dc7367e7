/*
 * Restyles the RadioButton children of a RadioGroup as outlined segments whose look follows the
 * checked state. Nothing is styled on construction: setTintColor must be called after the children
 * exist, since only the children present at that moment get the backgrounds and text colours.
 * Children of other types are left as they are.
 */
package so.qaz.card.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * 分段选择控件：子RadioButton显示为相连的分段
 */
public class SegmentedGroup extends RadioGroup {

    public SegmentedGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param tintColor        分段边框和选中分段背景的颜色，也是未选中分段的文字颜色
     * @param checkedTextColor 选中分段的文字颜色
     */
    public void setTintColor(int tintColor, int checkedTextColor) {
        // density turns the one-dip border drawn by segment into whole pixels.
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton button = (RadioButton) child;
                StateListDrawable background = new StateListDrawable();
                // A state list uses the first entry that matches, and the empty set matches every
                // state. The checked entry must therefore come first; in the other order the
                // checked look would never show.
                background.addState(new int[]{android.R.attr.state_checked}, segment(tintColor, tintColor, density));
                background.addState(new int[]{}, segment(Color.TRANSPARENT, tintColor, density));
                button.setBackground(background);
                // Removing the radio circle leaves the centred label over the background as the
                // whole segment.
                button.setButtonDrawable(null);
                button.setGravity(Gravity.CENTER);
                // The text colour list follows the same order: checked text uses checkedTextColor,
                // and every other state uses the tint.
                button.setTextColor(new ColorStateList(
                        new int[][]{{android.R.attr.state_checked}, {}},
                        new int[]{checkedTextColor, tintColor}));
            }
        }
    }

    private static GradientDrawable segment(int fillColor, int borderColor, float density) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fillColor);
        // The stroke width is density rounded to whole pixels: 1.5 gives 2 px and 0.75 gives 1 px.
        drawable.setStroke(Math.round(density), borderColor);
        return drawable;
    }
}
