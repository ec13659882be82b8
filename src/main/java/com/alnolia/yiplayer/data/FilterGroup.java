/*
 * Holds one filter dimension: a named, titled set of options plus a selection. The selection is
 * tracked two ways, as an explicit selectedOption and as per-option selected flags;
 * getSelectedOption prefers the explicit one and falls back to the first flagged option, or null.
 */
package com.alnolia.yiplayer.data;

import java.io.Serializable;

public class FilterGroup implements Serializable {
    public static class FilterOption implements Serializable {
        public String text;
        public String value;
        public boolean selected;
    }

    public String name;

    public String title;

    public FilterOption[] options;

    public boolean expanded = false;

    private FilterOption selectedOption;

    public FilterOption getSelectedOption() {
        if (selectedOption != null) {
            return selectedOption;
        }
        return findDefaultOption();
    }

    public void setSelectedOption(FilterOption selectedOption) {
        this.selectedOption = selectedOption;
    }

    private FilterOption findDefaultOption() {
        for (int i = 0; i < options.length; i++) {
            if (options[i].selected) {
                return options[i];
            }
        }
        return null;
    }

    /**
     * Only changes the flags, so an explicit selectedOption, if set, still wins in
     * getSelectedOption. A position outside the array clears every flag.
     */
    public void selectOption(int position) {
        for (int i = 0; i < options.length; i++) {
            if (i == position) {
                options[i].selected = true;
            } else {
                options[i].selected = false;
            }
        }
    }
}
