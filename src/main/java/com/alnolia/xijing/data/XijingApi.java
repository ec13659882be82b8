/*
 * Builds the backend requests for the app and hands each one to the shared DownloadManager,
 * returning its Observable without subscribing to it. Each method fills a fresh HashMap of string
 * parameters (plus a map of files for uploads) and picks an absolute URL, usually the host
 * constant followed by the version path and an endpoint suffix. It then chooses GET, POST, DELETE
 * or an upload. Most calls first attach the current session's auth info from UserSessionManager,
 * while the catalogue, tag, bubble, font, sticker and tracking calls go out without it. Methods
 * that change the user's own content raise a static flag in AppConstants.DataChangedFlags before
 * the request is built. Callers reach all of this through the lazily created singleton.
 */
package com.alnolia.xijing.data;

import io.reactivex.Observable;

import com.alnolia.base.core.UserSessionManager;
import com.alnolia.common.util.DeviceInfo;
import com.alnolia.common.network.DownloadManager;
import com.alnolia.xijing.app.AppConstants;
import com.alnolia.xijing.edit.model.entity.BubbleData;
import com.alnolia.xijing.edit.model.entity.StickerData;
import com.alnolia.xijing.edit.model.entity.TypefacesResponse;
import com.alnolia.xijing.reaction.model.entity.MaterialDetailEntity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 业务请求类，要添加接口，请按照此类中的格式添加
 */
public class XijingApi {

    /**
     * Single shared instance, assigned only inside getInstance and only while it is still null, so
     * once set it is never replaced.
     */
    private static XijingApi instance;
    private static final String HOST_URL = "http://api.example";
    /**
     * Joined after HOST_URL by plain string concatenation with no separator added, so every
     * endpoint suffix used below has to begin with a slash.
     */
    private static final String API_PATH = "/api/v1.0";
    /**
     * Sent as per_page by the list calls that include one, so for example 10 becomes the text 10.
     * getIndexPage, getMaterialVideos, getVideoList and the related-video calls send no per_page
     * at all.
     */
    private static final int PER_PAGE_COUNT = 10;
    private static final String PLATFORM_KEY = "platform";
    /**
     * Sent as its decimal string under the platform key by most HOST_URL calls. The avatar,
     * nickname, profile, comment-posting and upgrade calls and every call to another host leave it
     * out.
     */
    private static final int PLATFORM_ID = 1;
    private static final String DEVICE_ID_KEY = "device_id";
    private static final String PAGE_KEY = "page";

    private XijingApi() {
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists. The
     * inner test runs while holding the class lock and stops a thread that was waiting on the lock
     * from creating a second instance.
     */
    public static XijingApi getInstance() {
        if (instance == null) {
            synchronized (XijingApi.class) {
                if (instance == null) {
                    instance = new XijingApi();
                }
            }
        }
        return instance;
    }

    /**
     * GET to the SMS endpoint on a separate auth host, with the action key m set to the sending
     * value and the mobile number. verifySmsCode uses the same URL and action key but a different
     * action value, POST and more fields.
     */
    public Observable<String> sendSmsCode(String mobile) {
        String SMS_ACTION_KEY = "m";
        String MOBILE_KEY = "mobile";
        String SMS_CLIENT_URL = "http://auth.example/interface/sms_client";
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMS_ACTION_KEY, "third_set_send");
        params.put(MOBILE_KEY, mobile);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(SMS_CLIENT_URL, params);
    }

    /**
     * Check step paired with sendSmsCode, sent as a POST carrying code, mobile and password.
     * Arguments go into the map exactly as given, and nothing here checks them for null or empty.
     */
    public Observable<String> verifySmsCode(String mobile, String password, String code) {
        String SMS_ACTION_KEY = "m";
        String MOBILE_KEY = "mobile";
        String PASSWORD_KEY = "password";
        String CODE_KEY = "code";
        String SMS_CLIENT_URL = "http://auth.example/interface/sms_client";
        Map<String, String> params = new HashMap<String, String>();
        params.put(SMS_ACTION_KEY, "third_set_check");
        params.put(CODE_KEY, code);
        params.put(MOBILE_KEY, mobile);
        params.put(PASSWORD_KEY, password);

        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(SMS_CLIENT_URL, params);
    }

