/*
 * An edit text that rejects any insertion of two or more chars containing a char outside its
 * allowed set; it restores the text from before the change and shows a toast. Every constructor
 * installs a watcher. The watcher saves the text in beforeTextChanged, checks the inserted span in
 * onTextChanged, and forwards all three callbacks to one optional outside TextWatcher. The
 * restoring flag marks the setText call that undoes an insertion, so the nested change it causes
 * is neither saved nor checked.
 */
package com.alnolia.xijing.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Toast;

/**
 * Description: 过滤 Emoji 表情用的 EditText
 */

public class FilterEmojiEditText extends AppCompatEditText {

    /**
     * True only between the undoing setText and its own onTextChanged call, which clears it.
     */
    private boolean restoring;
    private String previousText;
    private Context context;

    private TextWatcher textChangedListener;

    public FilterEmojiEditText(Context context) {
        super(context);
        this.context = context;
        installWatcher();
    }

    public FilterEmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        installWatcher();
    }

    public FilterEmojiEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        installWatcher();
    }

    private void installWatcher() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // During the undo the saved text is left alone, so it still holds the text from
                // before the rejected insertion.
                if (!restoring) {
                    previousText = s.toString();
                }
                if (textChangedListener != null) {
                    textChangedListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!restoring) {
                    // Insertions and replacements are checked; deletions insert nothing and pass
                    // through.
                    // A single char is never checked, because an emoji takes at least two UTF-16
                    // chars.
                    if (count >= 2) {
                        // The inserted text starts at the position reported for the change.
                        CharSequence inputItem = s.subSequence(start, start + count);
                        if (containsEmoji(inputItem.toString())) {
                            // Set before setText, because setText fires this watcher again right
                            // away; that nested call takes the else branch below.
                            restoring = true;
                            Toast.makeText(context, "不支持输入Emoji表情符号", Toast.LENGTH_SHORT).show();
                            setText(previousText);
                            Editable editable = getText();
                            // Puts the cursor at the end of the restored text.
                            Selection.setSelection(editable, editable.length());
                        }
                    }
                } else {
                    restoring = false;
                }
                if (textChangedListener != null) {
                    textChangedListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (textChangedListener != null) {
                    textChangedListener.afterTextChanged(s);
                }
            }
        });
    }

    /**
     * Only one extra watcher is kept; setting a new one replaces the old.
     */
    public void setTextChangedListener(TextWatcher textChangedListener) {
        this.textChangedListener = textChangedListener;
    }

    /**
     * 检测是否有emoji表情
     */
    public static boolean containsEmoji(String source) {
        // Scans char by char. Surrogate halves fall outside every allowed range, so any char
        // beyond the Basic Multilingual Plane, most emoji among them, makes this return true. An
        // empty string returns false.
        int length = source.length();
        for (int i = 0; i < length; i++) {
            char codePoint = source.charAt(i);
            if (!isAllowedChar(codePoint)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAllowedChar(char codePoint) {
        // Allows the 0 char, tab, line feed, carriage return and the listed ranges; other control
        // chars, surrogates, and the two values above 0xFFFD are rejected.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }

}
