// Stand-in backend state and routes for the app's unreachable backend hosts (served by
// BackendServer): real in-memory data seeded from stubs/server/seed.json, answered with the
// envelopes and field names the app's parsers read (code/message/data, status/msg/data,
// result/message, the paging wrapper). Changes (favour, follow, comment, delete, profile,
// avatar, upload, phone bind, login sessions) show in later reads until the server stops.
package backend;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.BackendServer.Request;
import backend.BackendServer.Response;

public class Backend {
    private static final Gson GSON = new Gson();
    private static final String API = "/api/v1.0";
    private static final int PER_PAGE = 10;
    /** Page size of a home card's reaction videos (the embedded first page and /index/sub). */
    private static final int RELATED_PER_PAGE = 3;
    private static final byte[] GIF = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    static class User {
        int userid;
        String account = "";
        String password = "";
        String mobile = "";
        String nickname = "";
        String summary = "";
        String avatar = "";
        String birthday = "";
        int sex;
        Set<Integer> follows = new LinkedHashSet<>();
    }

    static class Material {
        int material_id;
        int up_id;
        String title = "";
        String poster = "";
        String video = "";
        long size;
        int poster_width;
        int poster_height;
        int duration;
        int visibility;
        int view_num;
        List<Integer> tags = new ArrayList<>();
        long created;
    }

    static class Video {
        int video_id;
        int material_id;
        int up_id;
        String title = "";
        String poster = "";
        String video = "";
        long size;
        int duration;
        int visibility;
        int view_num;
        Set<Integer> favours = new LinkedHashSet<>();
        List<String> tags = new ArrayList<>();
        long created;
    }

    static class Comment {
        int id;
        int video_id;
        int userid;
        String content = "";
        long time;
        Set<Integer> favours = new LinkedHashSet<>();
    }

    static class Seed {
        int default_user_id;
        String sms_code = "123456";
        Map<String, Integer> third_party_users = new HashMap<>();
        List<User> users = new ArrayList<>();
        List<Material> materials = new ArrayList<>();
        List<Video> videos = new ArrayList<>();
        List<Comment> comments = new ArrayList<>();
        JsonArray hot_tags = new JsonArray();
        JsonArray labels = new JsonArray();
        JsonArray stickers = new JsonArray();
        JsonArray bubbles = new JsonArray();
        JsonArray fonts = new JsonArray();
        JsonObject upgrade = new JsonObject();
    }

    /** One upload chain, keyed by the client's fid: pre-upload fields, then the received chunks. */
    static class Upload {
        String nid;
        String title;
        String business;
        String poster;
        List<String> tags = new ArrayList<>();
        int uid;
        int materialId;
        int visibility;
        boolean finished;
        Map<Integer, byte[]> parts = new TreeMap<>();
    }

    private final File dir;
    private final Seed seed;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Material> materials = new LinkedHashMap<>();
    private final Map<Integer, Video> videos = new LinkedHashMap<>();
    private final Map<Integer, Comment> comments = new LinkedHashMap<>();
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, Integer> loginKeys = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonElement> trackingRecords = new ArrayList<>();
    private int fileSeq;

    Backend(File dir) throws IOException {
        this.dir = dir;
        try (Reader in = new InputStreamReader(Files.newInputStream(new File(dir, "seed.json").toPath()), StandardCharsets.UTF_8)) {
            seed = GSON.fromJson(in, Seed.class);
        }
        for (User u : seed.users) {
            users.put(u.userid, u);
        }
        for (Material m : seed.materials) {
            materials.put(m.material_id, m);
        }
        for (Video v : seed.videos) {
            videos.put(v.video_id, v);
        }
        for (Comment c : seed.comments) {
            comments.put(c.id, c);
        }
    }

    /** The upgrade entry; tests may change it (e.g. latestVersion) to provoke the update dialog. */
    public synchronized JsonObject upgrade() {
        return seed.upgrade;
    }

    /** Statistics records received on stats.example/dm.gif (each element of every `cj` array). */
    public synchronized List<JsonElement> trackingRecords() {
        return new ArrayList<>(trackingRecords);
    }

    public synchronized Response handle(Request r) {
        String p = r.path;
        if (p.startsWith("/media/")) {
            return media(p.substring(7));
        }
        if (p.startsWith("/upload/")) {
            byte[] b = files.get(p);
            return b == null ? notFound() : Response.file(b, p);
        }
        switch (r.host) {
            case "api.example":
                return api(r, p.startsWith(API) ? p.substring(API.length()) : p);
            case "auth.example":
                return p.startsWith("/interface/sms_client") ? sms(r) : notFound();
            case "files.example":
                return p.startsWith("/uploadv2") ? coverUpload(r) : notFound();
            case "media-api.example":
                return p.startsWith("/upload_pre.json") ? preUpload(r) : notFound();
            case "media-files.example":
                return p.startsWith("/upload_v2.json") ? chunk(r) : p.startsWith("/upload_video.json") ? finishUpload(r) : notFound();
            case "stats.example":
                return tracking(r);
            case "login.example":
                return p.startsWith("/thirdlogin2/entrance.php") ? thirdParty(r) : notFound();
            case "mobile-login.example":
                return mobileLogin(r);
            case "static.example":
                // Every /apk/ path answers with the sample clip rather than an installable
                // package, and every /ttf/ path with the one local font, whatever file the URL
                // names, where a static file host would serve the file at that path.
                return p.startsWith("/ttf/") ? media("plain.ttf") : p.startsWith("/apk/") ? media("clip.mp4") : notFound();
            case "video.example":
                // Every path on this host answers with the same local clip, whatever video the URL
                // names, where a video host would serve the file at that path.
                return media("clip.mp4");
            default:
                return notFound();
        }
    }

