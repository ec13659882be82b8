/*
 * Holds a user profile whose birthday lives both in a year-month-day string and in three cached
 * int parts. setBirthday writes both at once. The getters parse the string lazily through
 * dealBirthday while their part is still 0. getBirthdayStr shows a string resource placeholder
 * when no birthday is set.
 */
package com.alnolia.xijing.main.model.entity;

import android.text.TextUtils;

import com.alnolia.common.util.AppContext;
import com.alnolia.xijing.R;

public class XjUserEntity {

    public int userid;
    public String nickname = "";
    public String summary = "";
    public String avatar = "";
    public String birthday = "";
    public int sex;
    public int fans;
    public int idol;
    public int isfoucs;// 是否已经关注

    /**
     * 0 means not yet known; filled in by setBirthday or by dealBirthday.
     */
    private int year;
    private int month;
    private int day;

    public String getBirthdayStr() {
        return TextUtils.isEmpty(birthday) ? AppContext.getContext().getResources()
                .getString(R.string.please_choice) : birthday;
    }

    /**
     * Ignores the call unless all three parts are positive, and writes no zero padding, so (1990,
     * 5, 3) becomes "1990-5-3".
     */
    public void setBirthday(int y, int m, int d) {
        if (y > 0 && m > 0 && d > 0) {
            year = y;
            month = m;
            day = d;
            birthday = y + "-" + m + "-" + d;
        }
    }

    public int getYear() {
        if (year == 0) {
            dealBirthday();
        }
        return year;
    }

    public int getMonth() {
        if (month == 0) {
            dealBirthday();
        }
        return month;
    }

    public int getDay() {
        if (day == 0) {
            dealBirthday();
        }
        return day;
    }

    /**
     * Only a string that splits into exactly three parts is parsed; otherwise the parts stay 0 and
     * each getter tries again on its next call. A non-numeric part makes Integer.valueOf throw
     * NumberFormatException.
     */
    private void dealBirthday() {
        if (!TextUtils.isEmpty(birthday) && birthday.contains("-")) {
            String[] a = birthday.split("-");
            if (a.length == 3) {
                year = Integer.valueOf(a[0]);
                month = Integer.valueOf(a[1]);
                day = Integer.valueOf(a[2]);
            }
        }
    }

    /**
     * Compares every public field but leaves out the cached year, month and day.
     */
    @Override
    public boolean equals(Object o) {
        boolean b = false;
        if (o instanceof XjUserEntity) {
            XjUserEntity u = (XjUserEntity) o;
            b = (this.userid == u.userid &&
                    this.nickname.equals(u.nickname) &&
                    this.summary.equals(u.summary) &&
                    this.avatar.equals(u.avatar) &&
                    this.sex == u.sex &&
                    this.birthday.equals(u.birthday) &&
                    this.fans == u.fans &&
                    this.idol == u.idol &&
                    this.isfoucs == u.isfoucs);
        }
        return b;
    }

}
