/*
 * Request body for logging in with an existing session ID (command 41). The constructor fills the
 * device and app fields the same way as the other login requests, and the caller then sets the
 * user ID and session ID. The session is recorded as coming from the same business type the
 * request is built for.
 */
package com.alnolia.base.login.model.entity;

import com.alnolia.base.login.util.DeviceSignature;
import com.alnolia.common.util.AppVersion;
import com.alnolia.common.util.DeviceInfo;

public class LoginSessionIdRequestEntity {
    //包版本号
    private int protocolVersion = 105;
    //包序列号
    private int sequenceNo = 1000000;
    //平台ID
    private int platformVersion = 1;
    private int isCompressed = 0;
    private int cmdID = 41;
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
    private int sessionType = 0;
    private String sessionID = "";
    private int sessionFromBusinesstype;
    //用户ID
    private int userID;

    public LoginSessionIdRequestEntity(int businessType) {
        this.businessType = businessType;
        // sessionFromBusinesstype follows the constructor argument and has no setter, so it always
        // equals businessType for objects of this class.
        sessionFromBusinesstype = businessType;
        peerID = DeviceInfo.getMacAddress().replaceAll(":", "").replaceAll(",", "").replaceAll("[.]", "");
        peerID = peerID + "004V";
        clientVersion = AppVersion.getVersionName();
        appName = "ANDROID-com.alnolia.xijing";
        devicesign = DeviceSignature.makeSignature(this.businessType);
    }

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }
}
