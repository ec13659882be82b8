/*
 * Wraps one serializable int, read directly or through getValue.
 */
package com.alnolia.yiplayer.data;

import java.io.Serializable;

/**
 * 优先级
 */
public class Priority implements Serializable {
    public int value;

    public Priority(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
