/*
 * Shows a fixed list of page views in a ViewPager, and each page object is the View itself. The
 * adapter keeps the list it is given and reads its size on each getCount call.
 */
package com.alrovik.karthusorianna.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * ViewPager的adapter
 */
public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views; //页面列表

    public ViewPagerAdapter(List<View> views) { //构造方法，参数是页面列表
        this.views = views;
    }

    @Override
    public int getCount() {  //获得size
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object returned by instantiateItem is the View itself, so identity comparison
        // is enough to match them.
        return view == object;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position)    //这个方法用来实例化页卡
    {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is looked up again by position and is not taken from the object argument, so
        // the list must keep the same order while pages are shown.
        container.removeView(views.get(position));
    }
}
