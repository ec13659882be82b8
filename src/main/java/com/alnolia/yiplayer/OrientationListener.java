/*
 * Turns raw sensor degrees into four coarse positions coded 0, 1, 8 and 9 and reports only
 * changes. Readings outside the narrow windows around the four axes map to -1 and are ignored. The
 * last reported position therefore holds until a reading lands in another window. In CURSORY
 * precision, the default, 9 folds into 1 and 8 into 0, leaving two positions.
 */
package com.alnolia.yiplayer;

import android.content.Context;
import android.view.OrientationEventListener;

public class OrientationListener extends OrientationEventListener {

    public static enum Precision {
        CURSORY, ACCURATE
    }

    /**
     * -1 until the first report, so the first callback passes -1 as the old value.
     */
    private int lastOrientation = -1;

    private Precision precision = Precision.CURSORY;

    private OnRotationListener listener;

    public OrientationListener(Context context, int rate, OnRotationListener listener) {
        super(context, rate);
        this.listener = listener;
    }

    public OrientationListener(Context context, OnRotationListener listener) {
        super(context);
        this.listener = listener;
    }

    public void setPrecision(Precision value) {
        precision = value;

        if (precision == Precision.CURSORY) {
            // Folds the stored value too. Switching to CURSORY while at 9 then causes no 9-to-1
            // callback on the next reading.
            if (lastOrientation == 9) {
                lastOrientation = 1;
            } else if (lastOrientation == 8) {
                lastOrientation = 0;
            }
        }
    }

    @Override
    public void onOrientationChanged(int orientation) {
        int currentOrientation = mapOrientation(orientation);

        if (currentOrientation != -1 && currentOrientation != lastOrientation) {
            // With no listener nothing is reported and lastOrientation stays put, so a listener
            // set later sees changes measured from the older value.
            if (listener != null) {
                listener.onRotationChanged(lastOrientation, currentOrientation);
                lastOrientation = currentOrientation;
            }
        }
    }

    private int mapOrientation(int orientation) {
        int result = -1;

        // 0-15 or 346-359 gives 1, 86-95 gives 8, 166-195 gives 9, 266-275 gives 0. For example,
        // 100, or the flat-device value -1, gives -1.
        if ((orientation >= 0 && orientation <= 15) || orientation > 345) {
            result = 1;
        } else if (orientation > 85 && orientation <= 95) {
            result = 8;
        } else if (orientation > 165 && orientation <= 195) {
            result = 9;
        } else if (orientation > 265 && orientation <= 275) {
            result = 0;
        }

        if (precision == Precision.CURSORY) {
            if (result == 9) {
                result = 1;
            } else if (result == 8) {
                result = 0;
            }
        }

        return result;
    }

    public void setListener(OnRotationListener value) {
        listener = value;
    }

    public static interface OnRotationListener {

        void onRotationChanged(int oldOrientation, int currentOrientation);
                               
    }
}
