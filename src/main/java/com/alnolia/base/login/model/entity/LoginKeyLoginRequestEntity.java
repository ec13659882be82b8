/*
 * Request body for logging in with a login key (command 51). The constructor fills the device and
 * app fields, and the caller supplies the user ID and key through the setters. Unlike the password
 * request, the sequence number keeps its initial value and does not draw from a counter.
 */
package com.alnolia.base.login.model.entity;

import com.alnolia.base.login.util.DeviceSignature;
import com.alnolia.common.util.AppVersion;
import com.alnolia.common.util.DeviceInfo;

public class LoginKeyLoginRequestEntity {
    //包版本号
    private int protocolVersion = 105;
    //包序列号
    private int sequenceNo = 1000000;
    //平台ID
    private int platformVersion = 1;
    private int isCompressed = 0;
    private int cmdID = 51;
    private int businessType;
    //平台的SDK版本号
    private int sdkVersion = 0;
    //APP版本号
    private String clientVersion = "";
    //APP类型
    private String appName = "";
    private String peerID = "020000000000004V";
    //设备签名
    private String devicesign = "";
    private String loginKey = "";
    //用户ID
    private int userID;

    public LoginKeyLoginRequestEntity(int businessType) {
        this.businessType = businessType;
        // The MAC address has its colons, commas and dots stripped and then gets 004V appended, so
        // 02:00:00:00:00:00 becomes 020000000000 and then 020000000000004V, which is the same as
        // the field's default.
        peerID = DeviceInfo.getMacAddress().replaceAll(":", "").replaceAll(",", "").replaceAll("[.]", "");
        peerID = peerID + "004V";
        clientVersion = AppVersion.getVersionName();
        appName = "ANDROID-com.alnolia.xijing";
        // This must run after businessType is assigned, because the signature digest includes the
        // business type.
        devicesign = DeviceSignature.makeSignature(this.businessType);
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }
}
