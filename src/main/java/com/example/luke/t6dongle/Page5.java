/*
 * Pager page that inflates R.layout.project_listveiw once in its constructor and adds it as its
 * only child; refresh is empty.
 */
package com.example.luke.t6dongle;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.example.luke.t6dongle.list.MyAdapter;
import com.example.luke.t6dongle.list.MyItem;

import java.util.ArrayList;

public class Page5 extends PageView {
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    ArrayList<MyItem> myDataset;

    public Page5(Context context) {
        super(context);

        // Inflating with a null parent drops the root's layout params, so addView then gives it
        // RelativeLayout's default wrap-content params.
        View row1 = LayoutInflater.from(context).inflate(R.layout.project_listveiw,null);

        addView(row1);
    }

    @Override
    public void refresh() {

    }
}
