/*
 * Has the same shape as ResponseEntity but is keyed on a status where only 200 counts as success.
 * Any other value, including the -1 that the constructors set on failure, is failure.
 */
package com.alnolia.xijing.data.entity.common;

import com.google.gson.JsonElement;

public class StatusResponseEntity {

    /***
     * 返回状态码：200--表示正常，其他值表示有错误
     */
    private int status;
    /***
     * 返回响应的提示内容
     */
    private String msg = "";

    /***
     * 返回的json数据
     */
    private JsonElement data;

    /**
     * Sets status to 200 or -1, and always sets the fixed default network-error message.
     */
    public StatusResponseEntity(boolean isSuccess) {
        status = isSuccess ? 200 : -1;
        msg = "哎呀，网络出现异常了~";
    }

    public StatusResponseEntity(boolean isSuccess, String errorMsg) {
        status = isSuccess ? 200 : -1;
        msg = errorMsg;
    }


    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    public String getStringData() {
        return data == null ? null : data.toString();
    }


    public boolean isSuccess() {
        return status == 200;
    }

    public boolean isFail() {
        return status != 200;
    }
}
