/*
 * Holds one server response: an integer code, a text message and a Gson JsonElement payload. Only
 * code 0 counts as success, and any other code is failure.
 */
package com.alnolia.xijing.data.entity.common;

import com.google.gson.JsonElement;

public class ResponseEntity {

    /***
     * 返回状态码：0--表示正常，-1--表示有错误
     */
    private int code;
    /***
     * 返回响应的提示内容
     */
    private String message = "";

    /***
     * 返回的json数据
     */
    private JsonElement data;

    /**
     * Maps the flag to code 0 or -1, and always sets the fixed default network-error message,
     * whatever the flag.
     */
    public ResponseEntity(boolean isSuccess) {
        code = isSuccess ? 0 : -1;
        message = "哎呀，网络出现异常了~";
    }

    public ResponseEntity(boolean isSuccess, String errorMsg) {
        code = isSuccess ? 0 : -1;
        message = errorMsg;
    }


    public int getCode() {
        return code;
    }

    public void setCode(int status) {
        this.code = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    /**
     * Returns the payload serialized back to JSON text, or null when no payload was set.
     */
    public String getStringData() {
        return data == null ? null : data.toString();
    }


    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFail() {
        return code != 0;
    }
}
