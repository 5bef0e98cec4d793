/*
 * Static page: R.layout.page_btn is inflated into it once at construction, and refresh has no
 * body.
 */
package com.example.luke.t6dongle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class Page4 extends PageView {

    public Page4(Context context) {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.page_btn,null);
        addView(v);
    }

    @Override
    public void refresh() {

    }
}
