package com.alnolia.yiplayer;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Wraps a GestureDetector: a double tap goes to onDoubleTap, a scroll to onDrag with the detector's
 * distances (positive dx when the finger moves left, positive dy when it moves up).
 */
public class GestureHelper {

    private final GestureDetector detector;

    public GestureHelper(Activity activity, final GestureCallback callback) {
        detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return callback.onDoubleTap(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return callback.onDrag(e1, e2, distanceX, distanceY);
            }
        });
    }

    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public static class GestureCallback {

        public boolean onDoubleTap(MotionEvent event) {
            return false;
        }

        public boolean onDrag(MotionEvent downEvent, MotionEvent moveEvent, float dx, float dy) {
            return true;
        }
    }
}
