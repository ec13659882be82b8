/*
 * Stand-in for the native download engine behind com.alnolia.nativeproxy (libdownloadengine and
 * libnativeproxy_jni), which can't be had. It is a Robolectric shadow of the 20 native methods of
 * NativeProxyUtils: downloads run for real over HTTP (java.net.HttpURLConnection, so the JVM's
 * http.proxyHost/http.proxyPort apply) on a background thread per task, and each method answers in
 * the shape the Java side parses. A VOD task only hands back its plain URL to play.
 *
 * Registered in src/test/resources/robolectric.properties with
 *   shadows=host.nativeproxy.ShadowNativeProxyUtils
 * (a class named there is instrumented, so System.loadLibrary in it does nothing).
 */
package host.nativeproxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@Implements(className = "com.alnolia.nativeproxy.NativeProxyUtils", isInAndroidSdk = false)
public class ShadowNativeProxyUtils {

    /** Task states, as DownloadTaskEntity and DownloadTaskManager read them. */
    public static final int STATE_WAITING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_PAUSED = 2;
    public static final int STATE_DONE = 3;
    public static final int STATE_FAILED = 4;

    /** errcode of createDownloadTask: 0 ok; the data file can't be created (empty or bad store path). */
    public static final int ERR_BAD_PATH = 1;
    /** errcode of createDownloadTask: a task for this URL exists already; its id is the taskid. */
    public static final int ERR_TASK_EXISTS = 2;

    private static final int TIMEOUT_MS = 15000;
    private static final int BUFFER_SIZE = 8 * 1024;

    private static final Object LOCK = new Object();
    private static final List<Task> downloadTasks = new ArrayList<Task>();
    private static final List<Task> vodTasks = new ArrayList<Task>();
    private static long nextTaskId = 1;

    private static class Task {
        long id;
        String url;
        String fileName;
        File file;
        volatile int state = STATE_WAITING;
        volatile long totalSize = -1;
        volatile long downloadedSize;
        volatile Thread worker;
        volatile HttpURLConnection connection;
    }

    /**
     * Stops every transfer and forgets every task. Robolectric does not call resetters of shadows
     * registered in robolectric.properties, so tests that need an empty engine call this themselves.
     */
    public static void reset() {
        List<Task> running;
        synchronized (LOCK) {
            running = new ArrayList<Task>(downloadTasks);
            downloadTasks.clear();
            vodTasks.clear();
            nextTaskId = 1;
        }
        for (Task task : running) {
            stop(task);
        }
    }

    @Implementation
    protected static int setProductInfo(String version, int did) {
        return 0;
    }

    @Implementation
    protected static int initP2P(String cfgPath, String vodPath, long cacheSize, long maxSize) {
        return 0;
    }

    /** Stops every transfer; running tasks stay in the list as paused. */
    @Implementation
    protected static int uninitP2P() {
        List<Task> tasks;
        synchronized (LOCK) {
            tasks = new ArrayList<Task>(downloadTasks);
        }
        for (Task task : tasks) {
            if (stop(task)) {
                task.state = STATE_PAUSED;
            }
        }
        return 0;
    }

    @Implementation
    protected static int startMediaServer() {
        return 0;
    }

    @Implementation
    protected static int stopMediaServer() {
        return 0;
    }

