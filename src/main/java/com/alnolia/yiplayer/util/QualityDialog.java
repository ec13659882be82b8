/*
 * Builds and shows a themed settings dialog whose body is a message, a custom view or a selectable
 * list, with optional positive and negative buttons. Callers set fields on Builder and then call
 * create, which reads them all at that moment, inflates setting_dialog and hides whatever was not
 * configured. Showing the dialog broadcasts isPlay false on PlayBroadcast.ACTION_PLAY. onStop,
 * which Dialog runs on dismiss or cancel, broadcasts isPlay true.
 */
package com.alnolia.yiplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.alnolia.xijing.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.alnolia.xijing.app.PlayerSdk;

public class QualityDialog extends Dialog {
    /**
     * Same values as DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE; they are passed as which
     * to the button listeners, while list clicks pass the row position, which is never negative.
     */
    public static final int BUTTON_POSITIVE = -1;
    public static final int BUTTON_NEGATIVE = -2;
    /**
     * When true, the positive button runs its listener without dismissing; the negative button
     * always dismisses.
     */
    private boolean keepOpen;

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    public QualityDialog(Context context, int theme) {
        super(context, theme);
    }

    public QualityDialog(Context context) {
        super(context);
    }

    /**
     * Looks the buttons up in the dialog's view tree, so it finds them only after create has added
     * the layout; any other value gives null.
     */
    public Button getButton(int whichButton) {
        if (BUTTON_POSITIVE == whichButton)
            return (Button) findViewById(R.id.positiveButton);
        if (BUTTON_NEGATIVE == whichButton)
            return (Button) findViewById(R.id.negativeButton);
        return null;
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private Spanned spannedMessage;
        private String positiveText, negativeText;
        private int gravity = Gravity.CENTER;
        private View contentView;
        private View listContainer;
        /**
         * hasItems and customContent choose the body in create; multiChoice selects the two-line
         * checkbox rows, though the list still allows only one checked row.
         */
        private boolean hasItems,  multiChoice, customContent;
        /**
         * Row the list marks as checked and scrolls to when the dialog is created.
         */
        private int checkedIndex;
        private ListView listView;
        private LayoutInflater inflater;
        private OnClickListener positiveListener, negativeListener,
                itemListener;
        /**
         * itemData feeds the two-line adapter and itemNames the single-line one; each setItems
         * call fills one of them.
         */
        private List<Map<String, String>> itemData = null;
        private String[] itemNames = null;

        private Drawable background;

        /**
         * Cancels the dialog; it is the default for both buttons and takes the place of a null
         * positive listener.
         */
        private DialogInterface.OnClickListener noOpListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };

        public Builder(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(this.context);
            this.positiveListener = noOpListener;
            this.negativeListener = noOpListener;
        }