    // ---------------------------------------------------------------- api.example/api/v1.0

    private Response api(Request r, String path) {
        int me = viewer(r);
        switch (r.method + " " + path) {
            case "GET /index":
                return ok(page(materialsWhere(m -> m.visibility == 1 && !videosOf(m.material_id, me, true).isEmpty())
                        .stream().map(m -> (JsonElement) card(m, me)).collect(Collectors.toList()), r, PER_PAGE, "items"));
            case "GET /index/sub": {
                Material m = materials.get(r.intParam("material_id", 0));
                if (m == null || m.visibility != 1) {
                    return fail("素材不存在");
                }
                return ok(page(videoItems(videosOf(m.material_id, me, true), me), r, RELATED_PER_PAGE, "items"));
            }
            case "GET /material/videos":
            case "GET /material/recommend":
                return ok(page(materialItems(materialsWhere(m -> m.visibility == 1)), r, PER_PAGE, "items"));
            case "GET /material/myvideo":
                return me == 0 ? fail("请先登录")
                        : ok(page(materialItems(materialsWhere(m -> m.up_id == me)), r, PER_PAGE, "items"));
            case "GET /material/video": {
                Material m = materials.get(r.intParam("material_id", 0));
                return m == null || !(m.visibility == 1 || m.up_id == me) ? fail("素材不存在") : ok(materialDetail(m, me));
            }
            case "GET /material/related/videos": {
                Material m = materials.get(r.intParam("material_id", 0));
                if (m == null) {
                    return fail("素材不存在");
                }
                return ok(page(videoItems(videosOf(m.material_id, me, false), me), r, PER_PAGE, "items"));
            }
            case "DELETE /material":
                return deleteOwned(materials, ids(r.param("material_ids")), m -> m.up_id, me, "素材", id -> { });
            case "GET /material/stickers":
                return ok(page(list(seed.stickers), r, PER_PAGE, "items"));
            case "GET /material/bubbles":
                return ok(page(list(seed.bubbles), r, PER_PAGE, "items"));
            case "GET /material/fonts":
                return ok(page(list(seed.fonts), r, PER_PAGE, "items"));
            case "GET /video": {
                Video v = videos.get(r.intParam("video_id", 0));
                return v == null || !visible(v, me) ? fail("视频不存在") : ok(videoJson(v, me));
            }
            case "DELETE /video":
                return deleteOwned(videos, ids(r.param("video_ids")), v -> v.up_id, me, "视频",
                        id -> comments.values().removeIf(c -> c.video_id == id));
            case "GET /video/related": {
                Video v = videos.get(r.intParam("video_id", 0));
                if (v == null) {
                    return fail("视频不存在");
                }
                List<Video> related = videosWhere(o -> o.visibility == 1 && o.video_id != v.video_id);
                related.sort(Comparator.comparingInt(o -> o.material_id == v.material_id ? 0 : 1));
                return ok(page(related.stream().map(o -> (JsonElement) relatedJson(o)).collect(Collectors.toList()), r, PER_PAGE, "items"));
            }
            case "GET /video/ranking": {
                List<Video> ranked = videosOf(r.intParam("material_id", 0), me, true);
                ranked.sort(Comparator.comparingInt(o -> -o.favours.size()));
                return ok(page(ranked.stream().map(o -> (JsonElement) relatedJson(o)).collect(Collectors.toList()), r, PER_PAGE, "items"));
            }
            case "GET /video/list":
                return me == 0 ? fail("请先登录") : ok(page(videoItems(videosWhere(v -> v.up_id == me), me), r, PER_PAGE, "items"));
            case "GET /up/videos": {
                int uid = r.intParam("userid", 0);
                if (!users.containsKey(uid)) {
                    return fail("用户不存在");
                }
                return ok(page(videoItems(videosWhere(v -> v.up_id == uid && visible(v, me)), me), r, PER_PAGE, "items"));
            }
            case "GET /favour/getFavourVideo":
                return me == 0 ? fail("请先登录") : ok(page(videoItems(favouredBy(me, me), me), r, PER_PAGE, "items"));
            case "GET /favour/getFavourVideoByAnother": {
                int uid = r.intParam("userId", 0);
                return !users.containsKey(uid) ? fail("用户不存在") : ok(page(videoItems(favouredBy(uid, me), me), r, PER_PAGE, "items"));
            }
            case "GET /favour/picListByVideo": {
                Video v = videos.get(r.intParam("video_id", 0));
                if (v == null) {
                    return fail("视频不存在");
                }
                JsonArray arr = new JsonArray();
                for (int uid : v.favours) {
                    if (users.containsKey(uid)) {
                        arr.add(userRow(users.get(uid), me));
                    }
                }
                return ok(arr);
            }
            case "POST /favour":
            case "DELETE /favour":
                return favour(r, me);
            case "POST /focus":
            case "DELETE /focus":
                return focus(r, me);
            case "GET /focus/getNum": {
                User u = users.get(r.intParam("userId", 0));
                return u == null ? fail("用户不存在") : ok(obj("idolNum", idols(u).size(), "fansNum", fans(u).size()));
            }
            case "GET /focus/getIdolList":
            case "GET /focus/getFansList": {
                User u = users.get(r.intParam("userId", 0));
                if (u == null) {
                    return fail("用户不存在");
                }
                List<User> rows = path.endsWith("IdolList") ? idols(u) : fans(u);
                return ok(page(rows.stream().map(o -> (JsonElement) userRow(o, me)).collect(Collectors.toList()), r, PER_PAGE, "userinfo"));
            }
            case "GET /comment/list": {
                Video v = videos.get(r.intParam("targetid", 0));
                if (v == null || !visible(v, me)) {
                    return fail("视频不存在");
                }
                List<JsonElement> rows = new ArrayList<>();
                for (Comment c : commentsOf(v.video_id)) {
                    rows.add(commentJson(c, me));
                }
                return ok(page(rows, r, PER_PAGE, "content"));
            }
            case "POST /comment":
                return postComment(r, me);
            case "GET /up": {
                User u = users.get(r.intParam("userid", 0));
                return u == null ? fail("用户不存在") : ok(profile(u, me));
            }
            case "POST /up":
                return updateProfile(r, me);
            case "POST /up/avatar": {
                byte[] image = r.files.get("avatar");
                if (me == 0 || image == null || image.length == 0) {
                    return fail(me == 0 ? "请先登录" : "头像文件为空");
                }
                String url = store("http://img.example", "avatar_" + me, r.fileNames.get("avatar"), "jpg", image);
                users.get(me).avatar = url;
                return ok(url);
            }
            case "GET /tag/hot":
                return ok(seed.hot_tags);
            case "GET /tag/recommend":
                return ok(seed.labels);
            case "GET /tag": {
                Set<Integer> tagIds = tagWithChildren(r.intParam("tag_id", 0));
                return ok(page(materialItems(materialsWhere(m -> m.visibility == 1 && !Collections.disjoint(m.tags, tagIds))),
                        r, PER_PAGE, "items"));
            }
            case "GET /upgrade":
                return ok(upgradeFor(r.param("ver")));
            default:
                return notFound();
        }
    }

