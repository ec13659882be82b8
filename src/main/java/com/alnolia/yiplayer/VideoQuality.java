/*
 * Lists the playback quality levels, each pairing an integer code with a display label, and maps
 * codes back to constants. The *_ID constants repeat the codes as compile-time values.
 */
package com.alnolia.yiplayer;

/**
 * 画质定义
 */
public enum VideoQuality {

    UNKNOWN(-1, "\u672a\u77e5"),
    LOW(0, "\u4f4e\u8d28"),
    SMOOTH_320P(1, "\u6d41\u7545"),
    NORMAL_480P(2, "\u6807\u6e05"),
    HIGH_720P(3, "\u9ad8\u6e05"),
    SUPER_1080P(4, "\u8d85\u6e05");

    public static final int UNKNOWN_ID = -1;
    public static final int LOW_ID = 0;
    public static final int SMOOTH_320P_ID = 1;
    public static final int NORMAL_480P_ID = 2;
    public static final int HIGH_720P_ID = 3;
    public static final int SUPER_1080P_ID = 4;

    private int code = UNKNOWN_ID;
    private String label;

    VideoQuality(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Matches codes 0 to 4. Any other code, including -1, gives null rather than UNKNOWN, so
     * callers must handle null.
     */
    public static VideoQuality fromCode(int code) {
        return code == LOW.getCode() ? LOW
                : code == SMOOTH_320P.getCode() ? SMOOTH_320P
                : code == NORMAL_480P.getCode() ? NORMAL_480P
                : code == HIGH_720P.getCode() ? HIGH_720P
                : code == SUPER_1080P.getCode() ? SUPER_1080P
                : null;
    }
}
