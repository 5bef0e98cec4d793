package com.example.luke.t6dongle;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public class Page4 extends PageView {

    public Page4(Context context) {
        super(context);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;//屏幕得宽
        int screenHeight = dm.heightPixels;//屏幕得高
        // Sizes are scaled from a 1080x1920 reference, so a 720x1280 screen gives 500 by 466.
        int with = screenWidth*750/1080;
        int height = screenHeight * 700/1920;

        View v = LayoutInflater.from(context).inflate(R.layout.page_btn,null);
        addView(v);
    }

    @Override
    public void refresh() {

    }
}