    /**
     * Deletes the items ids of map, and by also what goes with each, when every one is there and
     * is me's own; what names the items in the failures.
     */
    private <T> Response deleteOwned(Map<Integer, T> map, List<Integer> ids, ToIntFunction<T> owner, int me, String what,
                                     IntConsumer also) {
        for (int id : ids) {
            T item = map.get(id);
            if (item == null || owner.applyAsInt(item) != me) {
                return fail(what + "不存在或无权删除");
            }
        }
        if (ids.isEmpty()) {
            return fail(what + "不存在");
        }
        for (int id : ids) {
            map.remove(id);
            also.accept(id);
        }
        return ok(obj("result", 1));
    }

    private Response favour(Request r, int me) {
        if (me == 0) {
            return fail("请先登录");
        }
        int type = r.intParam("object_type", 0);
        int id = r.intParam("object_id", 0);
        Set<Integer> set = null;
        if (type == 1 && videos.containsKey(id) && visible(videos.get(id), me)) {
            set = videos.get(id).favours;
        } else if (type == 4 && comments.containsKey(id)) {
            set = comments.get(id).favours;
        }
        if (set == null) {
            return fail("对象不存在");
        }
        boolean add = "POST".equals(r.method);
        boolean changed = add ? set.add(me) : set.remove(me);
        return ok(obj("result", add && !changed ? 2 : 1));
    }

    private Response focus(Request r, int me) {
        if (me == 0) {
            return fail("请先登录");
        }
        int target = r.intParam("object_id", 0);
        if (!users.containsKey(target)) {
            return fail("用户不存在");
        }
        if (target == me) {
            return fail("不能关注自己");
        }
        Set<Integer> follows = users.get(me).follows;
        if ("POST".equals(r.method)) {
            return ok(obj("result", follows.add(target) ? 1 : 2));
        }
        follows.remove(target);
        return ok(obj("result", 1));
    }

