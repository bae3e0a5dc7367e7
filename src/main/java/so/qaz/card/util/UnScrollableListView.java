/*
 * A ListView whose height grows to fit all of its rows.
 */
package so.qaz.card.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView：测量全部行的高度，不自己滚动
 */
public class UnScrollableListView extends ListView {

    public UnScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that a MeasureSpec's 30 size bits can hold.
        // With AT_MOST the list measures every row and takes their total height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
