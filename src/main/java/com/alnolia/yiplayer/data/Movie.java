/*
 * Describes one video title and builds the request and image URLs used to load it. The static
 * builders format fixed templates with Locale.US, so numbers stay ASCII digits. Instances pass
 * their own category to buildImageUrl to resolve relative image paths. getCategoryIdOrDefault
 * writes back into categoryId, so later reads see the substituted value.
 */
package com.alnolia.yiplayer.data;

import android.text.TextUtils;

import com.alnolia.yiplayer.util.PlayerFeatures;

import java.io.Serializable;
import java.util.Locale;

public class Movie implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String MOVIE_DETAIL_URL = "http://api.pad.media.example/api.php?movieid=%s&type=%s&mod=%s&os=%s&osver=%s&productver=%s";
    private static final String SUB_MOVIE_INFO_URL = "http://auth.vip.media.example/vod/getSubMovieInfo?movieId=%s";
    private static final String MOVIE_INFO_URL = "http://busi.vip.media.example/movie/getMovieInfo?movieId=%s&s=250x350&userId=%s";
    private static final String GALLERY_IMAGE_URL = "http://images.movie.gallery-host.example/gallery%s";
    private static final String VIDEO_IMAGE_URL = "http://ipad.img.media.example/video/250x188%s";
    private static final String MUSIC_IMAGE_URL = "http://ipad.img.media.example/music/250x188%s";
    private static final String WEIBO_LIST_URL = "http://ios.api.t.media.example/weibo_list_android.json";
    private static final String DANMU_URL = "http://point.api.t.media.example/danmu_client.json";

    public static String buildEmptyUrl(int aid, int id) {
        return null;
    }

    /**
     * Appends the query in a fixed order: a=show, subid, start, end, then jsobj. For subid 5,
     * start 0 and end 60 the query reads ?a=show&subid=5&start=0&end=60&jsobj=danmuobj.
     */
    public static String buildDanmuUrl(int subid, int start, int end) {
        StringBuilder sb = new StringBuilder();
        sb.append(DANMU_URL).append("?a=show").append("&subid=").append(subid).append("&start=").append(start)
        .append("&end=").append(end).append("&jsobj=danmuobj");
        return sb.toString();
    }

    /**
     * The VIP path fills the movie info template with the id and sessionid. Any exception is
     * printed and swallowed, and an empty builder comes back as null, so callers must handle null.
     */
    public static String buildMovieInfoUrl(String sessionid, int cat, int id, boolean isVip) {
        StringBuilder sbURL = new StringBuilder();
        try {
            String androidVersion = android.os.Build.VERSION.RELEASE;
            String productver = PlayerFeatures.getProductVersion();                   
            if (isVip) {                
                sbURL.append(String.format(Locale.US,MOVIE_INFO_URL,id,sessionid));
            } else {
                if (Category.isShortVideoType(cat)) {
                    if (cat == Category.TYPE_SPORTS) {
                    }else if(cat == Category.TYPE_MTV){   
                    } else if (cat == Category.TYPE_VIDEO_NEWS) {                                                                     
                    } else {
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return sbURL.length()>0?sbURL.toString():null;
    }

    /**
     * Short video categories get null. All others get the detail template filled with the id, type
     * movie, mod subdetail or vip_subdetail, os az, the Android release and the product version.
     */
    public static String buildSubDetailUrl(int cat, int id, boolean isVip) {
        StringBuilder sbURL = new StringBuilder();
        String androidVersion = android.os.Build.VERSION.RELEASE;
        String productver = PlayerFeatures.getProductVersion();
        String mod = "subdetail";
        if (isVip) {
            mod = "vip_subdetail";
        }        
        if (!Category.isShortVideoType(cat)) {
            if (isVip) {                                   
                String.format(Locale.US,SUB_MOVIE_INFO_URL,id);       
            }
            sbURL.append(String.format(Locale.US,MOVIE_DETAIL_URL,id,"movie",mod,"az",androidVersion,productver));
        }
        return sbURL.length()>0?sbURL.toString():null;

    }

    /**
     * Only paths that start with a slash are expanded; null and other paths come back unchanged.
     * The category picks the template: video for news, entertainment, sports and funny, music for
     * MTV, and gallery for everything else, TYPE_OTHER included. For /a.jpg in category 103, the
     * music template is filled with /a.jpg.
     */
    public static String buildImageUrl(String path, int cat) {
        String out = path;
        if (path != null && path.startsWith("/")) {
            String url_template = GALLERY_IMAGE_URL;
            switch (cat) {
                case Category.TYPE_VIDEO_NEWS:
                case Category.TYPE_ENTERTAINMENT:
                case Category.TYPE_SPORTS:
                case Category.TYPE_FUNNY:
                    url_template = VIDEO_IMAGE_URL;
                    break;
                case Category.TYPE_MTV:
                    url_template = MUSIC_IMAGE_URL;
                    break;
            }

            if (Category.isShortVideoType(cat)) { // for short video
                if (path.startsWith("/")) {
                    out = String.format(Locale.US,url_template, path);
                }
            } else { // for others
                if (path.startsWith("/")) {
                    out = String.format(Locale.US,url_template, path);
                } else {
                    out = path;
                }
            }
        }
        return out;
    }

    public int id;
    
    public int pageNumber;

    public int currentEpisode;

    public int episodeCount;

    public int categoryId;

    public int viewType;

    public String title;

    public String imageUrl;

    public int sourceType;

    public double score;

    public double rating;

    public String playCount;

    public String director;

    public String year;

    public String area;

    public String language;

    public String[] tags;

    public String synopsis;

    public String[] actorNames;

    public String status = "not update";

    public int releaseYear;

    public String fileKey;
    public int sequence;

    public String genre;
    public String[] writerNames;
    public String actorsLabel;
    public String posterPath;    
    public String remark;
    public int selectedIndex = -1; //1是已更新
    public String coverUrl = "";
    public Boolean favorite = false;

    public int duration;
    public String fileUrl;
    public String fileName;

    public int defaultIndex;

    public SubMovie subMovie;
    public boolean isVip;
    private boolean isLoaded;

    /**
     * An empty imageUrl falls back to a slash plus fileKey, so buildImageUrl treats the value as
     * relative and expands it.
     */
    public String getImageUrl() {
        return Movie.buildImageUrl((TextUtils.isEmpty(imageUrl) ? "/" + fileKey : imageUrl),categoryId);
    }
    
    /**
     * Uses the caller's category instead of categoryId. A sub movie's imagePath, when present,
     * overrides both imageUrl and fileKey.
     */
    public String getImageUrlForType(int catId) {
        String uri = (TextUtils.isEmpty(imageUrl) ? "/" + fileKey : imageUrl);
        if (subMovie != null && subMovie.imagePath != null) {            
            uri = subMovie.imagePath;
        }        
        return Movie.buildImageUrl(uri, catId);
    }
    
    public boolean isUpdated() {
        return this.selectedIndex == 1;
    }

    public boolean isLoaded() {
        return this.isLoaded;
    }
    
    /**
     * Substitutes defaultIndex only when categoryId is negative and defaultIndex is positive, and
     * keeps the result: categoryId -1 with defaultIndex 2 returns 2 now and on every later call.
     */
    public int getCategoryIdOrDefault() {
        if (categoryId < 0 && defaultIndex > 0) {
            categoryId = defaultIndex;
        }
        return categoryId;
    }
    
}