    private Response postComment(Request r, int me) {
        if (me == 0) {
            return fail("请先登录");
        }
        Video v = videos.get(r.intParam("targetid", 0));
        String content = r.param("content") == null ? "" : r.param("content").trim();
        if (v == null || !visible(v, me)) {
            return fail("视频不存在");
        }
        if (content.isEmpty() || content.length() > 200) {
            return fail("评论内容需为1-200个字");
        }
        Comment c = new Comment();
        c.id = nextId(comments.keySet(), 4001);
        c.video_id = v.video_id;
        c.userid = me;
        c.content = content;
        c.time = System.currentTimeMillis() / 1000;
        comments.put(c.id, c);
        return ok(obj("id", c.id));
    }

    private Response updateProfile(Request r, int me) {
        User u = users.get(me);
        if (u == null) {
            return fail("请先登录");
        }
        String nickname = r.param("nickname");
        if (nickname != null && nickname.trim().isEmpty()) {
            return fail("昵称不能为空");
        }
        if (nickname != null) {
            u.nickname = nickname.trim();
        }
        if (r.param("sex") != null) {
            u.sex = r.intParam("sex", u.sex);
        }
        if (r.param("year") != null) {
            int y = r.intParam("year", 0);
            int m = r.intParam("month", 0);
            int d = r.intParam("day", 0);
            u.birthday = y > 0 && m > 0 && d > 0 ? y + "-" + m + "-" + d : "";
        }
        return ok(obj("result", 1));
    }

    private JsonObject upgradeFor(String ver) {
        JsonObject data = seed.upgrade.deepCopy();
        String latest = data.has("latestVersion") ? data.get("latestVersion").getAsString() : "";
        if (ver == null || ver.trim().isEmpty() || compareVersions(ver, latest) >= 0) {
            data.addProperty("type", 0);
        }
        return data;
    }

    // ---------------------------------------------------------------- auth.example SMS client

    private Response sms(Request r) {
        String m = r.param("m") == null ? "" : r.param("m");
        String mobile = r.param("mobile") == null ? "" : r.param("mobile").trim();
        String code = r.param("code") == null ? "" : r.param("code").trim();
        String password = r.param("password") == null ? "" : r.param("password");
        int me = viewer(r);
        User owner = null;
        for (User u : users.values()) {
            if (mobile.equals(u.mobile)) {
                owner = u;
            }
        }
        switch (m) {
            case "third_set_send":
            case "register_send":
                if (!mobile.matches("1\\d{10}")) {
                    return result(1, "手机号格式不正确");
                }
                if (owner != null && ("register_send".equals(m) || owner.userid != me)) {
                    return result(1, "该手机号已被使用");
                }
                // No text message is sent: the code kept for the number is the seed's fixed
                // sms_code, where an SMS service would deliver a code to the phone.
                smsCodes.put(mobile, seed.sms_code);
                return result(0, "");
            case "third_set_check":
            case "register_check":
                if (code.isEmpty() || !code.equals(smsCodes.get(mobile))) {
                    return result(1, "验证码错误");
                }
                if (password.isEmpty()) {
                    return result(1, "密码不能为空");
                }
                if (owner != null && ("register_check".equals(m) || owner.userid != me)) {
                    return result(1, "该手机号已被使用");
                }
                smsCodes.remove(mobile);
                if ("third_set_check".equals(m)) {
                    if (!users.containsKey(me)) {
                        return result(1, "请先登录");
                    }
                    users.get(me).mobile = mobile;
                    users.get(me).password = password;
                    return result(0, "");
                }
                User u = new User();
                u.userid = nextId(users.keySet(), 1001);
                u.account = mobile;
                u.mobile = mobile;
                u.password = password;
                u.nickname = r.param("nickname") != null && !r.param("nickname").trim().isEmpty()
                        ? r.param("nickname").trim() : "user" + mobile.substring(mobile.length() - 4);
                u.avatar = "http://img.example/media/avatar_gray.png";
                users.put(u.userid, u);
                return Response.json(200, session(u, null, 0, 0).toString());
            default:
                return result(1, "未知操作");
        }
    }

    // ---------------------------------------------------------------- login hosts

    private Response mobileLogin(Request r) {
        String body = r.bodyText().trim();
        JsonObject req = null;
        if (body.startsWith("{")) {
            try {
                req = new JsonParser().parse(body).getAsJsonObject();
            } catch (RuntimeException ignored) {
                // handled as a raw token below
            }
        }
        int cmd = req != null && req.has("cmdID") ? req.get("cmdID").getAsInt() : 0;
        long seq = req != null && req.has("sequenceNo") ? req.get("sequenceNo").getAsLong() : 0;
        Integer uid = null;
        String keepSession = null;
        if (req == null) {
            uid = sessions.get(body);
            keepSession = uid != null ? body : null;
            if (uid == null) {
                uid = loginKeys.get(body) != null ? loginKeys.get(body) : tokens.get(body);
            }
        } else if (cmd == 1) {
            String name = str(req, "userName");
            for (User u : users.values()) {
                if (!name.isEmpty() && (name.equals(u.account) || name.equals(u.mobile) || name.equals(String.valueOf(u.userid)))) {
                    uid = u.userid;
                }
            }
        } else if (cmd == 41) {
            uid = sessions.get(str(req, "sessionID"));
            keepSession = uid != null ? str(req, "sessionID") : null;
        } else if (cmd == 51) {
            uid = loginKeys.get(str(req, "loginKey"));
            if (uid != null && !str(req, "userID").isEmpty() && !str(req, "userID").equals(String.valueOf(uid))) {
                uid = null;
            }
        }
        if (uid == null || !users.containsKey(uid)) {
            return Response.json(200, obj("result", 1, "message", cmd == 1 ? "帐号不存在" : "登录已失效，请重新登录",
                    "cmdID", cmd, "sequenceNo", seq).toString());
        }
        return Response.json(200, session(users.get(uid), keepSession, cmd, seq).toString());
    }

