package com.alnolia.xijing.user.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.common.widget.refresh.recyclerview.XRecyclerView;
import com.alnolia.xijing.AppHost;
import com.alnolia.xijing.R;

import org.robolectric.shadows.ShadowDialog;

/**
 * Finds things on screen for the user-area tests.
 */
public final class UserTestKit {

    private UserTestKit() {
    }

    /** The list row (item view) that shows the given nickname, or null. */
    public static View row(Activity activity, String nickname) {
        ViewGroup list = ((XRecyclerView) activity.findViewById(R.id.xrv_content)).getRecyclerView();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_nickname);
            if (name != null && nickname.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** How many laid-out rows of the list hold a view with the given id. */
    public static int rows(View xrv, int id) {
        ViewGroup list = ((XRecyclerView) xrv).getRecyclerView();
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(id) != null) {
                n++;
            }
        }
        return n;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the positive button of the dialog showing last. */
    public static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1500);
    }
}
