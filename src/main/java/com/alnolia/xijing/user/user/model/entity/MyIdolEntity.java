/*
 * One row of the idol list; MyIdolActivity shows follow or unfollow from is_focus only on another
 * user's list.
 */
package com.alnolia.xijing.user.user.model.entity;

public class MyIdolEntity {

    public String nickname = "";

    public String avatar = "";

    public int userid;

    public int is_focus;
}