    /**
     * Multipart upload through uploadFiles with one file part named avatar and no text fields,
     * unlike uploadBusinessFile, which also sends a parameter map.
     */
    public Observable<String> uploadAvatar(File avatar) {
        String AVATAR_UPLOAD_URL = HOST_URL + API_PATH + "/up/avatar";
        String AVATAR_KEY = "avatar";
        Map<String, File> map = new HashMap<>();
        map.put(AVATAR_KEY, avatar);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).uploadFiles(AVATAR_UPLOAD_URL, map);
    }

    /**
     * Uses the same URL as updateProfile and getUserProfile. It differs from getUserProfile by
     * being a POST and from updateProfile by sending the nickname alone.
     */
    public Observable<String> updateNickname(String nickname) {
        String NICKNAME_KEY = "nickname";
        String UP_BASE_URL = HOST_URL + API_PATH + "/up";
        Map<String, String> params = new HashMap<String, String>();
        params.put(NICKNAME_KEY, nickname);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(UP_BASE_URL, params);
    }

    /**
     * Numbers go out as plain decimal strings without padding, so gender 2, year 1990, month 5 and
     * day 3 become sex=2, year=1990, month=5 and day=3. The gender argument is sent under the key
     * sex.
     */
    public Observable<String> updateProfile(String nickname, int gender, int year, int month, int day) {
        String NICKNAME_KEY = "nickname";
        String SEX_KEY = "sex";
        String YEAR_KEY = "year";
        String MONTH_KEY = "month";
        String DAY_KEY = "day";
        String UP_BASE_URL = HOST_URL + API_PATH + "/up";
        Map<String, String> params = new HashMap<String, String>();
        params.put(NICKNAME_KEY, nickname);
        params.put(SEX_KEY, String.valueOf(gender));
        params.put(YEAR_KEY, String.valueOf(year));
        params.put(MONTH_KEY, String.valueOf(month));
        params.put(DAY_KEY, String.valueOf(day));

        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(UP_BASE_URL, params);
    }

    /**
     * GET on the profile URL with the id under the lower-case key userid. getFocusCount and the
     * focus and favour-by-user calls use userId instead, and each endpoint keeps its own spelling.
     */
    public Observable<String> getUserProfile(int userId) {
        String UP_BASE_URL = HOST_URL + API_PATH + "/up";
        String USER_ID_KEY = "userid";
        Map<String, String> params = new HashMap<String, String>();
        params.put(USER_ID_KEY, String.valueOf(userId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(UP_BASE_URL, params);
    }

    public Observable<String> getFocusCount(int userId) {
        String FOCUS_NUM_URL = HOST_URL + API_PATH + "/focus/getNum";
        // Camel-case key, unlike the lower-case userid used by getUserProfile and getUserVideos.
        String USER_ID_CAMEL_KEY = "userId";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(USER_ID_CAMEL_KEY, String.valueOf(userId));

        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(FOCUS_NUM_URL, params);
    }

    public Observable<String> getIndexPage(int page) {
        String INDEX_URL = HOST_URL + API_PATH + "/index";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        // The device id from DeviceInfo is sent only by this call and getIndexSubPage. The sub
        // page adds material_id on top of the same fields.
        params.put(DEVICE_ID_KEY, DeviceInfo.getDeviceId());
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(INDEX_URL, params);
    }

    public Observable<String> getIndexSubPage(int page, int materialId) {
        String INDEX_SUB_URL = HOST_URL + API_PATH + "/index/sub";
        String MATERIAL_ID_KEY = "material_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(DEVICE_ID_KEY, DeviceInfo.getDeviceId());
        params.put(MATERIAL_ID_KEY, String.valueOf(materialId));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(INDEX_SUB_URL, params);
    }

    /**
     * Goes out without auth info and without per_page, with the page number passed through as
     * given.
     */
    public Observable<String> getMaterialVideos(int page) {
        String MATERIAL_VIDEOS_URL = HOST_URL + API_PATH + "/material/videos";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().get(MATERIAL_VIDEOS_URL, params);
    }

    /**
     * Same URL and parameters as getMaterialVideoDetail. This variant returns the raw response
     * text, while the detail variant asks fetchEntity for a MaterialDetailEntity.
     */
    public Observable<String> getMaterialVideo(int materialId) {
        String MATERIAL_VIDEO_URL = HOST_URL + API_PATH + "/material/video";
        String MATERIAL_ID_KEY = "material_id";

        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(MATERIAL_ID_KEY, String.valueOf(materialId));

        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(MATERIAL_VIDEO_URL, params);
    }

    /**
     * Typed twin of getMaterialVideo: fetchEntity is given the target class, so the Observable
     * emits MaterialDetailEntity instead of a String.
     */
    public Observable<MaterialDetailEntity> getMaterialVideoDetail(int materialId) {
        String MATERIAL_VIDEO_URL = HOST_URL + API_PATH + "/material/video";
        String MATERIAL_ID_KEY = "material_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(MATERIAL_ID_KEY, String.valueOf(materialId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo())
                .fetchEntity(MATERIAL_VIDEO_URL, params, MaterialDetailEntity.class);
    }

    /**
     * Pages through videos tied to one material, with auth info and without per_page.
     */
    public Observable<String> getRelatedMaterialVideos(int materialId, int page) {
        String MATERIAL_RELATED_VIDEOS_URL = HOST_URL + API_PATH + "/material/related/videos";
        String MATERIAL_ID_KEY = "material_id";
        Map<String, String> params = new HashMap<String, String>();

        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(MATERIAL_ID_KEY, String.valueOf(materialId));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(MATERIAL_RELATED_VIDEOS_URL, params);
    }

    /**
     * Same fields as getRelatedMaterialVideos under a different URL, but sent without auth info.
     */
    public Observable<String> getVideoRanking(int materialId, int page) {
        String VIDEO_RANKING_URL = HOST_URL + API_PATH + "/video/ranking";
        String MATERIAL_ID_KEY = "material_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(MATERIAL_ID_KEY, String.valueOf(materialId));
        return DownloadManager.getInstance().get(VIDEO_RANKING_URL, params);
    }

    public Observable<String> deleteMaterials(String materialIds) {
        // The flag is raised as soon as the method runs, before the request is built, so it is set
        // whatever later happens to the returned Observable.
        AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = true;
        String MATERIAL_URL = HOST_URL + API_PATH + "/material";
        String MATERIAL_IDS_KEY = "material_ids";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        // The ids arrive as one string in whatever format the caller built and are passed on
        // untouched. This method neither splits nor checks them.
        params.put(MATERIAL_IDS_KEY, materialIds);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).delete(MATERIAL_URL, params);
    }

    /**
     * GET for one video. deleteVideos sends a DELETE to this same URL with a different id key.
     */
    public Observable<String> getVideo(int videoId) {
        String VIDEO_URL = HOST_URL + API_PATH + "/video";
        String VIDEO_ID_KEY = "video_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(VIDEO_ID_KEY, String.valueOf(videoId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(VIDEO_URL, params);
    }

    /**
     * Fetches the picture list for one video from the favour endpoint family, with auth info.
     */
    public Observable<String> getVideoPicList(int videoId) {
        String FAVOUR_PIC_LIST_BY_VIDEO_URL = HOST_URL + API_PATH + "/favour/picListByVideo";
        String VIDEO_ID_KEY = "video_id";

        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(VIDEO_ID_KEY, String.valueOf(videoId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(FAVOUR_PIC_LIST_BY_VIDEO_URL, params);
    }

    public Observable<String> deleteVideos(String videoIds) {
        // Same rule as deleteMaterials, but raises MY_WORKS_CHANGED before the DELETE is built.
        AppConstants.DataChangedFlags.MY_WORKS_CHANGED = true;
        String VIDEO_URL = HOST_URL + API_PATH + "/video";
        String VIDEO_IDS_KEY = "video_ids";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(VIDEO_IDS_KEY, videoIds);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).delete(VIDEO_URL, params);
    }

    /**
     * Worked case: getComments(2, 15, 3) sends platform=1, comment_type=2, targetid=15, page=3 and
     * per_page=10. The target id key is written targetid, without an underscore.
     */
    public Observable<String> getComments(int commentType, int targetId, int page) {
        String COMMENT_LIST_URL = HOST_URL + API_PATH + "/comment/list";
        String COMMENT_TYPE_KEY = "comment_type";
        String TARGET_ID_KEY = "targetid";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(COMMENT_TYPE_KEY, String.valueOf(commentType));
        params.put(TARGET_ID_KEY, String.valueOf(targetId));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(COMMENT_LIST_URL, params);
    }

    /**
     * Posts a comment without the platform key, using the same type and target keys as
     * getComments.
     */
    public Observable<String> postComment(int commentType, String content, int targetId) {
        String COMMENT_URL = HOST_URL + API_PATH + "/comment";
        String COMMENT_TYPE_KEY = "comment_type";
        String CONTENT_KEY = "content";
        String TARGET_ID_KEY = "targetid";
        Map<String, String> params = new HashMap<String, String>();
        params.put(COMMENT_TYPE_KEY, String.valueOf(commentType));
        // String.valueOf on a null content yields the four-letter text null, so a null argument is
        // sent as that text rather than being left out.
        params.put(CONTENT_KEY, String.valueOf(content));
        params.put(TARGET_ID_KEY, String.valueOf(targetId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(COMMENT_URL, params);
    }

    public Observable<String> addFavour(int objectType, int objectId) {
        // Only object type 1 raises MY_LIKES_CHANGED. Any other type still posts but leaves the
        // flag alone, and the flag is set before the request is built.
        if (objectType == 1) {
            AppConstants.DataChangedFlags.MY_LIKES_CHANGED = true;
        }
        String FAVOUR_URL = HOST_URL + API_PATH + "/favour";
        String OBJECT_TYPE_KEY = "object_type";
        String OBJECT_ID_KEY = "object_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(OBJECT_TYPE_KEY, String.valueOf(objectType));
        params.put(OBJECT_ID_KEY, String.valueOf(objectId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(FAVOUR_URL, params);
    }

    /**
     * Mirror of addFavour with the same URL, fields and flag rule, but sent as a DELETE.
     */
    public Observable<String> removeFavour(int objectType, int objectId) {
        if (objectType == 1) {
            AppConstants.DataChangedFlags.MY_LIKES_CHANGED = true;
        }
        String FAVOUR_URL = HOST_URL + API_PATH + "/favour";
        String OBJECT_TYPE_KEY = "object_type";
        String OBJECT_ID_KEY = "object_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(OBJECT_TYPE_KEY, String.valueOf(objectType));
        params.put(OBJECT_ID_KEY, String.valueOf(objectId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).delete(FAVOUR_URL, params);
    }


    /**
     * Sends nothing but the platform key, and no auth info.
     */
    public Observable<String> getRecommendedTags() {
        String TAG_RECOMMEND_URL = HOST_URL + API_PATH + "/tag/recommend";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        return DownloadManager.getInstance().get(TAG_RECOMMEND_URL, params);
    }

    /**
     * The page comes first and the tag id second. getTagVideos(1, 7) sends platform=1, tag_id=7,
     * object_type=2, page=1 and per_page=10 without auth info.
     */
    public Observable<String> getTagVideos(int page, int tagId) {
        String TAG_BASE_URL = HOST_URL + API_PATH + "/tag";
        String TAG_ID_KEY = "tag_id";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        // Fixed value written into object_type for every call of this method. Callers cannot
        // change it.
        int TAG_OBJECT_TYPE_VIDEO = 2;
        String OBJECT_TYPE_KEY = "object_type";
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(TAG_ID_KEY, String.valueOf(tagId));
        params.put(OBJECT_TYPE_KEY, String.valueOf(TAG_OBJECT_TYPE_VIDEO));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().get(TAG_BASE_URL, params);
    }

    /**
     * Paged recommendation list with per_page and no auth info.
     */
    public Observable<String> getRecommendedMaterials(int page) {
        String PER_PAGE_KEY = "per_page";
        String MATERIAL_RECOMMEND_URL = HOST_URL + API_PATH + "/material/recommend";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().get(MATERIAL_RECOMMEND_URL, params);
    }

    /**
     * Keyed by video id rather than material id. It sends no per_page and no auth info.
     */
    public Observable<String> getRelatedVideos(int videoId, int page) {
        String VIDEO_RELATED_URL = HOST_URL + API_PATH + "/video/related";
        String VIDEO_ID_KEY = "video_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(VIDEO_ID_KEY, String.valueOf(videoId));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().get(VIDEO_RELATED_URL, params);
    }

    /**
     * No user id parameter is sent, and the only thing that accompanies the request besides
     * platform and page is the attached auth info.
     */
    public Observable<String> getMyMaterialVideos(int page) {
        String MY_MATERIAL_VIDEOS_URL = HOST_URL + API_PATH + "/material/myvideo";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(MY_MATERIAL_VIDEOS_URL, params);
    }

    /**
     * Favour list with no user id. getFavourVideosByUser adds userId and uses a separate URL.
     */
    public Observable<String> getFavourVideos(int page) {
        String FAVOUR_VIDEOS_URL = HOST_URL + API_PATH + "/favour/getFavourVideo";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(FAVOUR_VIDEOS_URL, params);
    }

    /**
     * Like getFavourVideos but with userId naming whose favours to list. The argument order is
     * page first, then user id.
     */
    public Observable<String> getFavourVideosByUser(int page, int userId) {
        String FAVOUR_VIDEOS_BY_ANOTHER_URL = HOST_URL + API_PATH + "/favour/getFavourVideoByAnother";
        String USER_ID_CAMEL_KEY = "userId";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(USER_ID_CAMEL_KEY, String.valueOf(userId));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(FAVOUR_VIDEOS_BY_ANOTHER_URL, params);
    }

    /**
     * Plain paged list with auth info and without per_page.
     */
    public Observable<String> getVideoList(int page) {
        String VIDEO_LIST_URL = HOST_URL + API_PATH + "/video/list";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(VIDEO_LIST_URL, params);
    }

    /**
     * Uses the lower-case userid key like getUserProfile, plus page and per_page.
     */
    public Observable<String> getUserVideos(int page, int userId) {
        String UP_VIDEOS_URL = HOST_URL + API_PATH + "/up/videos";
        String USER_ID_KEY = "userid";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(USER_ID_KEY, String.valueOf(userId));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(UP_VIDEOS_URL, params);
    }

    /**
     * Same fields and order of arguments as getFansList, differing only in the URL.
     */
    public Observable<String> getIdolList(int page, int userId) {
        String IDOL_LIST_URL = HOST_URL + API_PATH + "/focus/getIdolList";
        String USER_ID_CAMEL_KEY = "userId";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(USER_ID_CAMEL_KEY, String.valueOf(userId));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(IDOL_LIST_URL, params);
    }

    /**
     * Paired with getIdolList and built identically apart from the endpoint path.
     */
    public Observable<String> getFansList(int page, int userId) {
        String FANS_LIST_URL = HOST_URL + API_PATH + "/focus/getFansList";
        String USER_ID_CAMEL_KEY = "userId";
        String PER_PAGE_KEY = "per_page";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(USER_ID_CAMEL_KEY, String.valueOf(userId));
        params.put(PAGE_KEY, String.valueOf(page));
        params.put(PER_PAGE_KEY, String.valueOf(PER_PAGE_COUNT));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(FANS_LIST_URL, params);
    }

    public Observable<String> followUser(int objectId) {
        // Raised before the request for both follow and unfollow, just as the delete calls raise
        // their flags.
        AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED = true;
        // Fixed object type sent with every follow. unfollowUser sends the same value under the
        // same key.
        int OBJECT_TYPE_ONE = 1;
        String FOCUS_URL = HOST_URL + API_PATH + "/focus";
        String OBJECT_TYPE_KEY = "object_type";
        String OBJECT_ID_KEY = "object_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(OBJECT_TYPE_KEY, String.valueOf(OBJECT_TYPE_ONE));
        params.put(OBJECT_ID_KEY, String.valueOf(objectId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(FOCUS_URL, params);
    }

    /**
     * Undoes followUser by sending a DELETE to the same URL with the same three fields.
     */
    public Observable<String> unfollowUser(int objectId) {
        AppConstants.DataChangedFlags.MY_FOLLOWS_CHANGED = true;
        String FOCUS_URL = HOST_URL + API_PATH + "/focus";
        String OBJECT_TYPE_KEY_ALT = "object_type";
        int OBJECT_TYPE_ONE = 1;
        String OBJECT_ID_KEY = "object_id";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(OBJECT_TYPE_KEY_ALT, String.valueOf(OBJECT_TYPE_ONE));
        params.put(OBJECT_ID_KEY, String.valueOf(objectId));
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).delete(FOCUS_URL, params);
    }

    /**
     * Multipart upload to a separate file host with one text field, business, and one file part
     * named file. Unlike uploadAvatar it goes through upload, which takes both maps.
     */
    public Observable<String> uploadBusinessFile(File file, int business) {
        String UPLOAD_V2_BUSINESS_URL = "http://files.example/uploadv2";
        String BUSINESS_KEY = "business";
        String FILE_KEY = "file";

        Map<String, String> params = new HashMap<>();
        params.put(BUSINESS_KEY, String.valueOf(business));
        Map<String, File> fileMap = new HashMap<>();
        fileMap.put(FILE_KEY, file);

        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).upload(UPLOAD_V2_BUSINESS_URL, params, fileMap);
    }

    public Observable<String> preUpload(Map<String, String> params) {
        // The key is spelled buissess exactly as written here. drama_video raises MY_WORKS_CHANGED
        // and drama_material raises MY_MATERIALS_CHANGED, while a missing key or another non-null
        // value raises neither.
        if (params.containsKey("buissess")) {
            if (params.get("buissess").equals("drama_video")) {
                AppConstants.DataChangedFlags.MY_WORKS_CHANGED = true;
            } else if (params.get("buissess").equals("drama_material")) {
                AppConstants.DataChangedFlags.MY_MATERIALS_CHANGED = true;
            }
        }
        String UPLOAD_PRE_URL = "http://media-api.example/upload_pre.json";

        // The caller's map is handed on as the request parameters. This method adds no platform
        // key or any other field to it.
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).post(UPLOAD_PRE_URL, params);
    }

    /**
     * GET carrying only the fid to the video endpoint on the media file host, with auth info.
     */
    public Observable<String> finishVideoUpload(String fid) {
        String UPLOAD_VIDEO_URL = "http://media-files.example/upload_video.json";
        String FID_KEY = "fid";
        Map<String, String> params = new HashMap<>();
        params.put(FID_KEY, fid);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(UPLOAD_VIDEO_URL, params);
    }

    /**
     * The caller's params become the text fields, and the video becomes the file part named file.
     */
    public Observable<String> uploadVideoV2(Map<String, String> params, File videoFile) {
        String UPLOAD_V2_URL = "http://media-files.example/upload_v2.json";
        String FILE_KEY = "file";

        Map<String, File> fileMap = new HashMap<>();
        fileMap.put(FILE_KEY, videoFile);

        Map<String, String> headers = new HashMap<>();
        // Extra header set for this upload only. No other method here adds headers.
        headers.put("Origin", "http://web.example");

        // withHeaders is handed the same URL variable that upload receives next, so the header map
        // and the upload target always name the same endpoint.
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo())
                .withHeaders(UPLOAD_V2_URL, headers)
                .upload(UPLOAD_V2_URL, params, fileMap);
    }

    /**
     * Sends only the platform key, without auth info, like getRecommendedTags.
     */
    public Observable<String> getHotTags() {
        String TAG_HOT_URL = HOST_URL + API_PATH + "/tag/hot";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        return DownloadManager.getInstance().get(TAG_HOT_URL, params);
    }

    /**
     * The bubble, font and sticker calls build their URL inline from a path suffix and ask
     * fetchEntity for a typed result, all without auth info.
     */
    public Observable<BubbleData> getBubbles(int page) {
        String MATERIAL_BUBBLES_PATH = "/material/bubbles";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().fetchEntity(HOST_URL + API_PATH + MATERIAL_BUBBLES_PATH, params, BubbleData.class);
    }

    /**
     * Same shape as getBubbles, but the result is typed as TypefacesResponse.
     */
    public Observable<TypefacesResponse> getFonts(int page) {
        String MATERIAL_FONTS_PATH = "/material/fonts";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().fetchEntity(HOST_URL + API_PATH + MATERIAL_FONTS_PATH, params, TypefacesResponse.class);
    }

    /**
     * Same shape as getBubbles, but the result is typed as StickerData.
     */
    public Observable<StickerData> getStickers(int page) {
        String MATERIAL_STICKERS_PATH = "/material/stickers";
        Map<String, String> params = new HashMap<String, String>();
        params.put(PLATFORM_KEY, String.valueOf(PLATFORM_ID));
        params.put(PAGE_KEY, String.valueOf(page));
        return DownloadManager.getInstance().fetchEntity(HOST_URL + API_PATH + MATERIAL_STICKERS_PATH, params, StickerData.class);
    }

    /**
     * Sends the version string as given under ver and fixes os to android. Auth info is attached
     * even though neither parameter names a user.
     */
    public Observable<String> checkUpgrade(String currentVersion) {
        String UPGRADE_URL = HOST_URL + API_PATH + "/upgrade";
        String VERSION_KEY = "ver";
        String OS_KEY = "os";
        String OS_ANDROID = "android";
        Map<String, String> params = new HashMap<String, String>();
        params.put(VERSION_KEY, currentVersion);
        params.put(OS_KEY, OS_ANDROID);
        return DownloadManager.getInstance().withAuth(UserSessionManager.getInstance().getAuthInfo()).get(UPGRADE_URL, params);
    }

    /**
     * Same tracking endpoint and single cj field as sendTrackingGet, but sent as a POST. Neither
     * tracking call attaches auth info, and the caller decides which method to use.
     */
    public Observable<String> sendTrackingPost(String trackingInfo) {
        String TRACKING_GIF_URL = "http://stats.example/dm.gif";
        String TRACKING_KEY = "cj";
        Map<String, String> params = new HashMap<String, String>();
        params.put(TRACKING_KEY, trackingInfo);
        return DownloadManager.getInstance().post(TRACKING_GIF_URL, params);
    }

    /**
     * GET counterpart of sendTrackingPost, sending the tracking text under the same key to the
     * same URL.
     */
    public Observable<String> sendTrackingGet(String trackingInfo) {
        String TRACKING_GIF_URL = "http://stats.example/dm.gif";
        String TRACKING_KEY = "cj";
        Map<String, String> params = new HashMap<String, String>();
        params.put(TRACKING_KEY, trackingInfo);
        return DownloadManager.getInstance().get(TRACKING_GIF_URL, params);
    }
}
