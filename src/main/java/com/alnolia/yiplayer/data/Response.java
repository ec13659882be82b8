/*
 * Gson model of a product reply: the rtn code and an array of ProductList entries.
 * isProductAvailable checks that the array exists and is long enough before reading, and requires
 * both the reply and the product at index to carry CODE_SUCCESS.
 */
package com.alnolia.yiplayer.data;

import com.google.gson.annotations.SerializedName;

public class Response {

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_TWO = 2;
    public static final int CODE_SEVEN = 7;
    public static final int CODE_ELEVEN = 11;
    public static final int CODE_TWELVE = 12;
    public static final int CODE_THIRTEEN = 13;
    public static final int CODE_TWENTY = 20;
    public static final int CODE_SERVER_ERROR = 500;
    
    
    @SerializedName("rtn")
    public int returnCode;
    
    @SerializedName("product")    
    public ProductList[] products;
    
    public boolean isProductAvailable(int index) {
        return returnCode == CODE_SUCCESS
                && products != null
                && products.length > 0
                && index < products.length
                && products[index].returnCode == CODE_SUCCESS;
    }
}
