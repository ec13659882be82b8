/*
 * Collects what an upload needs about one video and turns it into request parameter maps. setExt
 * packs title, cover, material id, visibility and build environment into the ext JSON string.
 * getInfoMap sends that string along with fid, title, type, business, uid and the joined tags.
 * getUploadMap measures the local video file to count 1 MB chunks and stores that count in chunks
 * as a side effect. setExt must run before getInfoMap, or the ext entry is null.
 */
package com.alnolia.xijing.upload.model.entity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnolia.common.network.JsonParser;
import com.alnolia.common.util.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 加载上传信息实体
 */
public class UploadGetInfoEntity {

    public int uid;                                 //用户id
    public int materialId;                                 // 素材id
    public boolean isPrivate;                         //作品是否私密(不公开显示)
    public ArrayList<String> tags;                     //标签列表
    public int chunks;
    public String fid;
    public String title, buissess;                    //标题、业务
    public String type = "ugc";
    public String localVideoPath;                   //本地视频文件路径
    public String originalVideoPath;                   //原始视频文件路径
    public String localCoverPath;                      //本地封面文件路径
    public String ext;
    public String upload_server;
    public String nid;

    //视频上传之前是否压缩过或是否压缩成功
    public boolean isCompress, compressSuccess;

    public UploadGetInfoEntity() {
    }

    public void setExt(String cover) {
        Ext e = new Ext();
        e.title = title;
        e.poster = cover;
        ArrayList<Material> materials = new ArrayList<>();
        materials.add(new Material(materialId));
        e.materials = materials;
        // Visibility is the inverse of the private flag: a private work gives 0 and a public one
        // gives 1.
        e.visibility = isPrivate ? 0 : 1;
        e.env = getEnv();
        ext = JsonParser.toJson(e);
    }

    public Map<String, String> getInfoMap() {
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("fid", fid);
        infoMap.put("title", title);
        infoMap.put("type", type);
        infoMap.put("buissess", buissess);
        infoMap.put("uid", String.valueOf(uid));
        infoMap.put("tags", getTags());
        infoMap.put("ext", ext);
        return infoMap;
    }

    public Map<String, String> getUploadMap() {
        Map<String, String> uploadMap = new HashMap<>();
        uploadMap.put("from", "app");
        uploadMap.put("fid", fid);
        uploadMap.put("title", title);
        File file = new File(localVideoPath);
        // Chunks are 1 MB each, rounded up: a 2.5 MB file gives 3 and an exact 2 MB file gives 2,
        // while a file that does not exist has length 0 and gives 0 chunks.
        if (file.length() % (1024 * 1024) == 0) {
            chunks = (int) (file.length() / (1024 * 1024));
        } else {
            chunks = (int) (file.length() / (1024 * 1024) + 1);
        }
        uploadMap.put("chunks", String.valueOf(chunks));
        // This map always describes the first chunk, index 0.
        uploadMap.put("chunk", "0");
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Takes the text after the last dot, so "a.b.mp4" yields "mp4", and a name without a dot
        // yields an empty string.
        uploadMap.put("ext_name", dot >= 0 ? name.substring(dot + 1) : "");
        return uploadMap;
    }


    /**
     * Fields that setExt fills and serializes into the ext string.
     */
    class Ext {
        public String title;
        public String poster;
        public int env;
        public int visibility;
        public ArrayList<Material> materials;
    }

    class Material {

        public Material() {
        }

        public Material(int material_id) {
            this.material_id = material_id;
        }

        public int material_id;
    }


    /**
     * Returns 0 only when the app's UMENG_CHANNEL meta-data equals "Atest1". It returns 1 in every
     * other case, including missing meta-data or a failed lookup, since any exception falls
     * through to the catch.
     */
    public int getEnv() {
        try {
            Bundle metaData = AppContext.getContext().getPackageManager().getApplicationInfo(AppContext.getContext().getPackageName(), PackageManager.GET_META_DATA).metaData;
            String UMENG_CHANNEL = metaData.getString("UMENG_CHANNEL");
            if (!TextUtils.isEmpty(UMENG_CHANNEL) && UMENG_CHANNEL.equals("Atest1")) {
                return 0;
            } else {
                return 1;
            }
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Joins tags with "|", so [a, b, c] becomes "a|b|c". A null or empty list gives an empty
     * string, and a single tag is returned unchanged.
     */
    public String getTags() {
        String tag = "";
        if (tags == null || tags.size() == 0) {
            tag = "";
        } else if (tags.size() == 1) {
            tag = tags.get(0);
        } else {
            StringBuilder tagStr = new StringBuilder(tags.get(0));
            for (int i = 1; i < tags.size(); i++) {
                tagStr.append("|");
                tagStr.append(tags.get(i));
            }
            tag = tagStr.toString();
        }
        return tag;
    }
}
