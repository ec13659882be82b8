/*
 * Serializable holder of a name, a primary FilterGroup and alternate groups.
 */
package com.alnolia.yiplayer.data;

import java.io.Serializable;

public class Source implements Serializable {
    public FilterGroup[] alternates;
    public String name;
    public FilterGroup primary;
}
