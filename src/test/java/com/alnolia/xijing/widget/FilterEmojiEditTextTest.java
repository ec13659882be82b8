/*
 * Checks under Robolectric that FilterEmojiEditText leaves its text unchanged when a surrogate
 * pair is inserted, yet still accepts plain letters inserted at the same offset afterwards.
 */
package com.alnolia.xijing.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FilterEmojiEditTextTest {

    @Test
    public void typedEmojiIsRevertedAndPlainTextKept() {
        FilterEmojiEditText edit = new FilterEmojiEditText(RuntimeEnvironment.getApplication());
        edit.getText().insert(0, "ab");
        edit.setSelection(2);
        // These two UTF-16 surrogate code units form one supplementary character, and the
        // assertion below expects them to be kept out of the text entirely.
        edit.getText().insert(2, "\uD83D\uDE00");
        assertEquals("ab", edit.getText().toString());
        edit.getText().insert(2, "cd");
        assertEquals("abcd", edit.getText().toString());
    }
}
