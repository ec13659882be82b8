package com.alnolia.common.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.TextView;

/**
 * A title/message confirm dialog with up to two buttons, built fluently over the framework
 * AlertDialog. The dialog exists as soon as {@link #create} returns, so it can be adjusted through
 * {@link #getDialog()} before it is shown, and it can be shown again after it closes. A button
 * appears only if its setter was called before the first show; a click runs its listener and then
 * closes the dialog.
 */
public class CommonDialog {

    private final Context context;
    private final AlertDialog dialog;
    private Integer messageColor;
    private Integer positiveColor;
    private Integer negativeColor;
    private boolean built;

    private CommonDialog(Context context) {
        this.context = context;
        this.dialog = new AlertDialog.Builder(context).create();
    }

    public static CommonDialog create(Context context) {
        return new CommonDialog(context);
    }

    public CommonDialog setTitle(int resId) {
        dialog.setTitle(resId);
        return this;
    }

    public CommonDialog setTitle(String title) {
        dialog.setTitle(title);
        return this;
    }

    public CommonDialog setMessage(int resId) {
        return setMessage(context.getString(resId));
    }

    public CommonDialog setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public CommonDialog setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        return setPositiveButton(context.getString(resId), listener);
    }

    public CommonDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
        return this;
    }

    public CommonDialog setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        return setNegativeButton(context.getString(resId), listener);
    }

    public CommonDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
        return this;
    }

    /**
     * @param color an ARGB colour for the message text
     */
    public CommonDialog setMessageColor(int color) {
        messageColor = color;
        applyColors();
        return this;
    }

    public CommonDialog setPositiveColor(int color) {
        positiveColor = color;
        applyColors();
        return this;
    }

    public CommonDialog setNegativeColor(int color) {
        negativeColor = color;
        applyColors();
        return this;
    }

    public CommonDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public CommonDialog setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
        return this;
    }

    public CommonDialog setOnKeyListener(DialogInterface.OnKeyListener listener) {
        dialog.setOnKeyListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
        built = true;
        applyColors();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Colours reach the views only once the dialog has built them (on first show).
     */
    private void applyColors() {
        if (!built) {
            return;
        }
        if (messageColor != null) {
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setTextColor(messageColor);
            }
        }
        if (positiveColor != null) {
            Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positive != null) {
                positive.setTextColor(positiveColor);
            }
        }
        if (negativeColor != null) {
            Button negative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            if (negative != null) {
                negative.setTextColor(negativeColor);
            }
        }
    }
}
