/*
 * Keeps a process-wide registry of native short-video (vod) tasks, keyed by URL and task id, with
 * reference counting so one native task serves every caller of the same URL. init must run before
 * getInstance returns a usable object, and release destroys every native task regardless of count
 * before clearing the singleton. createVodTask asks NativeProxyUtils for a JSON description, turns
 * it into a seven-slot long array with parseVodTaskJson and records it as a TaskInfo. Later
 * queries, reads, seeks and play-URI lookups consult that list, and destroyVodTask drops one
 * reference per call until the last one tears the native task down.
 */
package com.alnolia.nativeproxy;

import android.content.Context;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.alnolia.common.util.Logger;
import com.alnolia.xijing.app.PlayerSdk;
import com.alnolia.yiplayer.data.local.DownloadTaskInfo;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.SdCardPathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VodTaskManager {
    public static final String TAG = "VodTaskManager";
    /**
     * Set only by init and cleared by release, so getInstance returns null before init or after
     * release.
     */
    private static VodTaskManager instance = null;
    /**
     * Grown by createVodTask, shrunk by destroyVodTask and emptied by destroyAllVodTasks; an entry
     * counts as live while its refCount is at least 1.
     */
    private List<TaskInfo> taskInfos = new ArrayList<>();
    /**
     * Read only by getVodCachePath to resolve storage paths.
     */
    private Context context;

    private VodTaskManager(Context context) {
        this.context = context;
    }


    /**
     * Only the first call creates the instance; later calls keep the first context and ignore the
     * new one.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new VodTaskManager(context);
        }
    }

    public static VodTaskManager getInstance() {

        return instance;
    }

    public static synchronized void release() {
        // Every native task is destroyed here even if callers still hold references.
        instance.destroyAllVodTasks();
        instance = null;
    }

    /**
     * 创建短视频任务
     *
     * @param url 视频url
     * @return vodTaskInfo 结构如下：
     * errcode:long,错误码
     * taskid:long,跟native交互的id
     * struct_addr:long,放到结构体里的地址
     * fn_read_addr:long,read函数的函数地址
     * fn_seek_addr:long,seek函数的函数地址
     * file_size:long,文件长度
     * read_pos:long,读文件的位置
     */
    public synchronized long[] createVodTask(String url) {
        Logger.debug(TAG, "createVodTask-url:" + url);

        long[] vodTaskInfos;

        // A null or empty URL gives an empty array, which callers treat as failure, just like a
        // failed native create.
        if (!TextUtils.isEmpty(url)) {
            //同一个url只创建一次,如果之前己经创建过，就不创建了
            //直接复制之前的内容，这时要把vod引用次数+1
            if (isVodTaskExist(url)) {
                TaskInfo taskInfo = findTaskInfoByUrl(url);
                // Same seven-slot layout as parseVodTaskJson output, copied from the stored entry
                // rather than asking native code again.
                vodTaskInfos = new long[7];
                if (taskInfo != null) {
                    vodTaskInfos[0] = taskInfo.errCode;
                    vodTaskInfos[1] = taskInfo.taskId;
                    vodTaskInfos[2] = taskInfo.structAddr;
                    vodTaskInfos[3] = taskInfo.fnReadAddr;
                    vodTaskInfos[4] = taskInfo.fnSeekAddr;
                    vodTaskInfos[5] = taskInfo.fileSize;
                    vodTaskInfos[6] = taskInfo.readPos;

                    Logger.debug(TAG, "the vod task is exist, taskid, " + taskInfo.taskId + " url:" + url);
                    // Each extra create for the same URL adds a reference that one matching
                    // destroyVodTask call must later drop.
                    taskInfo.refCount++;
                }

            } else {
                //当前不存在这个vod任务
                final boolean isExistVodTempFile = true;

                // The flag is fixed to true and passed through to the native side unchanged.
                String resultJson = NativeProxyUtils.createVodTask(url, isExistVodTempFile);

                if (TextUtils.isEmpty(resultJson)) {
                    //如果返回空，证明创建失败
                    Logger.error(TAG, "createVodTask-the return json is null");
                    vodTaskInfos = new long[0];
                } else {
                    vodTaskInfos = parseVodTaskJson(resultJson);
                    // Fewer than seven values means the JSON lacked taskid or errcode or failed to
                    // parse; nothing is registered, so a later call for the same URL tries native
                    // creation again.
                    if (vodTaskInfos == null || vodTaskInfos.length < 7) {
                        //创建失败
                        vodTaskInfos = new long[0];
                        Logger.debug(TAG, "createVodTask failed");
                    } else {
                        // A new entry starts with one reference, held by this caller.
                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.refCount = 1;
                        taskInfo.url = url;
                        taskInfo.errCode = vodTaskInfos[0];
                        taskInfo.taskId = vodTaskInfos[1];
                        taskInfo.structAddr = vodTaskInfos[2];
                        taskInfo.fnReadAddr = vodTaskInfos[3];
                        taskInfo.fnSeekAddr = vodTaskInfos[4];
                        taskInfo.fileSize = vodTaskInfos[5];
                        taskInfo.readPos = vodTaskInfos[6];

                        taskInfos.add(taskInfo);
                    }
                }
            }
        } else {
            Logger.error(TAG, "createVodTask-url is null");
            vodTaskInfos = new long[0];
        }

        return vodTaskInfos;
    }


    /**
     * 根据ID获取到vodtaskinfo
     *
     * @param taskID 任务id
     * @return vodTaskInfo 结构如下：
     * errcode:long,错误码
     * taskid:long,跟native交互的id
     * struct_addr:long,放到结构体里的地址
     * fn_read_addr:long,read函数的函数地址
     * fn_seek_addr:long,seek函数的函数地址
     * file_size:long,文件长度
     * read_pos:long,读文件的位置
     */
    public long[] getVodTaskInfo(long taskID) {
        Logger.debug(TAG, "getVodTaskInfoByID taskID:" + taskID);

        long[] vodTaskInfos;

        // Only entries still holding a reference count; an unknown or fully released id gives an
        // empty array.
        if (isTaskCreated(taskID)) {
            TaskInfo taskInfo = findTaskInfo(taskID);
            vodTaskInfos = new long[7];
            if (taskInfo != null) {
                vodTaskInfos[0] = taskInfo.errCode;
                vodTaskInfos[1] = taskInfo.taskId;
                vodTaskInfos[2] = taskInfo.structAddr;
                vodTaskInfos[3] = taskInfo.fnReadAddr;
                vodTaskInfos[4] = taskInfo.fnSeekAddr;
                vodTaskInfos[5] = taskInfo.fileSize;
                vodTaskInfos[6] = taskInfo.readPos;
            }
        } else {
            Logger.error(TAG, "mCreatedVodTaskInfos not contain the taskID:" + taskID + " info");
            vodTaskInfos = new long[0];
        }

        return vodTaskInfos;
    }

    /**
     * 短视频库中获取到文件大小
     *
     * @param taskID 任务id
     * @return 文件长度，任务未创建时返回0
     */
    public long getVodFileSize(long taskID) {
        Logger.debug(TAG, "getVodFileSize taskID:" + taskID);

        long fileSize = 0;
        // An unknown id returns 0 rather than an error code, as the javadoc states.
        if (isTaskCreated(taskID)) {
            TaskInfo taskInfo = findTaskInfo(taskID);
            if (taskInfo != null) {
                fileSize = taskInfo.fileSize;
            } else {
                fileSize = -1;
            }
        } else {
            Logger.error(TAG, "mCreatedVodTaskInfos not contain the taskID:" + taskID + " info");
        }

        return fileSize;
    }

    /**
     * 获取短视频的播放连接
     *
     * @param taskid 任务id
     * @return 播放地址
     */
    public String getVodPlayUrl(long taskid) {
        // Passed straight to native code without checking that the id is registered here.
        String url = NativeProxyUtils.getVodPlayUrl(taskid);
        return url;
    }

    public String getDownloadPlayUrl(DownloadTaskInfo downloadInfo) {
        // Null download info yields an empty string instead of a play URL.
        if (downloadInfo == null) return "";
        return getVodPlayUrl(downloadInfo.taskId);
    }

    public String getDownloadPlayUrlStub(DownloadTaskInfo downloadInfo) {
        return "";
    }

    public Uri getPlayUri(String url) {
        Logger.debug(TAG, "getPlayURI: url " + url);
        // A missing task is only logged; the method still returns a usable URI by falling back
        // below.
        if (!isVodTaskExist(url)) {
            Logger.error(TAG, "getPlayURI: vodtask isnot create, url:" + url);
        }

        if (isVodTaskExist(url)) {
            TaskInfo taskInfo = findTaskInfoByUrl(url);
            if (taskInfo != null) {
                return Uri.parse(getVodPlayUrl(taskInfo.taskId));
            }
        }
        // With no live task for the URL, the string itself is parsed, so the player reads the
        // source directly instead of through the native task.
        return Uri.parse(url);
    }

    public Uri getPlayUri(File file) {
        // Encodes the absolute path but keeps '/' intact, e.g. "/sdcard/a b.mp4" becomes
        // "/sdcard/a%20b.mp4", and that encoded form must match the URL used in createVodTask.
        return  getPlayUri(Uri.encode(file.getAbsolutePath(), "/"));
    }

    /**
     * 销毁VodTask
     *
     * @param taskID 任务id
     * @return 销毁结果，-1表示任务无效或未创建，-2表示仍被引用
     */
    public synchronized int destroyVodTask(long taskID) {
        Logger.debug(TAG, "destoryVodTask(): taskID:" + taskID);

        // -1 covers both a non-positive id and an id never created or already fully released.
        int destroyResult = -1;
        if (taskID > 0) {
            if (isTaskCreated(taskID)) {
                TaskInfo taskInfo = findTaskInfo(taskID);
                // A count of 1 means this caller is the last holder; the entry is removed before
                // the native destroy so later lookups fail at once, and the native result is
                // returned.
                if (taskInfo != null && taskInfo.refCount <= 1) {
                    Logger.debug(TAG, "nobody else reference the taskID:" + taskID + " vod task, so turely destory");
                    taskInfos.remove(taskInfo);
                    destroyResult = NativeProxyUtils.destoryVodTask(taskID);
                } else {
                    // With a count of 2 or more, one reference is dropped and -2 tells the caller
                    // the task survives for its other holders.
                    Logger.debug(TAG, "someone reference the taskID:" + taskID + " so not truely destory");
                    if (taskInfo != null) {
                        taskInfo.refCount--;
                    }

                    //taskID存在，但这个taskID被多次引用
                    destroyResult = -2;
                }
            } else {
                Logger.error(TAG, "the taskID:" + taskID + " isnot created before");
            }
        } else {
            Logger.error(TAG, "taskid is invalid");
        }

        return destroyResult;
    }

    private synchronized void destroyAllVodTasks() {
        Logger.debug(TAG, "destoryAllVodTaskIgnoreRef");
        // Reference counts are ignored here, so each registered task gets exactly one native
        // destroy.
        for (TaskInfo taskInfo : taskInfos) {
            Logger.debug(TAG, "destoryAllVodTaskIgnRef-taskID:" + taskInfo.taskId);
            NativeProxyUtils.destoryVodTask(taskInfo.taskId);
        }
        taskInfos.clear();
    }

    public int setVodReadPos(long taskID, long pos) {
        int ret;
        // Seeks reach native code only for live registered ids; otherwise -1 is returned.
        if (isTaskCreated(taskID)) {
            ret = NativeProxyUtils.setVodReadPos(taskID, pos);
        } else {
            ret = -1;
            Logger.error(TAG, "taskID:" + taskID + " is not exist");
        }

        return ret;
    }

    public byte[] readVodData(long taskID, long pos) {
        byte[] data;

        // Reads for unknown or released ids return an empty byte array instead of calling native
        // code.
        if (isTaskCreated(taskID)) {
            data = NativeProxyUtils.readVodData(taskID, pos);
        } else {
            Logger.error(TAG, "taskID:" + taskID + " is not exist");
            data = new byte[0];
        }

        return data;
    }

    public int clearVodCache() throws RemoteException {
        return NativeProxyUtils.clearVodCache();
    }

    public int clearMemCache() throws RemoteException {
        return NativeProxyUtils.clearMemCache();
    }



    /**
     * True if any entry with this id still holds a reference; the loop scans the whole list
     * without stopping early.
     */
    private boolean isTaskCreated(long taskID) {
        boolean res = false;
        for (TaskInfo taskInfo : taskInfos) {
            if (taskInfo.taskId == taskID && taskInfo.refCount >= 1) {
                res = true;
            }
        }

        return res;
    }

    private boolean isVodTaskExist(String url) {
        boolean isExist = false;

        if (!TextUtils.isEmpty(url)) {
            for (TaskInfo taskInfo : taskInfos) {
                // Compares exact URL strings, so two spellings or encodings of one address become
                // separate tasks.
                if (taskInfo.url.equals(url) && taskInfo.refCount >= 1) {
                    isExist = true;
                    break;
                }
            }
        } else {
            Logger.error(TAG, "isExistVodTask url is null");
        }

        return isExist;
    }

    /**
     * Returns the first entry with this id whatever its refCount, or null if none.
     */
    private TaskInfo findTaskInfo(long taskID) {
        TaskInfo taskInfo = null;
        for (TaskInfo temp : taskInfos) {
            if (temp.taskId == taskID) {
                taskInfo = temp;
                break;
            }
        }

        return taskInfo;
    }

    /**
     * Returns the first entry with this exact URL whatever its refCount, or null if none.
     */
    private TaskInfo findTaskInfoByUrl(String url) {
        TaskInfo taskInfo = null;
        for (TaskInfo temp : taskInfos) {
            if (temp.url.equals(url)) {
                taskInfo = temp;
                break;
            }
        }

        return taskInfo;
    }

    /**
     * Result slots: 0 errcode, 1 taskid, 2 struct_addr, 3 fn_read_addr, 4 fn_seek_addr, 5
     * file_size, 6 read_pos; each optional field defaults to 0.
     */
    public long[] parseVodTaskJson(String json) {
        Logger.debug(TAG, "parseVodTaskJson-" + json);

        long[] result;

        if (TextUtils.isEmpty(json)) {
            result = new long[0];
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // taskid and errcode are both required; without either, the result is an empty
                // array.
                if (jsonObject.has("taskid") && jsonObject.has("errcode")) {
                    result = new long[7];
                    //errcode/taskid/struct_addr/fn_read_addr/fn_seek_addr
                    //file_size/read_pos
                    result[0] = jsonObject.getLong("errcode");
                    result[1] = jsonObject.getLong("taskid");

                    if (jsonObject.has("struct_addr")) {
                        // Addresses arrive as strings, and Long.decode accepts decimal,
                        // 0x-prefixed hex or leading-zero octal, e.g. "0x1f" gives 31.
                        result[2] = Long.decode(jsonObject.getString("struct_addr"));
                    } else {
                        result[2] = 0;
                    }

                    if (jsonObject.has("fn_read_addr")) {
                        result[3] = Long.decode(jsonObject.getString("fn_read_addr"));
                    } else {
                        result[3] = 0;
                    }

                    if (jsonObject.has("fn_seek_addr")) {
                        result[4] = Long.decode(jsonObject.getString("fn_seek_addr"));
                    } else {
                        result[4] = 0;
                    }

                    if (jsonObject.has("file_size")) {
                        result[5] = jsonObject.getLong("file_size");
                    } else {
                        result[5] = 0;
                    }


                    if (jsonObject.has("read_pos")) {
                        result[6] = jsonObject.getLong("read_pos");
                    } else {
                        result[6] = 0;
                    }
                } else {
                    result = new long[0];
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = new long[0];
            }
        }

        return result;
    }

    public String getVodCachePath() {
        // The saved download-path preference picks the root: 77 uses the secondary path and 47 the
        // primary, with the channel string appended directly; any other value or an empty chosen
        // path gives an empty string.
        String sdcard1_path = SdCardPathUtil.getSecondaryStoragePath(context);
        String sdcard0_path = SdCardPathUtil.getPrimaryStoragePath(context);
        int storePath = AppPreferences.getInstance().getDownloadPath();
        String vod_cache_path;

        if (storePath == 77 &&
                !TextUtils.isEmpty(sdcard1_path)) {
            vod_cache_path = sdcard1_path + PlayerSdk.getInstance().channel;
        } else if (storePath == 47 &&
                !TextUtils.isEmpty(sdcard0_path)) {
            vod_cache_path = sdcard0_path + PlayerSdk.getInstance().channel;
        } else {
            vod_cache_path = "";
        }
        Logger.debug(TAG, "getVodCachePath: " + vod_cache_path);
        return vod_cache_path;
    }

    /**
     * Stored copy of one parsed task together with its URL and reference count.
     */
    private static class TaskInfo {
        public String url = "";
        public long refCount = 0;
        public long errCode = 0;
        public long taskId = 0;
        public long fileSize = 0;
        public long readPos = 0;
        public long fnReadAddr = 0;
        public long fnSeekAddr = 0;
        public long structAddr = 0;
    }
}
