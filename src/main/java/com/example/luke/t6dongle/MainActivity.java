package com.example.luke.t6dongle;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * The start: a pager of Page1 to Page6. Connect on Page4 opens the receiver list; once a receiver
 * is picked, screen capture is asked for and its grant starts the mirroring in SoketService.
 */
public class MainActivity extends Activity {
    static final int SELECT_PROJECTOR = 1;
    static final int CAPTURE_SCREEN = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MainPagerAdapter adapter = new MainPagerAdapter();
        adapter.addView(new Page1(this));
        adapter.addView(new Page2(this));
        adapter.addView(new Page3(this));
        Page4 page4 = new Page4(this);
        adapter.addView(page4);
        adapter.addView(new Page5(this));
        adapter.addView(new Page6(this));
        ViewPager pager = findViewById(R.id.viewpager);
        pager.setAdapter(adapter);

        page4.findViewById(R.id.btn_connect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ProjectorSelectActivity.class), SELECT_PROJECTOR);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list leaves active at 1 only when a receiver was picked (2 is Back, 3 none found).
        if (requestCode == SELECT_PROJECTOR && ProjectorSelectActivity.active == 1 && MySocket.serverIp != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), CAPTURE_SCREEN);
        } else if (requestCode == CAPTURE_SCREEN && resultCode == RESULT_OK) {
            Intent intent = new Intent(this, SoketService.class);
            intent.putExtra("active", true);
            intent.putExtra("code", resultCode);
            intent.putExtra("data", data);
            startService(intent);
        }
    }
}
