/*
 * Shared string and int constants for statistics, grouped into nested interfaces by area. The
 * areas are app initialization timing and result, player actions and states, page names, share
 * channels, source and state codes, and event names for the upload, up, video detail, material,
 * mine, login and tab screens. Interface fields are implicitly public static final, so each group
 * acts as a namespace read as StatConstants.Group.NAME. Only the string or int values reach the
 * receiver, and several names in different groups, or in the same group, share one value.
 */
package com.alnolia.xijing.statistics;

/**
 * 统计常量类
 */
public class StatConstants {

    /**
     * 初始化耗时
     */
    public interface InitTime {
        String INIT_APP_TIME = "initAppTime";
        String INIT_PLAYER_LIB_TIME = "initPlayerLibTime";
        String INIT_DOWNLOAD_LIB_TIME = "initDownloadLibTime";
    }

    /**
     * 初始化结果
     */
    public interface InitResult {
        String SUCCESS = "success";
        String FAIL = "fail";
        String INIT_PLAYER_LIB = "initPlayerLib";
        String INIT_PLAYER_LIB_FAIL_DETAIL = "initPlayerLibFailDetail";
        String DOWNLOAD = "download";
    }

    /**
     * 播放相关
     */
    public interface PlayerEvent {
        /**
         * Every value in this group is lower snake_case, like PageName, while most event groups
         * below use camelCase; new entries should follow the style of their own group.
         */
        String MOVIE_ID = "movie_id";
        String SUB_ID = "sub_id";
        String TITLE = "title";

        String CONTROL = "control";
        String START = "start";
        String PAUSE = "pause";
        String SEEK = "seek";
        String FORWARD = "forward";
        String BACKWARD = "backward";
        String BUFFERING = "buffering";
        String STOP = "stop";

        String LOCK_SCREEN = "lock_screen";
        String UNLOCK_SCREEN = "unlock_screen";
        String SWITCH_PORTRAIT = "switch_portrait";
        String SWITCH_LANDSCAPE = "switch_landscape";
        String OPEN_QUALITY_PANEL = "open_quality_panel";
        String OPEN_EPISODE_PANEL = "open_episode_panel";

        String QUALITY_SUPER = "quality_super";
        String QUALITY_HIGH = "quality_high";
        String QUALITY_STANDARD = "quality_standard";
        String QUALITY_SMOOTH = "quality_smooth";


        String STATE = "state";
        String FIRST_BUFFER = "first_buffer";
        String FIRST_BUFFER_TIME = "first_buffer_time";
        String PLAY_COMPLETE = "play_complete";
        String PLAY_ERROR = "play_error";
        String PLAY_SUCCESS = "play_success";
        String PLAY_ERROR_WHAT = "play_error_what";
        String PLAY_ERROR_EXTRA = "play_error_extra";
        String PLAY_LOADING_TIME = "play_loading_time";
    }

    /**
     * 播放入口
     */
    public interface PlaySourceKey {
        /**
         * The single key playSource; TabName.PLAY_SOURCE holds the capitalized form PlaySource
         * instead.
         */
        String PLAY_SOURCE = "playSource";
    }

    /**
     * 页面名称
     */
    public interface PageName {
        /**
         * UNKNOW keeps this exact spelling and is the only upper-case value in the group, so any
         * receiver has to match the literal "UNKNOW".
         */
        String UNKNOW = "UNKNOW";
        /**
         * SHARE and START_PAGE match the statistics_from extras set by MWActivity's routes, where
         * "share" is written as a literal, and by StartPageActivity.
         */
        String SHARE = "share";
        String START_PAGE = "start_page";
        String PUSH = "push";

        String INDEX = "index";
        String VIDEO_DETAIL = "video_detail";
        String VIDEO_EDIT = "video_edit";
        String VIDEO_LIST = "video_list";

        String MATERIAL_LIST = "material_list";
        String MATERIAL_DETAIL = "material_detail";
        String MATERIAL_LOCAL_CHOOSE = "material_local_choose";

        String GODCAPTURE_DETAIL = "godcapture_detail";

        String UP_HOME = "up_home";
        String UP_CRAFT = "up_craft";
        String UP_LIKE = "up_like";
        String UP_FAN = "up_fan";
        String UP_FOLLOW = "up_follow";

        String MY_HOME = "my_home";
        String MY_CRAFT = "my_craft";
        String MY_LIKE = "my_like";
        String MY_MATERIAL = "my_material";

