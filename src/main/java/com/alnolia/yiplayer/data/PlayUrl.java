/*
 * Holds one parsed URL entry with its return code, a count that ProductList groups by, and a
 * private definition value mapped to a level.
 */
package com.alnolia.yiplayer.data;

import com.google.gson.annotations.SerializedName;

/**
 * 影片URL<br>
 * 封装主舞台播放器某一码率数据
 */
public class PlayUrl {
    @SerializedName("rtn")
    public int returnCode;
    @SerializedName("url")
    public String url;
    public int count;
    private int definition;

    public int getDefinitionIndex() {
        int index;
        // Maps 320, 480, 720 and 1080 to 1 through 4; anything else, including an unset 0, gives
        // 0.
        switch (definition) {
            case 320:
                index = 1;
                break;
            case 480:
                index = 2;
                break;
            case 720:
                index = 3;
                break;
            case 1080:
                index = 4;
                break;
            default:
                index = 0;
                break;
        }

        return index;
    }
}
