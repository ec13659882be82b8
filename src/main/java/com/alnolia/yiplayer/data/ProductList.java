/*
 * Holds a parsed response with a product id, return code and PlayUrl entries, and groups those
 * entries by each entry's count.
 */
package com.alnolia.yiplayer.data;

import android.annotation.SuppressLint;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 包含视频个分辨率格URL<br>
 */
@SuppressLint("UseSparseArrays")
public class ProductList {

    public static final int KIND_FIRST = 0;
    public static final int KIND_SECOND = 1;
    public static final int KIND_THIRD = 2;

    @SerializedName("productid")
    public int productId;
    @SerializedName("rtn")
    public int returnCode;
    @SerializedName("data")
    public PlayUrl[] items;

    private HashMap<Integer, List<PlayUrl>> groupedItems;

    public HashMap<Integer, List<PlayUrl>> groupByCategory() {
        // Built once on the first call with a non-empty array and reused after, so later changes
        // to items are not seen; null while items is null or empty. Entries keep array order, e.g.
        // counts 2, 1, 2 give {2: [first, third], 1: [second]}.
        if (groupedItems == null && items != null
                && items.length > 0) {
            int count = items.length;
            groupedItems = new HashMap<Integer, List<PlayUrl>>();
            if (count > 0) {
                for (int i = 0; i < count; ++i) {
                    PlayUrl item = items[i];
                    List<PlayUrl> list;
                    if (groupedItems.containsKey(item.count)) {
                        list = groupedItems.get(item.count);
                    } else {
                        list = new ArrayList<PlayUrl>();
                    }

                    list.add(item);
                    groupedItems.put(item.count, list);
                }
            }
        }

        return groupedItems;
    }
}
