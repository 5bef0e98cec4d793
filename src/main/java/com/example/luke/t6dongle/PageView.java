/*
 * Abstract RelativeLayout base for the pager pages; each subclass must implement refresh.
 */
package com.example.luke.t6dongle;

import android.content.Context;
import android.widget.RelativeLayout;

public abstract class PageView extends RelativeLayout {

    public PageView(Context context) {
        super(context);
    }

    public abstract void refresh();
}