    /**
     * Writes the URL's body to storePath/<5th "/"-segment of the URL, upper-cased>.flv.td, where
     * DownloadTaskEntity looks for it. Returns {"errcode":0,"taskid":id} once the server has answered
     * (so the total size is known before the first poll), or a nonzero errcode: ERR_TASK_EXISTS with
     * the existing task's id, ERR_BAD_PATH with taskid 0. A server error or a failed connection is
     * not an errcode: the task is created and ends in state 4.
     */
    @Implementation
    protected static String createDownloadTask(String taskUrl, String storePath, String fileName) {
        Task task;
        synchronized (LOCK) {
            Task existing = findByUrl(taskUrl);
            if (existing != null) {
                return result(ERR_TASK_EXISTS, existing.id);
            }
            if (taskUrl == null || taskUrl.length() == 0 || storePath == null || storePath.length() == 0) {
                return result(ERR_BAD_PATH, 0);
            }
            File dir = new File(storePath);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return result(ERR_BAD_PATH, 0);
            }
            String[] segments = taskUrl.split("/");
            String name = segments.length > 4 ? segments[4].toUpperCase() : fileName;
            task = new Task();
            task.id = nextTaskId++;
            task.url = taskUrl;
            task.fileName = fileName;
            task.file = new File(dir, name + ".flv.td");
            downloadTasks.add(task);
        }
        start(task);
        return result(0, task.id);
    }

    /** 0, or -1 for an unknown id. A waiting or running task becomes paused (2). */
    @Implementation
    protected static int pauseDownloadTask(long taskId) {
        Task task = find(downloadTasks, taskId);
        if (task == null) {
            return -1;
        }
        if (stop(task)) {
            task.state = STATE_PAUSED;
        }
        return 0;
    }

    /**
     * 0, or -1 for an unknown id. A paused, waiting or failed task starts again from the bytes it
     * has (a Range request; a server that answers 200 restarts it from 0).
     */
    @Implementation
    protected static int resumeDownloadTask(long taskId) {
        Task task = find(downloadTasks, taskId);
        if (task == null) {
            return -1;
        }
        if (task.state != STATE_RUNNING && task.state != STATE_DONE) {
            start(task);
        }
        return 0;
    }

    /** The task as one JSON object (keys as in getDownloadTasks), or "" for an unknown id. */
    @Implementation
    protected static String getDownloadTaskInfo(long taskId) {
        Task task = find(downloadTasks, taskId);
        if (task == null) {
            return "";
        }
        return toJson(task).toString();
    }

    /**
     * JSON array, in id order, of {taskid, state, url, total_size, downloaded_size, file_name,
     * file_path}: file_name is the name given at creation, file_path the full path of the data
     * file. total_size is never 0 while the task can still run, because the Java side divides by it.
     */
    @Implementation
    protected static String getDownloadTasks() {
        JSONArray array = new JSONArray();
        synchronized (LOCK) {
            for (Task task : downloadTasks) {
                array.put(toJson(task));
            }
        }
        return array.toString();
    }

    /** 0, or -1 for an unknown id. Stops the transfer and deletes the data of an unfinished task. */
    @Implementation
    protected static int destoryDownloadTask(long taskId) {
        Task task;
        synchronized (LOCK) {
            task = find(downloadTasks, taskId);
            if (task == null) {
                return -1;
            }
            downloadTasks.remove(task);
        }
        stop(task);
        if (task.state != STATE_DONE) {
            task.file.delete();
        }
        return 0;
    }

    /** {"errcode":0,"taskid":id,...}: no read/seek functions (addresses "0"), size unknown (0). */
    @Implementation
    protected static String createVodTask(String taskUrl, boolean isQVod) {
        Task task = new Task();
        task.url = taskUrl;
        task.totalSize = 0;
        synchronized (LOCK) {
            task.id = nextTaskId++;
            vodTasks.add(task);
        }
        try {
            JSONObject object = new JSONObject();
            object.put("errcode", 0);
            object.put("taskid", task.id);
            object.put("struct_addr", "0");
            object.put("fn_read_addr", "0");
            object.put("fn_seek_addr", "0");
            object.put("file_size", 0);
            object.put("read_pos", 0);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The task's own URL (played directly, no local proxy), or "" for an unknown id. */
    @Implementation
    protected static String getVodPlayUrl(long taskId) {
        Task task = find(vodTasks, taskId);
        return task == null ? "" : task.url;
    }

    @Implementation
    protected static int destoryVodTask(long taskId) {
        synchronized (LOCK) {
            Task task = find(vodTasks, taskId);
            if (task == null) {
                return -1;
            }
            vodTasks.remove(task);
            return 0;
        }
    }

    @Implementation
    protected static int setVodPlayPostion(long taskId, long position) {
        return find(vodTasks, taskId) == null ? -1 : 0;
    }

    @Implementation
    protected static int setVodReadPos(long taskId, long position) {
        return find(vodTasks, taskId) == null ? -1 : 0;
    }

    @Implementation
    protected static long getVodFileSize(long taskId) {
        Task task = find(vodTasks, taskId);
        return task == null ? -1 : task.totalSize;
    }

    /** Nothing is buffered for a VOD task (it is played from its URL), so nothing is read. */
    @Implementation
    protected static byte[] readVodData(long taskId, long length) {
        return new byte[0];
    }

    @Implementation
    protected static int clearMemCache() {
        return 0;
    }

    @Implementation
    protected static int clearVodCache() {
        return 0;
    }

    private static String result(int errcode, long taskId) {
        try {
            JSONObject object = new JSONObject();
            object.put("errcode", errcode);
            object.put("taskid", taskId);
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject toJson(Task task) {
        long total = task.totalSize;
        if (total < 0) {
            // Length not known yet (no Content-Length): one more than what has arrived.
            total = task.downloadedSize + 1;
        }
        try {
            JSONObject object = new JSONObject();
            object.put("taskid", task.id);
            object.put("state", task.state);
            object.put("url", task.url);
            object.put("total_size", total);
            object.put("downloaded_size", task.downloadedSize);
            object.put("file_name", task.fileName);
            object.put("file_path", task.file.getAbsolutePath());
            return object;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Task findByUrl(String url) {
        synchronized (LOCK) {
            for (Task task : downloadTasks) {
                if (task.url.equalsIgnoreCase(url)) {
                    return task;
                }
            }
            return null;
        }
    }

    private static Task find(List<Task> tasks, long taskId) {
        synchronized (LOCK) {
            for (Task task : tasks) {
                if (task.id == taskId) {
                    return task;
                }
            }
            return null;
        }
    }

    /**
     * Starts the transfer thread and waits until the server has answered (or the connection has
     * failed), so the state and total size are settled when this returns.
     */
    private static void start(final Task task) {
        final CountDownLatch answered = new CountDownLatch(1);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(task, answered);
            }
        }, "download-task-" + task.id);
        worker.setDaemon(true);
        synchronized (LOCK) {
            task.state = STATE_RUNNING;
            task.worker = worker;
        }
        worker.start();
        try {
            answered.await(TIMEOUT_MS * 2, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Stops the task's transfer thread, if any; true when one was running. */
    private static boolean stop(Task task) {
        Thread worker;
        HttpURLConnection connection;
        synchronized (LOCK) {
            worker = task.worker;
            connection = task.connection;
            task.worker = null;
        }
        if (worker == null) {
            return false;
        }
        if (connection != null) {
            connection.disconnect();
        }
        try {
            worker.join(TIMEOUT_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private static void transfer(Task task, CountDownLatch answered) {
        Thread self = Thread.currentThread();
        int endState = STATE_FAILED;
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(task.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            task.connection = connection;
            long from = task.file.exists() ? Math.min(task.downloadedSize, task.file.length()) : 0;
            if (from > 0) {
                connection.setRequestProperty("Range", "bytes=" + from + "-");
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_PARTIAL && from > 0) {
                out = new FileOutputStream(task.file, true);
            } else if (code == HttpURLConnection.HTTP_OK) {
                from = 0;
                out = new FileOutputStream(task.file, false);
            } else {
                return;
            }
            long length = connection.getContentLengthLong();
            task.downloadedSize = from;
            task.totalSize = length < 0 ? -1 : from + length;
            answered.countDown();

            in = connection.getInputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int read = in.read(buffer);
                if (task.worker != self) {
                    return;
                }
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
                task.downloadedSize += read;
            }
            out.flush();
            if (task.totalSize < 0) {
                task.totalSize = task.downloadedSize;
            }
            if (task.downloadedSize == task.totalSize) {
                endState = STATE_DONE;
            }
        } catch (IOException e) {
            endState = STATE_FAILED;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (LOCK) {
                if (task.worker == self) {
                    task.worker = null;
                    task.connection = null;
                    task.state = endState;
                }
            }
            answered.countDown();
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
