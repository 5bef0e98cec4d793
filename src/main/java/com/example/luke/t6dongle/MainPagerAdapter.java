/*
 * Pager adapter over a list of ready-made views. Each page object is the View itself, so
 * instantiateItem attaches it and destroyItem detaches it, and the add and remove helpers change
 * the list that every position refers to.
 */
package com.example.luke.t6dongle;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MainPagerAdapter extends PagerAdapter {
    private ArrayList<View> views = new ArrayList<View>();

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE for a view that is no longer in the list makes the pager drop
        // that page.
        int index = views.indexOf(object);

        if(index == -1){
            return POSITION_NONE;
        }

        return index;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View v = views.get(position);
        container.removeView(v);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    public int addView(View v){
        return addView(v, views.size());
    }

    public int addView(View v,int position){
        views.add(position, v);
        return position;
    }

    public int removeView(ViewPager vp,View v){
        return removeView(vp, views.indexOf(v));
    }

    public int removeView(ViewPager vp,int position){
        // Detaching and reattaching the adapter makes the pager rebuild its pages from the changed
        // list. Position must be a valid index, so removing a view that is not in the list (index
        // -1) throws.
        vp.setAdapter(null);
        views.remove(position);
        vp.setAdapter(this);

        return position;
    }

    public View getView(int position){
        return views.get(position);
    }
}
