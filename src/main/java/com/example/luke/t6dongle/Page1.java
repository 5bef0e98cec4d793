/*
 * A pager page that inflates R.layout.page_content once in its constructor and adds it as its only
 * child; refresh does nothing.
 */
package com.example.luke.t6dongle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class Page1 extends PageView {

    public Page1(Context context) {
        super(context);

        View v = LayoutInflater.from(context).inflate(R.layout.page_content,null);
        addView(v);
    }

    @Override
    public void refresh() {

    }
}
