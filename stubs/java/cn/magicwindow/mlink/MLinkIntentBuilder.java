// Stand-in for the MagicWindow deep-link SDK (cn.magicwindow), which can't be had here.
package cn.magicwindow.mlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Opens a screen for a link route.
 */
public class MLinkIntentBuilder {

    /**
     * Starts {@code target} with every link parameter as a String extra under its own name.
     * From a context that is not an Activity the screen starts in a new task.
     */
    public static void buildIntent(Map<String, String> params, Context context, Class<?> target) {
        Intent intent = new Intent(context, target);
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                intent.putExtra(param.getKey(), param.getValue());
            }
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
