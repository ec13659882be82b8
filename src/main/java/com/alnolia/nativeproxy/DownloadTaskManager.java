/*
 * Wraps the native download engine's task calls for the rest of the app. Creating and controlling
 * a task is forwarded by id to NativeProxyUtils. Every query instead re-reads the full task list
 * from the engine as JSON, parses it into DownloadTaskInfo objects and sorts it by ascending
 * taskId before filtering by state or matching by url or id. Nothing is cached, so each query
 * reflects the engine's current state but costs a native call. The Context given to initialize is
 * used only by getDownloadPath to resolve storage roots, and getInstance returns null before
 * initialize and after release.
 */
package com.alnolia.nativeproxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.data.local.DownloadTaskInfo;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.SdCardPathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class DownloadTaskManager {

    public static final String TAG = "DownloadTaskManager";

    /**
     * Set by initialize only when empty, so repeated initialize calls keep the first Context;
     * release clears it so that the next initialize builds a fresh manager.
     */
    private static DownloadTaskManager instance;
    private Context context;

    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new DownloadTaskManager(context);
        }
    }

    public static DownloadTaskManager getInstance() {
        return instance;
    }

    public static synchronized void release() {
        instance = null;
    }

    private DownloadTaskManager(Context context) {
        this.context = context;
    }

    /**
     * parse result is array contains two value result code and task id
     */
    public int[] createDownloadTask(String url, String fileName) {

        // Returns {errcode, taskid} as parsed from the engine's reply. An empty array comes back
        // when url or fileName is empty, when the engine returns no JSON, or when parsing fails,
        // so callers must check the length before indexing. The store path comes from
        // getDownloadPath and is empty when no storage preference matched.
        Log.d(TAG, "createDownloadTask-url:" + url + " filename:" + fileName);

        if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(fileName)) {
            String json = NativeProxyUtils.createDownloadTask(url, getDownloadPath(), fileName);

            if (TextUtils.isEmpty(json)) {
                return new int[0];
            }

            return parseDownloadTaskJson(json);

        } else {
            Logger.warn(TAG, "操作异常");
        }
        return new int[0];
    }

    /**
     * 获取下载任务列表
     */
    public DownloadTaskInfo[] getDownloadTaskInfos() {

        // Each call queries the engine anew; an empty or null reply yields an empty array rather
        // than null, so callers can iterate without a null check.
        String json = getDownloadTasksJson();

        Logger.debug("download", "json:" + json);

        Logger.debug(TAG, "getDownloadTaskInfos-json:" + json);

        if (TextUtils.isEmpty(json)) {
            Logger.warn(TAG, "getDownloadTaskInfos: 没有任务");
            return new DownloadTaskInfo[0];
        }

        // The result of fromJson goes through sortTasksById, which also turns a null or empty
        // parse into an empty array.
        DownloadTaskInfo[] tasks = DownloadTaskInfo.fromJson(json);

        return sortTasksById(tasks);
    }

    /**
     * 获取状态为 0 的任务
     */
    public List<DownloadTaskInfo> getWaitingTasks() {

        List<DownloadTaskInfo> tasks = new ArrayList<DownloadTaskInfo>();

        DownloadTaskInfo[] taskInfos = getDownloadTaskInfos();
        if (taskInfos.length > 0) {
            for (DownloadTaskInfo taskInfo : taskInfos) {
                if (taskInfo.state == 0) {
                    tasks.add(taskInfo);
                }
            }
        }
        return tasks;
    }

    /**
     * 获取下载任务Json
     */
    public String getDownloadTasksJson() {
        return NativeProxyUtils.getDownloadTasks();
    }

    public DownloadTaskInfo getDownloadTaskInfoByUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "getDownloadTaskInfoByUrl-url is null");
            return null;
        }

        DownloadTaskInfo[] tasks = getDownloadTaskInfos();

        for (DownloadTaskInfo task : tasks) {
            // Matching ignores case and compares the whole url; the first hit in ascending-id
            // order wins.
            if (task.url.equalsIgnoreCase(url)) {
                return task;
            }
        }

        return null;
    }

    public long getDownloadTaskIdByUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "getDownloadTaskIdByUrl: url地址为空");
            // INVALID_ID is returned both for an empty url and when no task matches, so callers
            // cannot tell the two cases apart.
            return DownloadTaskInfo.INVALID_ID;
        }
        DownloadTaskInfo taskInfo = getDownloadTaskInfoByUrl(url);
        if (taskInfo == null) {
            return DownloadTaskInfo.INVALID_ID;
        }
        return taskInfo.taskId;

    }

    public DownloadTaskInfo getDownloadTaskInfoById(long id) {
        DownloadTaskInfo[] tasks = getDownloadTaskInfos();
        if (tasks.length > 0) {
            for (DownloadTaskInfo taskInfo : tasks) {
                // Linear scan over a fresh snapshot; null when no task has this id.
                if (taskInfo.taskId == id) {
                    return taskInfo;
                }
            }
        }
        return null;
    }

    /**
     * 获取下载中(状态为 1 或 0)的任务
     */
    public List<DownloadTaskInfo> getActiveTasks() {

        List<DownloadTaskInfo> taskInfos = new ArrayList<DownloadTaskInfo>();

        DownloadTaskInfo[] tasks = getDownloadTaskInfos();

        for (DownloadTaskInfo taskInfo : tasks) {
            if (taskInfo.state == 1 || taskInfo.state == 0) {
                taskInfos.add(taskInfo);
            }
        }

        return taskInfos;
    }

    /**
     * 获取可以重新被启动的任务(状态不是 1 或 3 的任务)
     */
    public List<DownloadTaskInfo> getRunnableTasks() {

        List<DownloadTaskInfo> taskInfos = new ArrayList<DownloadTaskInfo>();

        DownloadTaskInfo[] tasks = getDownloadTaskInfos();
        for (DownloadTaskInfo taskInfo : tasks) {
            switch (taskInfo.state) {
                case 1:
                case 3:
                    break;
                default:
                    // Every state other than 1 and 3, including any value not listed here, counts
                    // as runnable.
                    taskInfos.add(taskInfo);
                    break;
            }
        }

        return taskInfos;
    }

    /**
     * get first download task, if tasks is empty, then return null
     */
    public DownloadTaskInfo getFirstDownloadingTask() {

        List<DownloadTaskInfo> tasks = getActiveTasks();

        // Because the list is sorted by ascending taskId, the task returned is the active one with
        // the smallest id.
        if (tasks.size() > 0) {
            // 这里默认去第一个
            return tasks.get(0);
        } else {
            Log.w(TAG, "当前没有处于下载中的下载任务");
            return null;
        }

    }

    /**
     * 判断是否有下载中的任务
     */
    public boolean hasActiveTasks() {

        // Builds the whole filtered list just to test whether it is empty, so this costs a full
        // native query.
        return getActiveTasks().size() > 0;

    }

    public int resumeTask(long id) {
        return NativeProxyUtils.resumeDownloadTask(id);
    }

    public int pauseTask(long id) {
        return NativeProxyUtils.pauseDownloadTask(id);
    }

    public int destroyTask(long id) {

        return NativeProxyUtils.destoryDownloadTask(id);
    }

    public void resumeAllTasks() {

        List<DownloadTaskInfo> tasks = getRunnableTasks();

        for (DownloadTaskInfo task : tasks) {
            // Each runnable task gets one native resume call, and the individual return codes are
            // ignored.
            resumeTask(task.taskId);
        }

    }

    public void pauseAllTasks() {

        // Only tasks in state 1 or 0, as chosen by getActiveTasks, are paused; all others are left
        // as they are.
        List<DownloadTaskInfo> tasks = getActiveTasks();

        for (DownloadTaskInfo task : tasks) {
            pauseTask(task.taskId);
        }

    }

    /**
     * 将任务按照id升序排列
     */
    private DownloadTaskInfo[] sortTasksById(DownloadTaskInfo[] taskInfos) {

        // Null or empty input gives a new empty array, so getDownloadTaskInfos never returns null.
        if (taskInfos == null || taskInfos.length <= 0) {
            return new DownloadTaskInfo[0];
        }

        List<DownloadTaskInfo> taskList = new ArrayList<DownloadTaskInfo>();
        // Sorting happens on a separate list, so the order of the caller's array is left
        // unchanged.
        taskList.addAll(Arrays.asList(taskInfos));

        Collections.sort(taskList, new Comparator<DownloadTaskInfo>() {

            @Override
            public int compare(DownloadTaskInfo lTask, DownloadTaskInfo rTask) {
                // Orders by ascending taskId: for ids 5 and 3 the difference is 2, giving 1, so 5
                // sorts after 3; equal ids also give 1.
                return (lTask.taskId - rTask.taskId >= 0) ? 1 : -1;
            }

        });

        DownloadTaskInfo[] tasks = new DownloadTaskInfo[taskList.size()];
        for (int i = 0; i < tasks.length; i++) {
            tasks[i] = taskList.get(i);
        }

        return tasks;

    }

    /**
     * 获取下载文件路径
     */
    private String getDownloadPath() {

        // Both roots are looked up before the preference is read, although only one of them is
        // used.
        String externalSdcardPath = SdCardPathUtil.getSecondaryStoragePath(context);

        String internalSdcardPath = SdCardPathUtil.getPrimaryStoragePath(context);

        int path = AppPreferences.getInstance().getDownloadPath();

        // Stays empty when the preference matches neither code or the chosen root is unavailable,
        // and the empty string is then passed to the engine as the store path.
        String downloadDir = "";

        // 77: external sdcard, 47: internal sdcard
        if (path == 77) {
            if (!TextUtils.isEmpty(externalSdcardPath)) {
                // The channel is appended directly to the storage root, with no separator added
                // here.
                downloadDir = externalSdcardPath + PlayerSdk.getInstance().channel;
            }
        } else if (path == 47) {
            if (!TextUtils.isEmpty(internalSdcardPath)) {
                downloadDir = internalSdcardPath + PlayerSdk.getInstance().channel;
            }
        }

        Logger.debug(TAG, "getDownloadPath: " + downloadDir);
        return downloadDir;
    }

    public int[] parseDownloadTaskJson(String json) {

        Log.d(TAG, "parseDownloadTaskJson:" + json);

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                // Both keys must be present. A reply with only one of them yields an empty array,
                // as does malformed JSON, whose exception is printed and swallowed. For example,
                // {"errcode":0,"taskid":12} yields {0, 12}.
                if (object.has("taskid") && object.has("errcode")) {
                    return new int[]{object.getInt("errcode"), object.getInt("taskid")};
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new int[0];

    }

    /**
     * 获取未完成的任务
     */
    public List<DownloadTaskInfo> getNonCompletedTasks() {

        DownloadTaskInfo[] taskInfos = getDownloadTaskInfos();

        List<DownloadTaskInfo> completedTasks = new ArrayList<DownloadTaskInfo>();

        if (taskInfos.length > 0) {
            for (DownloadTaskInfo taskInfo : taskInfos) {
                // Collects every task whose state differs from 3, in ascending-id order.
                if (taskInfo.state != 3) {
                    completedTasks.add(taskInfo);
                }
            }
        }

        return completedTasks;

    }

}
