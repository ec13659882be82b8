/*
 * Parcelable tag model carrying an id and a name, where getTag gives the name in a form with a
 * single leading hash. The parcel constructor must read fields in the same order writeToParcel
 * writes them: id first, then name.
 */
package com.alnolia.xijing.upload.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class TagChoiceEntity implements Parcelable {

    public int id;

    public String name = "";

    public TagChoiceEntity() {

    }

    protected TagChoiceEntity(Parcel in) {
        id = in.readInt();
        name = in.readString();
    }

    /**
     * An empty or null name gives an empty string, "#sports" is returned as is, and "sports"
     * becomes "#sports", so at most one hash is ever added.
     */
    public String getTag() {
        if (TextUtils.isEmpty(name))
            return "";
        if (name.startsWith("#"))
            return name;
        return "#" + name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<TagChoiceEntity> CREATOR = new Creator<TagChoiceEntity>() {
        @Override
        public TagChoiceEntity createFromParcel(Parcel in) {
            return new TagChoiceEntity(in);
        }

        @Override
        public TagChoiceEntity[] newArray(int size) {
            return new TagChoiceEntity[size];
        }
    };
}
