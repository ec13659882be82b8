/*
 * Maps integer category ids to display names and sorts them into short-video and long-form groups.
 * The static block fills a SparseArray of names once, at class load, and getCategoryName reads
 * from it. The two predicates are fixed switches over the same constants and share no state with
 * the name table, so a new category must be added to each of them separately.
 */
package com.alnolia.yiplayer.data;

import android.util.SparseArray;

public class Category {

    // Main category
    /** 影视类 */
    public static final int TYPE_MOVIE = 1;

    /**
     * Has the same value as TYPE_MOVIE, so the two are interchangeable and cannot both be case
     * labels in one switch.
     */
    public static final int TYPE_FILM = 1;
    /** 电视剧类 */
    public static final int TYPE_TV_SERIES = 2;
    /** 综艺类 */
    public static final int TYPE_VARIETY = 3;
    /** 动漫类 */
    public static final int TYPE_ANIME = 4;
    /** 纪录片类 */
    public static final int TYPE_DOCUMENTARY = 5;
    /** 公开课类 */
    public static final int TYPE_OPEN_COURSE = 6;
    /** 微电影 */
    public static final int TYPE_MICRO_FILM = 7;
    /** 时尚类 */
    public static final int TYPE_FASHION = 8;

    /** 预告片类型 */
    public static final int TYPE_TRAILER = 21;
    /** 原创 */
    public static final int TYPE_ORIGINAL = 22;
    /** 欧美大片 */
    public static final int TYPE_EUROPEAN_FILM = 23;
    
    // Short video category
    /** vip电影院 */
    public static final int TYPE_VIP_CINEMA = 100;
    /** 娱乐 */
    public static final int TYPE_ENTERTAINMENT = 101;
    /** 视频快报 */
    public static final int TYPE_VIDEO_NEWS = 102;
    /** MTV */
    public static final int TYPE_MTV = 103;
    /** 体育 */
    public static final int TYPE_SPORTS = 104;
    /** 搞笑 */
    public static final int TYPE_FUNNY = 105;
    /**
     * Counts as a short video type but has no entry in the name table.
     */
    public static final int TYPE_OTHER = 106;
    
    public static final int TYPE_EXTRA_A = 121;
    public static final int TYPE_EXTRA_B = 122;

    /**
     * Marks no category; Movie.getCategoryIdOrDefault treats any negative id as unset.
     */
    public static final int TYPE_NONE = -1;

    /**
     * The keys are appended out of ascending order (103 before 5), but SparseArray.append falls
     * back to an ordered insert, so lookups still work.
     */
    private static final SparseArray<String> categoryNames = new SparseArray<String>();

    static {

        categoryNames.append(TYPE_MOVIE, "电影");
        categoryNames.append(TYPE_TV_SERIES, "电视剧");
        categoryNames.append(TYPE_VARIETY, "综艺");
        categoryNames.append(TYPE_ANIME, "动漫");
        categoryNames.append(TYPE_VIDEO_NEWS, "视频快报");
        categoryNames.append(TYPE_DOCUMENTARY, "纪录片");
        categoryNames.append(TYPE_OPEN_COURSE, "公开课");
        categoryNames.append(TYPE_MTV, "MTV");
        categoryNames.append(TYPE_ENTERTAINMENT, "娱乐");
        categoryNames.append(TYPE_MICRO_FILM, "微电影");
        categoryNames.append(TYPE_FASHION, "时尚");
        categoryNames.append(TYPE_SPORTS, "体育");
        categoryNames.append(TYPE_FUNNY, "搞笑");
        categoryNames.append(TYPE_TRAILER, "预告片");
        categoryNames.append(TYPE_ORIGINAL, "云帆影视出品");
        categoryNames.append(TYPE_EUROPEAN_FILM, "欧美大片");
        categoryNames.append(TYPE_VIP_CINEMA, "VIP电影院");
    }
    
    
    /**
     * Returns true for exactly six ids, 101 to 106; TYPE_VIP_CINEMA (100) is excluded even though
     * it sits among the short video constants.
     */
    public static boolean isShortVideoType(int catId) {
        switch (catId) {
            case TYPE_VIDEO_NEWS:
            case TYPE_ENTERTAINMENT:
            case TYPE_FUNNY:
            case TYPE_SPORTS:
            case TYPE_MTV:
            case TYPE_OTHER:
                return true;
            default:
                return false;
        }

    }

    /**
     * Variety (3), micro film, fashion, ids 21 to 23 and 100 belong to neither this set nor the
     * short video set.
     */
    public static boolean isLongFormType(int catId) {
        return catId == TYPE_FILM || catId == TYPE_TV_SERIES || catId == TYPE_ANIME
                || catId == TYPE_DOCUMENTARY || catId == TYPE_OPEN_COURSE;
    }

    /**
     * Returns an empty string, not null, for ids missing from the table, such as TYPE_OTHER,
     * TYPE_NONE or the extra types.
     */
    public static String getCategoryName(int categoryId) {
        return categoryNames.get(categoryId, "");
    }
}