    private Response thirdParty(Request r) {
        String partner = r.param("partner") == null ? "" : r.param("partner");
        Integer uid = seed.third_party_users.get(partner);
        if (uid == null || !users.containsKey(uid)) {
            return Response.json(200, obj("result", 1, "message", "不支持的登录方式").toString());
        }
        if ("weixin".equals(partner) && (r.param("code") == null || r.param("code").isEmpty())) {
            return Response.json(200, obj("result", 1, "message", "授权失败").toString());
        }
        JsonObject s = session(users.get(uid), null, 0, 0);
        String token = "T" + uid + "-" + UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, uid);
        s.addProperty("token", token);
        return Response.json(200, s.toString());
    }

    /** The login answer: result 0, the session ids and the user as UserEntity fields. */
    private JsonObject session(User u, String keepSession, int cmd, long seq) {
        String sid = keepSession != null ? keepSession : "S" + u.userid + "-" + UUID.randomUUID().toString().replace("-", "");
        String key = "K" + u.userid + "-" + UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.userid);
        loginKeys.put(key, u.userid);
        return obj("result", 0, "message", "", "cmdID", cmd, "sequenceNo", seq, "userID", u.userid,
                "sessionID", sid, "loginKey", key,
                "user", obj("userId", u.userid, "userName", u.account, "nickname", u.nickname,
                        "avatar", u.avatar, "mobile", u.mobile));
    }

    /** The current user: a known session id, else a user id (cookie/header), else the seed's default user. */
    private int viewer(Request r) {
        String sid = r.credential("sessionid", true);
        String auth = r.headers.get("authorization");
        if (sid == null && auth != null) {
            sid = auth.substring(auth.indexOf(' ') + 1).trim();
        }
        if (sid != null && sessions.containsKey(sid)) {
            return sessions.get(sid);
        }
        int uid = toInt(r.credential("userid", false));
        if (users.containsKey(uid)) {
            return uid;
        }
        return users.containsKey(seed.default_user_id) ? seed.default_user_id : 0;
    }

    // ---------------------------------------------------------------- upload chain

    private Response coverUpload(Request r) {
        byte[] image = r.files.get("file");
        if (image == null || image.length == 0) {
            return fail("文件为空");
        }
        return ok(obj("url", store("http://img.example", "cover", r.fileNames.get("file"), "jpg", image)));
    }

    private Response preUpload(Request r) {
        String fid = r.param("fid");
        String title = r.param("title");
        String business = r.param("buissess");
        if (fid == null || fid.isEmpty() || title == null || title.trim().isEmpty()) {
            return status(400, "缺少参数", new JsonObject());
        }
        if (!"drama_video".equals(business) && !"drama_material".equals(business)) {
            return status(400, "未知业务类型", new JsonObject());
        }
        int uid = users.containsKey(r.intParam("uid", 0)) ? r.intParam("uid", 0) : viewer(r);
        if (uid == 0) {
            return status(401, "请先登录", new JsonObject());
        }
        JsonObject ext = new JsonObject();
        try {
            ext = new JsonParser().parse(r.param("ext")).getAsJsonObject();
        } catch (RuntimeException ignored) {
            // no ext: defaults below
        }
        Upload u = new Upload();
        u.uid = uid;
        u.title = title.trim();
        u.business = business;
        u.poster = str(ext, "poster");
        u.visibility = ext.has("visibility") ? ext.get("visibility").getAsInt() : 1;
        if (ext.has("materials") && ext.get("materials").isJsonArray() && ext.getAsJsonArray("materials").size() > 0) {
            u.materialId = toInt(str(ext.getAsJsonArray("materials").get(0).getAsJsonObject(), "material_id"));
        }
        if ("drama_video".equals(business) && !materials.containsKey(u.materialId)) {
            return status(400, "素材不存在", new JsonObject());
        }
        for (String tag : (r.param("tags") == null ? "" : r.param("tags")).split("\\|")) {
            if (!tag.trim().isEmpty()) {
                u.tags.add(tag.trim());
            }
        }
        u.nid = "N" + (++fileSeq);
        uploads.put(fid, u);
        return status(200, "", obj("nid", u.nid, "upload_server", "http://media-files.example"));
    }

    private Response chunk(Request r) {
        Upload u = uploads.get(r.param("fid"));
        if (u == null) {
            return status(404, "上传任务不存在", new JsonObject());
        }
        int chunks = Math.max(1, r.intParam("chunks", 1));
        int index = r.intParam("chunk", 0);
        byte[] data = r.files.containsKey("file") ? r.files.get("file") : new byte[0];
        String md5 = r.param("chunk_md5");
        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5Hex(data))) {
            return status(400, "分片校验失败", new JsonObject());
        }
        if (index < chunks) {
            u.parts.put(index, data);
        }
        boolean complete = u.parts.keySet().containsAll(range(chunks));
        if (complete && !u.finished) {
            finish(u, r.param("ext_name"), chunks);
        }
        return status(200, "", obj("last", u.finished && (index >= chunks - 1)));
    }

    private Response finishUpload(Request r) {
        Upload u = uploads.get(r.param("fid"));
        return u == null ? status(404, "上传任务不存在", new JsonObject()) : status(200, "", obj("last", u.finished));
    }

    private void finish(Upload u, String extName, int chunks) {
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < chunks; i++) {
            all.write(u.parts.get(i), 0, u.parts.get(i).length);
        }
        byte[] bytes = all.toByteArray();
        String ext = extName == null ? "" : extName.substring(extName.lastIndexOf('.') + 1);
        String url = store("http://videos.cdn.example", u.nid, "f." + (ext.matches("[A-Za-z0-9]{1,5}") ? ext : "mp4"), "mp4", bytes);
        int[] info = mp4Info(bytes);
        long now = System.currentTimeMillis() / 1000;
        if ("drama_video".equals(u.business)) {
            Video v = new Video();
            Material m = materials.get(u.materialId);
            v.video_id = nextId(videos.keySet(), 3001);
            v.material_id = u.materialId;
            v.up_id = u.uid;
            v.title = u.title;
            v.poster = !u.poster.isEmpty() ? u.poster : m != null ? m.poster : "";
            v.video = url;
            v.size = bytes.length;
            v.duration = info[2];
            v.visibility = u.visibility;
            v.tags = u.tags;
            v.created = now;
            videos.put(v.video_id, v);
        } else {
            Material m = new Material();
            m.material_id = nextId(materials.keySet(), 2001);
            m.up_id = u.uid;
            m.title = u.title;
            m.poster = u.poster;
            m.video = url;
            m.size = bytes.length;
            m.poster_width = info[0] > 0 ? info[0] : 360;
            m.poster_height = info[1] > 0 ? info[1] : 640;
            m.duration = info[2];
            m.visibility = u.visibility;
            m.created = now;
            materials.put(m.material_id, m);
        }
        u.finished = true;
    }

    // ---------------------------------------------------------------- stats, media

    private Response tracking(Request r) {
        String cj = r.param("cj");
        if (cj != null) {
            try {
                JsonElement e = new JsonParser().parse(cj);
                if (e.isJsonArray()) {
                    for (JsonElement item : e.getAsJsonArray()) {
                        trackingRecords.add(item);
                    }
                } else {
                    trackingRecords.add(e);
                }
            } catch (RuntimeException ignored) {
                // a malformed record is only dropped, as the app ignores this answer
            }
        }
        return new Response(200, "image/gif", GIF, false);
    }

    private Response media(String name) {
        File f = new File(dir, "media/" + name);
        if (!name.matches("[A-Za-z0-9._-]+") || !f.isFile()) {
            return notFound();
        }
        try {
            return Response.file(Files.readAllBytes(f.toPath()), name);
        } catch (IOException e) {
            return notFound();
        }
    }

    /** Keeps an uploaded file in memory and returns its URL on the given media host. */
    private String store(String host, String prefix, String fileName, String defaultExt, byte[] bytes) {
        String ext = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1) : defaultExt;
        if (!ext.matches("[A-Za-z0-9]{1,5}")) {
            ext = defaultExt;
        }
        String path = "/upload/" + prefix + "_" + (++fileSeq) + "." + ext;
        files.put(path, bytes);
        return host + path;
    }

    // ---------------------------------------------------------------- JSON shapes

    private JsonObject card(Material m, int me) {
        JsonObject related = page(videoItems(videosOf(m.material_id, me, true), me), 1, RELATED_PER_PAGE, "items");
        return obj("material", obj("material_id", m.material_id, "title", m.title, "poster", m.poster,
                "poster_width", m.poster_width, "poster_height", m.poster_height, "up_id", m.up_id, "visibility", m.visibility),
                "related_videos", related);
    }

    private JsonObject videoJson(Video v, int me) {
        User up = users.get(v.up_id);
        Material m = materials.get(v.material_id);
        JsonObject material = m == null
                ? obj("material_id", 0, "title", "", "up_id", 0, "visibility", 0, "poster_width", 0, "poster_height", 0)
                : obj("material_id", m.material_id, "title", m.title, "up_id", m.up_id, "visibility", m.visibility,
                "poster_width", m.poster_width, "poster_height", m.poster_height);
        return obj("video_id", v.video_id, "title", v.title, "poster", v.poster, "pre_url", v.video,
                "urls", urls(v.video, v.duration, v.size),
                "up", obj("user_id", v.up_id, "nickname", up == null ? "" : up.nickname, "avatar", up == null ? "" : up.avatar),
                "visibility", v.visibility, "material", material,
                "view_num", v.view_num, "favour_num", v.favours.size(), "comment_num", commentsOf(v.video_id).size(),
                "is_focused", follows(me, v.up_id), "has_favour", v.favours.contains(me) ? 1 : 0,
                "share", obj("title", v.title, "desc", up == null ? "" : up.nickname, "url", "http://web.example/video/" + v.video_id,
                        "image", v.poster));
    }

    /** Video row of /video/related and /video/ranking. */
    private JsonObject relatedJson(Video v) {
        User up = users.get(v.up_id);
        Material m = materials.get(v.material_id);
        return obj("video_id", v.video_id, "title", v.title, "poster", v.poster, "up_id", v.up_id,
                "up_name", up == null ? "" : up.nickname, "avatar", up == null ? "" : up.avatar, "duration", clock(v.duration),
                "poster_width", m == null ? 360 : m.poster_width, "poster_height", m == null ? 640 : m.poster_height,
                "view_num", v.view_num);
    }

    /** Material row: the union of the material tab, chooser and my-materials item fields. */
    private JsonObject materialJson(Material m) {
        User up = users.get(m.up_id);
        String name = up == null ? "" : up.nickname;
        return obj("material_id", m.material_id, "title", m.title, "poster", m.poster,
                "poster_width", m.poster_width, "poster_height", m.poster_height, "view_num", m.view_num,
                "up_id", m.up_id, "up_name", name, "nickname", name, "avatar", up == null ? "" : up.avatar,
                "duration", clock(m.duration), "length", m.duration, "visibility", m.visibility);
    }

    private JsonObject materialDetail(Material m, int me) {
        User up = users.get(m.up_id);
        return obj("material_id", m.material_id, "title", m.title, "poster", m.poster, "pre_url", m.video,
                "poster_width", m.poster_width, "poster_height", m.poster_height,
                "related_count", videosOf(m.material_id, me, true).size(), "display_status", 1,
                "up", obj("user_id", m.up_id, "name", up == null ? "" : up.nickname, "avatar", up == null ? "" : up.avatar,
                        "is_focused", follows(me, m.up_id)),
                "urls", urls(m.video, m.duration, m.size));
    }

    private JsonObject profile(User u, int me) {
        return obj("userid", u.userid, "nickname", u.nickname, "summary", u.summary, "avatar", u.avatar,
                "birthday", u.birthday, "sex", u.sex, "fans", fans(u).size(), "idol", idols(u).size(),
                "isfoucs", follows(me, u.userid));
    }

    private JsonObject userRow(User u, int me) {
        return obj("userid", u.userid, "nickname", u.nickname, "avatar", u.avatar, "is_focus", follows(me, u.userid));
    }

    private JsonObject commentJson(Comment c, int me) {
        User u = users.get(c.userid);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return obj("commentId", c.id, "commentTime", format.format(new Date(c.time * 1000)), "content", c.content,
                "favourNum", c.favours.size(), "isFavour", c.favours.contains(me) ? 1 : 0,
                "userinfo", obj("userid", c.userid, "nickname", u == null ? "" : u.nickname, "avatar", u == null ? "" : u.avatar));
    }

    private static JsonArray urls(String url, int duration, long size) {
        JsonArray arr = new JsonArray();
        arr.add(obj("type", 1, "rate", 1, "duration", duration, "size", size, "url", url));
        return arr;
    }

    // ---------------------------------------------------------------- queries

    private boolean visible(Video v, int me) {
        return v.visibility == 1 || v.up_id == me;
    }

    private int follows(int me, int target) {
        User u = users.get(me);
        return u != null && u.follows.contains(target) ? 1 : 0;
    }

    private List<User> idols(User u) {
        List<User> list = new ArrayList<>();
        for (int id : u.follows) {
            if (users.containsKey(id)) {
                list.add(0, users.get(id));
            }
        }
        return list;
    }

    private List<User> fans(User u) {
        List<User> list = new ArrayList<>();
        for (User o : users.values()) {
            if (o.follows.contains(u.userid)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Newest first. */
    private List<Video> videosWhere(Predicate<Video> filter) {
        List<Video> list = videos.values().stream().filter(filter).collect(Collectors.toList());
        list.sort(Comparator.comparingInt(v -> -v.video_id));
        return list;
    }

    private List<Video> videosOf(int materialId, int me, boolean publicOnly) {
        return videosWhere(v -> v.material_id == materialId && (publicOnly ? v.visibility == 1 : visible(v, me)));
    }

    private List<Video> favouredBy(int uid, int me) {
        return videosWhere(v -> v.favours.contains(uid) && visible(v, me));
    }

    private List<Material> materialsWhere(Predicate<Material> filter) {
        List<Material> list = materials.values().stream().filter(filter).collect(Collectors.toList());
        list.sort(Comparator.comparingInt(m -> -m.material_id));
        return list;
    }

    private List<Comment> commentsOf(int videoId) {
        List<Comment> list = comments.values().stream().filter(c -> c.video_id == videoId).collect(Collectors.toList());
        list.sort(Comparator.comparingInt(c -> -c.id));
        return list;
    }

    private List<JsonElement> videoItems(List<Video> list, int me) {
        return list.stream().map(v -> (JsonElement) videoJson(v, me)).collect(Collectors.toList());
    }

    private List<JsonElement> materialItems(List<Material> list) {
        return list.stream().map(m -> (JsonElement) materialJson(m)).collect(Collectors.toList());
    }

    private Set<Integer> tagWithChildren(int tagId) {
        Set<Integer> ids = new HashSet<>();
        ids.add(tagId);
        for (JsonElement label : seed.labels) {
            JsonObject o = label.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsInt() == tagId && o.has("childrens") && o.get("childrens").isJsonArray()) {
                for (JsonElement child : o.getAsJsonArray("childrens")) {
                    ids.add(child.getAsJsonObject().get("id").getAsInt());
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- envelopes and helpers

    private static Response ok(Object data) {
        return Response.json(200, obj("code", 0, "message", "", "data", data).toString());
    }

    private static Response fail(String message) {
        return Response.json(200, obj("code", 1, "message", message, "data", new JsonObject()).toString());
    }

    private static Response notFound() {
        return Response.json(404, obj("code", 404, "message", "not found", "data", new JsonObject()).toString());
    }

    private static Response status(int status, String msg, JsonObject data) {
        return Response.json(200, obj("status", status, "msg", msg, "data", data).toString());
    }

    private static Response result(int result, String message) {
        return Response.json(200, obj("result", result, "message", message).toString());
    }

    /** Paging wrapper: `key` holds the page's items; current_page echoes the page asked for. */
    private static JsonObject page(List<JsonElement> all, int page, int perPage, String key) {
        int p = Math.max(1, page);
        int per = perPage > 0 ? perPage : PER_PAGE;
        int from = (int) Math.min(all.size(), (long) (p - 1) * per);
        int to = Math.min(all.size(), from + per);
        JsonArray items = new JsonArray();
        for (JsonElement e : all.subList(from, to)) {
            items.add(e);
        }
        JsonObject o = new JsonObject();
        o.add(key, items);
        o.addProperty("per_page", per);
        o.addProperty("total", all.size());
        o.addProperty("current_page", p);
        o.addProperty("has_next_page", to < all.size() ? 1 : 0);
        return o;
    }

    private static JsonObject page(List<JsonElement> all, Request r, int perPage, String key) {
        return page(all, r.intParam("page", 1), r.intParam("per_page", perPage), key);
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static List<JsonElement> list(JsonArray arr) {
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : arr) {
            list.add(e);
        }
        return list;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static List<Integer> ids(String s) {
        List<Integer> ids = new ArrayList<>();
        for (String part : (s == null ? "" : s).split(",")) {
            if (toInt(part) != 0) {
                ids.add(toInt(part));
            }
        }
        return ids;
    }

    private static List<Integer> range(int n) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(i);
        }
        return list;
    }

    private static int nextId(Set<Integer> used, int first) {
        int max = first - 1;
        for (int id : used) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    private static String clock(int seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("[^0-9]+");
        String[] y = b.split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? toInt(x[i]) : 0, i < y.length ? toInt(y[i]) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Width, height (first video track) and whole seconds of an MP4, zeros when unknown. */
    static int[] mp4Info(byte[] b) {
        int[] info = new int[3];
        boxes(b, 0, b.length, info);
        return info;
    }

    private static void boxes(byte[] b, int from, int to, int[] info) {
        int i = from;
        while (i + 8 <= to) {
            long size = u32(b, i);
            String type = new String(b, i + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1 && i + 16 <= to) {
                size = (u32(b, i + 8) << 32) | u32(b, i + 12);
                header = 16;
            } else if (size == 0) {
                size = to - i;
            }
            if (size < header || i + size > to) {
                return;
            }
            int body = i + header;
            int end = (int) (i + size);
            boolean v1 = body < end && b[body] == 1;
            if ("moov".equals(type) || "trak".equals(type)) {
                boxes(b, body, end, info);
            } else if ("mvhd".equals(type) && body + (v1 ? 32 : 20) <= end) {
                long scale = u32(b, body + (v1 ? 20 : 12));
                long duration = v1 ? (u32(b, body + 24) << 32) | u32(b, body + 28) : u32(b, body + 16);
                info[2] = scale > 0 ? (int) Math.round(duration / (double) scale) : 0;
            } else if ("tkhd".equals(type) && body + (v1 ? 96 : 84) <= end && info[0] == 0) {
                int off = body + (v1 ? 88 : 76);
                info[0] = (int) (u32(b, off) >> 16);
                info[1] = (int) (u32(b, off + 4) >> 16);
            }
            i = end;
        }
    }

    private static long u32(byte[] b, int i) {
        return ((b[i] & 0xffL) << 24) | ((b[i + 1] & 0xffL) << 16) | ((b[i + 2] & 0xffL) << 8) | (b[i + 3] & 0xffL);
    }
}
