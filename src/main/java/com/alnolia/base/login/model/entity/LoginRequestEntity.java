/*
 * Request body for a username and password login (command 1). The constructor stamps a sequence
 * number from a counter shared across the process, the device identity and the app version. It
 * also attaches the RSA public key as an e/n map. setPassWord stores the RSA-encrypted MD5 digest
 * of the password, not the text it is given.
 */
package com.alnolia.base.login.model.entity;

import com.alnolia.base.login.util.DeviceSignature;
import com.alnolia.common.util.AppVersion;
import com.alnolia.common.util.DeviceInfo;

import java.util.HashMap;

public class LoginRequestEntity {
    //RSA秘钥
    private static final String RSA_MOUDLE = "BB443A08EDD52D9EE4FA3204C61FD8692472D617E4834DFE3756ED8261AF0E0BE9E8D61BF67E8E168F6ED61A105EAD6BC6B774A3877625EADE5DB994C3061CEEAB4020563E8A9711842A70948815D0F685410D8D78BA81CCECE40DB287891E866AB7D0B44DECEF0B49D4443C53DDF391DCBA772ECDF9CED8096D5B41ECB43B89";
    /**
     * Hex 010001 is the public exponent 65537.
     */
    private static final String RSA_EXPONENT = "010001";
    //包版本号
    private int protocolVersion = 105;
    //包序列号
    private int sequenceNo;
    //平台ID
    private int platformVersion = 1;
    //RSA秘钥
    private HashMap<String, String> rsaKey;
    private int isCompressed = 0;
    private int cmdID = 1;
    private int businessType;
    //平台的SDK版本号
    private int sdkVersion;
    //APP版本号
    private String clientVersion;
    //APP类型
    private String appName;
    private String peerID;
    //设备签名
    private String devicesign;
    //会话ID
    private String sessionID;
    //用户名
    private String userName;
    //密码
    private String passWord;
    //登录类型
    private int loginType;
    //额外数据
    private String extensionList;
    //包序列号
    private static int s_iSequenceNo = 1000000;
    //设备版本签名的版本号，请填写100
    private static int DEVICE_ID_VER = 100;
    //设备签名
    private static final String RAW = "YOUR_DEVICE_SIGN_KEY";

    //登录用的，不需要userid
    public LoginRequestEntity(int businessType) {
        //会话ID
        sessionID = "";
        userName = "";
        passWord = "";
        loginType = 0;
        extensionList = "";
        this.businessType = businessType;
        // The post-increment gives this request the current counter value and advances the shared
        // static counter. The first request in a process gets 1000000, the next 1000001, and so
        // on.
        sequenceNo = s_iSequenceNo++;
        // peerID is derived the same way as in the other request entities: separators are stripped
        // from the MAC and 004V is appended.
        peerID = DeviceInfo.getMacAddress().replaceAll(":", "").replaceAll(",", "").replaceAll("[.]", "");
        peerID = peerID + "004V";
        clientVersion = AppVersion.getVersionName();
        appName = "ANDROID-com.alnolia.xijing";
        devicesign = DeviceSignature.makeSignature(this.businessType);
        // rsaKey sends the public key with the request as e = exponent and n = modulus, the same
        // pair that setPassWord encrypts with.
        rsaKey = new HashMap<String, String>();
        rsaKey.put("e", RSA_EXPONENT);
        rsaKey.put("n", RSA_MOUDLE);
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    public void setPassWord(String passWord) {
        // DeviceSignature.encryptPassword hashes the password with MD5 and then RSA-encrypts the
        // digest, so getPassWord returns that encoded ciphertext, not the password.
        this.passWord = DeviceSignature.encryptPassword(passWord, RSA_MOUDLE, RSA_EXPONENT);
    }

    public String getPassWord() {
        return this.passWord;
    }

    public int getLoginType() {
        return loginType;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
