/*
 * Holds the update-check reply fields, filled by JSON parsing and read by the dialog.
 */
package com.alnolia.xijing.update.model.entity;

public class UpdateEntity {

    public String latestVersion = "";
    public String latestUrl = "";
    public String upgradeMessage = "";
    public int apkSize;
    public int type;   // 0:无版本更新;其他:有版本更新
}