        String PERSONAL_DATA = "personal_data";
        String MY_FAN_LIST = "my_fan_list";
        String MY_FOCUS_LIST = "my_focus_list";
        String FORGET_PASSCODE = "forget_passcode";
        String PERSONAL_DATA_IMPROVE = "personal_data_improve";
        String PHOTO_ALBUM_COLLECTION = "photo_album_collection";
        String PHOTO_ALBUM_LIST = "photo_album_list";
        String PHOTO_CLIPPING = "photo_clipping";

        String REGISTER = "register";
        String LOGIN = "login";
        String BINDING_ACCOUNT = "binding_account";
        String FEEDBACK = "feedback";
        String SETTING = "setting";
        String UPLOAD_MATERIAL = "upload_material";
        String UPLOAD_VIDEO = "upload_video";
        String FACE_CHOOSE = "face_choose";

    }

    /**
     * 分享的渠道
     */
    public interface ShareChannel {
        String CHANNEL = "channel";
        String WX = "wx";
        String CIRCLE = "circle";
        String WEIBO = "weibo";
        String QQ = "qq";
        String QZONE = "qzone";
        String COPY = "copy";
    }

    /**
     * 源类型
     */
    public interface SourceType {

        /**
         * The two code sets reuse the same numbers: SOURCE_SERVER_PUSH and SIMPLE_NO_JUMP are both
         * 1, and SOURCE_EXTERNAL_JUMP and SIMPLE_SERVER_PUSH are both 2. A bare int therefore does
         * not show which set it came from.
         */
        int SOURCE_SERVER_PUSH = 1;
        int SOURCE_EXTERNAL_JUMP = 2;
        int SOURCE_BANNER = 3;
        int SOURCE_HISTORY = 4;

        /**
         * 简化后的源类型
         */
        int SIMPLE_NO_JUMP = 1;
        int SIMPLE_SERVER_PUSH = 2;
    }

    /**
     * 状态编码
     */
    public interface StateCode {
        /**
         * As in SourceType, the two sets overlap: STATE_SUCCESS and CONTENT_VIDEO are both 1, and
         * STATE_FAIL and CONTENT_MATERIAL are both 2.
         */
        int STATE_SUCCESS = 1;
        int STATE_FAIL = 2;

        /**
         * 内容类型：视频，素材等
         */
        int CONTENT_VIDEO = 1;
        int CONTENT_MATERIAL = 2;
        int CONTENT_OTHER = 3;

    }

    /**
     * 视频发布
     */
    public interface UploadEvent {
        String UPLOAD = "upload";
        String CHANGER_POSTER = "changerPoster";
        String SEE_MYSELF = "seeMyself";
        String UPLOAD_SUCCESS = "uploadSuccess";
        String UPLOAD_FAIL = "uploadFail";
    }

    /**
     * up详情页
     */
    public interface UpPageEvent {
        String UP = "up";
        String IDOL_NUM = "idolNum";
        String FANS_NUM = "fansNum";
        String IDOL = "idol";
        String DELETE_IDOL = "deleteIdol";

        /**
         * WORKS_TAB through LIKE_ITEM have the same names and values as their counterparts in
         * MineEvent.
         */
        String WORKS_TAB = "worksTab";
        String WORKS_ITEM = "worksItem";
        String LIKE_TAB = "likeTab";
        String LIKE_ITEM = "likeItem";

        String IDOL_LIST = "idolList";
        String ITEM = "item";

        String FANS_LIST = "fansList";
    }

    /**
     * 视频详情页（含共通部分）
     */
    public interface VideoDetailEvent {
        String USER = "user";
        String IDOL = "idol";
        String DELETE_IDOL = "deleteIdol";
        String UP_DETAIL = "upDetail";

        String VIDEO = "video";
        String DELETE = "delete";
        String EDIT = "edit";
        String OTHER_VERSION = "otherVersion";
        String OTHER_VERSION_ITEM = "otherVersionItem";
        String SHARE = "share";
        String BOTTOM_SHARE = "bottomShare";
        String FAVOUR = "favour";
        String DELETE_FAVOUR = "deleteFavour";
        String GOD_SCREENSHOT = "godScreenshot";

        String FRAME_FAVOUR = "frameFavour";
        String DELETE_FRAME_FAVOUR = "deleteFrameFavour";
        String GOD_SCREENSHOT_FAVOUR = "godScreenshotFavour";
        String DELETE_GOD_SCREENSHOT_FAVOUR = "deleteGodScreenshotFavour";


