/*
 * Pairs a display label with a Priority whose value getValue forwards.
 */
package com.alnolia.yiplayer.data;

import java.io.Serializable;

public class ItemInfo implements Serializable {
    public Priority info;
    public String label;
    
    public int getValue(){
        return info.getValue();
    }
    
}