        /**
         * Returns void, so it cannot be chained; the drawable is applied only when the body is
         * custom content.
         */
        public void setBackground(Drawable background){
            this.background = background;
        }


        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Expects an unstyled string resource, because getText's CharSequence is cast to String;
         * the other int overloads do the same.
         */
        public Builder setMessage(int message) {
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * Kept apart from the String message; create shows the String one when both are set.
         */
        public Builder setMessage(Spanned message) {
            this.spannedMessage = message;
            return this;
        }

        public Builder setGravity(int gravity){
            this.gravity = gravity;
            return this;
        }

        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        /**
         * Same effect as setContentView.
         */
        public Builder setContentView2(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int positiveText, OnClickListener listener) {
            this.positiveText = (String) context.getText(positiveText);
            this.positiveListener = (null == listener) ? noOpListener : listener;
            return this;
        }

        public Builder setPositiveButton(String positiveText, OnClickListener listener) {
            this.positiveText = positiveText;
            this.positiveListener = (null == listener) ? noOpListener : listener;
            return this;
        }

        /**
         * Unlike the positive button, a null listener is stored as it is, and create then leaves
         * the negative button without a click handler.
         */
        public Builder setNegativeButton(int negativeText, OnClickListener listener) {
            this.negativeText = (String) context.getText(negativeText);
            this.negativeListener = listener;
            return this;
        }

        public Builder setNegativeButton(String negativeText, OnClickListener listener) {
            this.negativeText = negativeText;
            this.negativeListener = listener;
            return this;
        }

        /**
         * hasItems is set even for null or empty items; then no list is built, and when no message
         * is set the content area is emptied.
         */
        public Builder setItems(String[] items, int checkedIndex, OnClickListener listener) {
            hasItems = true;
            if (null != items && items.length>0) // 存在选项才创建
                buildItems(items, checkedIndex, listener);
            return this;
        }

        /**
         * Each pair becomes a two-line row with a checkbox; selection stays single through
         * CHOICE_MODE_SINGLE in create.
         */
        public Builder setItems(Pair<String, String>[] items, int checkedIndex, OnClickListener listener) {
            this.hasItems = true;
            this.multiChoice = true;

            if (null != items && items.length>0) // 存在选项才创建
                buildPairItems(items, checkedIndex, listener);
            return this;
        }

        public Builder setCustomContent(boolean isCustomContent) {
            this.customContent = isCustomContent;
            return this;
        }

        private void buildPairItems(Pair<String, String>[] items, int checkedIndex, OnClickListener listener) {
            this.itemListener = listener;
            listContainer = this.inflater.inflate(R.layout.quality_list, null);
            listView = (ListView) listContainer.findViewById(R.id.quality_listview);
            this.checkedIndex = checkedIndex;

            if (items.length > 0) {
                this.itemData = new LinkedList<Map<String, String>>();
                for (Pair<String, String> pair : items) {
                    Map<String, String> item = new HashMap<String, String>();
                    // String concatenation turns a null half into the text null; the keys match
                    // the from array given to SimpleAdapter in create.
                    item.put("first_line", "" + pair.first);
                    item.put("second_line", "" + pair.second);
                    this.itemData.add(item);
                }
            }
        }

        private void buildItems(String[] items, int checkedIndex, OnClickListener listener) {
            this.itemListener = listener;
            listContainer = this.inflater.inflate(R.layout.quality_list, null);
            listView = (ListView) listContainer.findViewById(R.id.quality_listview);

            // Stores a reference to the caller's array, not a copy.
            this.itemNames = items;
            this.checkedIndex = checkedIndex;

        }

        public QualityDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Every call builds a new dialog and layout from the Builder's current fields.
            final QualityDialog dialog = new QualityDialog(context, R.style.Setting_Dialog);
            View layout = inflater.inflate(R.layout.setting_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Without a title, the title row and its separator are hidden instead of showing an
            // empty title.
            if (null != title) {
                ((TextView) layout.findViewById(com.alnolia.base.R.id.title)).setText(title);
            } else {
                layout.findViewById(R.id.title_line).setVisibility(View.GONE);
                layout.findViewById(R.id.title_seperator).setVisibility(View.GONE);
            }

            if (null != positiveText) {
                ((Button) layout.findViewById(R.id.positiveButton))
                        .setText(positiveText);

                // positiveListener is never null here because the setters substitute noOpListener;
                // after it runs, the dialog is dismissed unless keepOpen is set.
                if (null != positiveListener) {
                    ((Button) layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    positiveListener.onClick(dialog,
                                            BUTTON_POSITIVE);
                                    if(!dialog.keepOpen) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            } else {
                (layout.findViewById(R.id.positiveButton)).setVisibility(View.GONE);
            }

            if (null != negativeText) {
                ((Button) layout.findViewById(R.id.negativeButton))
                        .setText(negativeText);

                if (null != negativeListener) {
                    ((Button) layout.findViewById(R.id.negativeButton))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    negativeListener.onClick(dialog,
                                            BUTTON_NEGATIVE);
                                    dialog.dismiss();
                                }
                            });
                }
            } else {
                (layout.findViewById(R.id.negativeButton)).setVisibility(View.GONE);
            }

            // With neither button text set, the whole button row is hidden.
            if (null == positiveText && null == negativeText) {
                (layout.findViewById(R.id.dialog_button_area)).setVisibility(View.GONE);
            }

            // The list gets an adapter only when setItems had non-empty items and a non-null
            // listener; with a null listener the inflated list can still be shown, empty.
            if (null != itemListener) {
                BaseAdapter adapter;
                if (multiChoice) {
                    adapter = new SimpleAdapter(
                            context,
                            itemData,
                            R.layout.single_selection_list_item_two_line,
                            new String[]{"first_line", "second_line"},
                            new int[]{R.id.quality_title,
                                    R.id.quality_sub_title}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view = super.getView(position, convertView, parent);
                            // Each time a row is drawn, its checkbox is checked only if it is the
                            // row at the checked position.
                            if (view != null) {
                                ((CheckBox) ((ViewGroup) view).findViewById(R.id.quality_checkbox)).setChecked(listView.getCheckedItemPosition() == position);
                            }
                            return view;
                        }
                    };
                } else {
                    adapter = new ArrayAdapter<String>(context,
                            R.layout.single_selection_list_item, R.id.quality_title,
                            itemNames);
                }

                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The listener receives the row position; the dialog stays open, so
                        // closing it is up to the listener.
                        itemListener.onClick(dialog, position);
                        if (multiChoice) {
                            // Clears the checkboxes of the rows now on screen, then toggles the
                            // clicked one on; rows scrolled off are redrawn from the checked
                            // position in getView.
                            for (int i = 0; i < parent.getChildCount(); i++) {
                                ((CheckBox) ((ViewGroup) parent.getChildAt(i)).findViewById(R.id.quality_checkbox)).setChecked(false);
                            }
                            ((CheckBox) ((ViewGroup) view).findViewById(R.id.quality_checkbox)).toggle();
                        }
                    }
                });
                // Single choice mode makes ListView track the checked row on each click, which
                // getView reads; checkedIndex marks the first checked row and scrolls to it.
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setItemChecked(checkedIndex, true);
                listView.setSelection(checkedIndex);
            }

            // A message, the String one before the Spanned one, takes precedence over everything
            // else; otherwise custom content wins over items, and items win over a plain content
            // view.
            if (null == message && null == spannedMessage) {
                // Fills dialog_container, a different view from the content view used by the other
                // branches, and is the only branch that applies the background.
                if (customContent) {
                    ((ViewGroup) layout.findViewById(R.id.dialog_container))
                            .removeAllViews();
                    ((ViewGroup) layout.findViewById(R.id.dialog_container))
                            .addView(contentView, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    if(background != null)
                        layout.setBackgroundDrawable(background);
                } else if (hasItems) {
                    (layout.findViewById(R.id.dialog_button_area)).setVisibility(View.GONE);
                    (layout.findViewById(R.id.line_seperator)).setVisibility(View.GONE);
                    (((ViewGroup) layout.findViewById(R.id.content)))
                            .removeAllViews();
                    // The content area holds only the list, or stays empty when no list was built.
                    if (null != listContainer)
                        ((ViewGroup) layout.findViewById(R.id.content))
                                .addView(listContainer);
                } else if (null != contentView) {
                    // use the custom contentView
                    (((ViewGroup) layout.findViewById(R.id.content)))
                            .removeAllViews();
                    ((ViewGroup) layout.findViewById(R.id.content))
                            .addView(contentView, new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            } else {
                ((TextView) layout.findViewById(com.alnolia.base.R.id.message))
                        .setText(null == message ? spannedMessage : message);
            }
            return dialog;
        }

    }

    /**
     * Broadcasts isPlay false after the window is shown, the same intent
     * PlayBroadcast.sendPlayState(false) sends.
     */
    @Override
    public void show() {
        super.show();

        Intent data=new Intent();
        data.setAction(PlayBroadcast.ACTION_PLAY);
        data.putExtra("isPlay", false);
        PlayerSdk.getInstance().getContext().sendBroadcast(data);
    }




    /**
     * Dialog calls onStop on dismiss, cancel included, so each shown dialog ends with an isPlay
     * true broadcast.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Intent data=new Intent();
        data.setAction(PlayBroadcast.ACTION_PLAY);
        data.putExtra("isPlay", true);
        PlayerSdk.getInstance().getContext().sendBroadcast(data);
    }

}