        String COMMENT = "comment";
        String SEND = "send";

    }

    public interface MaterialEvent {
        String MATERIAL = "material";
        String UPLOAD_MATERIAL = "uploadMaterial";
        String ITEM = "item";
        /**
         * SUB_ITEM holds the same value as ITEM, "item", so the two names produce identical
         * strings.
         */
        String SUB_ITEM = "item";
    }

    /**
     * 我的页
     */
    public interface MineEvent {
        String MINE = "mine";
        /**
         * SETTING_ENTRY and SETTING are both "setting", and CHANGE_INFO_ENTRY and CHANGE_INFO are
         * both "changeInfo", so entry and page names coincide in value.
         */
        String SETTING_ENTRY = "setting";
        String IDOL = "idol";
        String FANS = "fans";
        String CHANGE_INFO_ENTRY = "changeInfo";

        String WORKS_TAB = "worksTab";
        String WORKS_ITEM = "worksItem";
        String LIKE_TAB = "likeTab";
        String LIKE_ITEM = "likeItem";
        String MATERIAL_TAB = "materialTab";
        String MATERIAL_ITEM = "materialItem";

        String SETTING = "setting";
        String PHONE_BIND = "phoneBind";
        String PHONE_BIND_BIND = "phoneBindBind";

        String FEEDBACK = "feedback";
        String CLEAR_CACHE = "clearCache";
        String CHECK_UPDATE = "checkUpdate";
        String LOGOUT = "logout";

        String IDOL_LIST = "idolList";
        String ITEM = "item";
        String DELETE_IDOL = "deleteIdol";

        String FANS_LIST = "fansList";

        String CHANGE_INFO = "changeInfo";
        String CHOICE_AVATAR = "choiceAvatar";
        String CHANGE_SEX = "changeSex";
        String CHANGE_BIRTHDAY = "changeBirthday";
        String SAVE = "save";
    }


    /**
     * 登陆注册页
     */
    public interface LoginEvent {
        /**
         * LOGIN_PAGE and LOGIN are both "login", and REGISTER_PAGE and REGISTER are both
         * "register", so page and action names cannot be told apart by value.
         */
        String LOGIN_PAGE = "login";
        String LOGIN = "login";
        String WX_LOGIN = "wxLogin";
        String QQ_LOGIN = "qqLogin";
        String WEIBO_LOGIN = "weiboLogin";
        String FORGET_PASSWORD = "forgetPassword";

        String REGISTER_PAGE = "register";
        String REGISTER = "register";
        String BIND_PHONE_SKIP = "bindPhoneSkip";
        String BIND_PHONE = "bindPhone";

        String CHOICE_AVATAR = "choiceAvatar";
        String PERFECT_INFO_SKIP = "perfectInfoSkip";
        String POST_INFO = "postInfo";
    }

    /**
     * 通用事件
     */
    public interface ItemEvent {
        String ITEM = "item";
        /**
         * Same pairing as in MaterialEvent: ITEM and SUB_ITEM both carry "item".
         */
        String SUB_ITEM = "item";
    }

    /**
     * 模块（页面）名称
     */
    public interface TabName {
        /**
         * Values in this group are capitalized words, unlike the lower-case values of the event
         * and page groups.
         */
        String HOME_TAB = "HomeTab";
        String MATERIAL_TAB = "MaterialTab";
        String LOGIN_REGISTER = "LoginRegister";
        String MINE_TAB = "MineTab";
        String MATERIAL_DETAIL = "MaterialDetail";
        String VIDEO_DETAIL = "VideoDetail";
        String UP = "Up";
        String VIDEO_UPLOAD = "VideoUpload";
        String SHARE = "Share";

        String PLAY_SOURCE = "PlaySource";

        String PLAYER = "Player";
        String EXCEPTION = "Exception";
        String EXCEPTION_TIME = "ExceptionTime";
    }

    public interface UpMaterialEvent {
        /**
         * USER, IDOL, DELETE_IDOL and UP_DETAIL repeat VideoDetailEvent's names and values, so a
         * value alone does not show which of the two groups it came from.
         */
        String USER = "user";
        String IDOL = "idol";
        String DELETE_IDOL = "deleteIdol";
        String UP_DETAIL = "upDetail";

        String MATERIAL = "material";
        String DELETE = "delete";
        String EDIT = "edit";

        String RANKING = "ranking";
        String ITEM = "item";

    }
}
