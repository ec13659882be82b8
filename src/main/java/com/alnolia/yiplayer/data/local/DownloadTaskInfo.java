package com.alnolia.yiplayer.data.local;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One task of the native download engine. state: 0 waiting, 1 running, 2 paused, 3 done,
 * 4 failed.
 */
public class DownloadTaskInfo {

    public static final long INVALID_ID = -1;

    /** What a lookup by URL returns when no task has that URL. */
    public static final long TASK_NOT_FOUND = INVALID_ID;

    public long taskId = INVALID_ID;
    public int state;
    public String url = "";
    public long totalSize;
    public long downloadedSize;
    public String fileName;
    public String filePath;

    /**
     * Parses the engine's task list: a JSON array of objects with the keys taskid, state, url,
     * total_size, downloaded_size, file_name and file_path. Malformed text gives an empty array.
     */
    public static DownloadTaskInfo[] fromJson(String json) {
        try {
            JSONArray array = new JSONArray(json);
            DownloadTaskInfo[] tasks = new DownloadTaskInfo[array.length()];
            for (int i = 0; i < tasks.length; i++) {
                JSONObject object = array.getJSONObject(i);
                DownloadTaskInfo task = new DownloadTaskInfo();
                task.taskId = object.getLong("taskid");
                task.state = object.optInt("state");
                task.url = object.optString("url");
                task.totalSize = object.optLong("total_size");
                task.downloadedSize = object.optLong("downloaded_size");
                task.fileName = object.optString("file_name");
                task.filePath = object.optString("file_path");
                tasks[i] = task;
            }
            return tasks;
        } catch (JSONException e) {
            e.printStackTrace();
            return new DownloadTaskInfo[0];
        }
    }
}
