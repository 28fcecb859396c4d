/*
 * Subclass of PullToRefreshListView that adds no behavior; both constructors pass their arguments
 * straight to the parent.
 */
package com.solrotix.radio.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.solrotix.radio.ui.widget.pulltorefresh.PullToRefreshListView;

public class MultiSelectListView extends PullToRefreshListView {
    
    public MultiSelectListView(Context context) {
        super(context);
    }

    /**
     * LayoutInflater calls this constructor when the view is declared in an XML layout.
     */
    public MultiSelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
