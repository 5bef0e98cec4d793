/*
 * Shows a full-screen canvas that records finger strokes in red on an offscreen bitmap. A small
 * blue circle follows the finger while a stroke is drawn. The intent extra "keep" controls whether
 * the screen stays open, "draw" clears the drawing, and the static active flag records whether the
 * screen is open. When the screen closes while still active, SoketService is told by an intent
 * with "active" set to false.
 */
package com.example.luke.t6dongle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class SettingActivity extends Activity {
    DrawingView dv ;
    private Paint mPaint;
    private Context context;
    /**
     * True from a successful onCreate until onDestroy or a closing intent sets it false.
     */
    static  boolean active;
    /**
     * The launching intent must carry extras. If "keep" is not true, the activity finishes at once
     * without creating the view or the paint.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("T6","setting onCreate");
        if(!getIntent().getExtras().getBoolean("keep")) {
            active = false;
            finish();
            return;
        }
        active = true;
        context = SettingActivity.this;
        dv = new DrawingView(this);
        setContentView(dv);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(8);
        }

    /**
     * Called when the running instance is reused. A false "keep" closes it and clears active
     * first, so onDestroy skips notifying the service. Otherwise a true "draw" erases the drawing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(!intent.getExtras().getBoolean("keep")) {
            active = false;
            finish();
            return;
        }
        if(intent.getExtras().getBoolean("draw")) //clear all the drawing
        {
            dv.clearAll();
        }
    }
    /**
     * The service is notified only when the screen closes some other way, such as Back, because
     * active is still true then.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("T6","Setting onDestroy");
        if(active)
        {
            Intent stop_intent = new Intent(SettingActivity.this,SoketService.class);
            stop_intent.putExtra("active", false);
            startService(stop_intent);
            active = false;
        }
    }

    /**
     * Uses the outer activity's mPaint for strokes. Finished strokes are baked into mBitmap; only
     * the stroke in progress and the cursor circle are drawn as paths each frame.
     */
    public class DrawingView extends View {
        Context context;
        private Bitmap      mBitmap;
        private Paint       mBitmapPaint;
        private Canvas      mCanvas;
        private Path        mPath;
        private Path        circlePath;
        private Paint       circlePaint;

        public DrawingView(Context c)
        {
            super(c);
            context=c;
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);
        }
        /**
         * CLEAR mode sets every pixel of the offscreen bitmap to transparent. mCanvas exists only
         * after the first onSizeChanged.
         */
        private void clearAll(){
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            invalidate();
        }

        /**
         * A new blank bitmap is made on every size change, so earlier strokes are not carried
         * over.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap( mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath( mPath,  mPaint);
            canvas.drawPath( circlePath,  circlePaint);
        }

        private float mX, mY;
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }
        private void touch_move(float x, float y) {
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // The curve goes through the previous point to the midpoint. For example, moving
                // from (10,10) to (20,14) gives dx 10 ≥ 4 and ends the segment at (15,12). Moves
                // under 4 px on both axes are ignored.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
                circlePath.reset();
                circlePath.addCircle(mX, mY, 20, Path.Direction.CW);
            }
        }
        /**
         * Closes the stroke at the last accepted point, draws it into the bitmap, and resets the
         * live path so onDraw does not paint it twice.
         */
        private void touch_up() {
            mPath.lineTo(mX, mY);
            // commit the path to our offscreen
            circlePath.reset();
            mCanvas.drawPath(mPath, mPaint);
            // kill this so we don't double draw
            mPath.reset();
        }
        /**
         * Returning true claims the gesture, so the view keeps receiving the MOVE and UP events
         * that follow DOWN.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            return true;
        }
    }

}
