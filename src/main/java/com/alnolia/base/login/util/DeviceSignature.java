/*
 * Builds the device signature string attached to login requests and encrypts passwords for them.
 * The signature is the text div, the version, a dot, an MD5 of a MAC-IMEI-serial string, and a
 * second digest that also mixes in the package name, the business type and the hashed secret key.
 * Both halves call buildDeviceInfo separately, so each signature reads the device identifiers
 * twice.
 */
package com.alnolia.base.login.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.common.util.DeviceInfo;
import com.alnolia.common.util.Md5Utils;

import java.lang.reflect.Method;

public class DeviceSignature {
    private static final String secretKey = "YOUR_DEVICE_SIGN_KEY";
    private static int signVersion = 100;

    public static String makeSignature(int businessType) {
        // The result has the shape div100.<device hash><signature hash>, with no separator between
        // the two hashes.
        return "div" + signVersion + "." + buildDeviceInfo() + buildSignature(businessType, secretKey);
    }

    private static String buildDeviceInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("android-");
        // Separators are stripped from the MAC before use, and an empty result falls back to the
        // literal wifi.
        String mac = DeviceInfo.getMacAddress().replaceAll(":", "").replaceAll(",", "").replaceAll("[.]", "");
        if (TextUtils.isEmpty(mac)) {
            sb.append("wifi"); // default
        } else {
            sb.append(mac);
        }
        sb.append("-");

        String imei;
        TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Without READ_PHONE_STATE the IMEI is replaced by the placeholder imei, which is the same
        // value used when the device reports none.
        if (ActivityCompat.checkSelfPermission(AppContext.getContext(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imei = telephonyManager.getDeviceId();
        } else {
            imei = "imei";
        }
        if (TextUtils.isEmpty(imei)) {
            sb.append("imei");
        } else {
            sb.append(imei);
        }
        sb.append("-");

        // serial number read through the hidden SystemProperties class
        String sn;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // SystemProperties.get is static, so the receiver argument is ignored. Any reflection
            // failure leaves sn null, and the sn placeholder is used instead.
            sn = (String) get.invoke(c, "ro.serialno");
        } catch (Exception e) {
            e.printStackTrace();
            sn = null;
        }

        if (sn == null || sn.equals("")) {
            sb.append("sn");
        } else {
            sb.append(sn);
        }

        // Only the digest leaves this method: the string android-<mac>-<imei>-<serial> is hashed
        // to its MD5.
        return Md5Utils.md5(sb.toString());
    }

    private static String buildSignature(int businessType, String key) {
        // The parts are concatenated without separators: the device hash, the package name, the
        // business type in decimal, and the MD5 of the key.
        String text = buildDeviceInfo() + "com.alnolia.xijing" + businessType + Md5Utils.md5(key);
        String sign = Md5Utils.encode(new StringBuffer().append(text).toString());
        return Md5Utils.md5(sign);
    }

    public static String encryptPassword(String password, String modulus, String exponent) {
        // The password is hashed before encryption, so what gets RSA-encrypted is the MD5 text,
        // and the ciphertext is then turned into a string by ByteCipher.encode.
        byte[] plainText = Md5Utils.md5(password).getBytes();
        byte[] passwordRSA = RsaCipher.encrypt(plainText, modulus, exponent);
        String tmp = new String(ByteCipher.encode(passwordRSA, passwordRSA.length));
        return tmp;
    }
}
