/*
 * Wraps one entry of a Playlist, taken from its extras or its episodes, as a playable item with a
 * current definition and a selected segment level. The constructor resolves the Video, looks up
 * its Definition by level key, reads the offered segment levels from that definition and picks a
 * starting level from the stored play profile. Definition steps and setLevel keep level inside the
 * offered set, falling back to 0, which getSegment maps to the definition's default segment. URL,
 * name and local-cache methods then read current and level.
 */
package com.alnolia.yiplayer.data;

import android.text.TextUtils;

import com.alnolia.yiplayer.data.Video.Definition;
import com.alnolia.yiplayer.data.Video.Definition.Segment;
import com.alnolia.yiplayer.data.local.VideoEntry;
import com.alnolia.yiplayer.util.AppPreferences;
import com.alnolia.yiplayer.util.SdCardPathUtil;

import java.util.List;
import java.util.Set;

public class PlayItem implements PlaybackControl {
    /**
     * Compared with the constructor's type argument; PlayQueue passes its playMode, where 0 builds
     * from episodes and 1 from extras.
     */
    private static int TYPE_STANDARD;

    private static int TYPE_LIST;

    static {
        TYPE_LIST = 0;
        TYPE_STANDARD = 1;
    }
    private Set<Integer> availableLevels;
    private Definition current;
    private long duration = 0;
    private int fileSize;
    /**
     * Level key passed to video.getDefinition, not an array position, though the definition steps
     * bound it by the definitions array length.
     */
    private int index;
    private boolean limited;
    /**
     * Selected segment level: 1 to 4 picks a mapped segment of current, 0 picks the default
     * segment.
     */
    private int level;
    private boolean preset = true; //TRUE:播放列表视频; false:片段视频
    private boolean preview;
    private int rate;

    private String remark;
    /**
     * Length of the list this item came from: extras in standard mode, episodes otherwise.
     */
    private int segmentCount;
    private String title;
    private int sourceId;
    private boolean vip;

    private int videoId;

    private Video video;

    /**
     * index must be a level present in the video's definitions, since current is used right after
     * the lookup; availableLevels has to be set before pickDefaultLevel, which reads it.
     */
    public PlayItem(Playlist source, int episodeIndex, int index, int type) {
        videoId = source.movieId;
        sourceId = source.categoryId;
        vip = source.finished;
        title = source.title;
        ratio = source.status;
        rate = source.flag;
        fileSize = source.fileSize;
        if (type == TYPE_STANDARD) {
            segmentCount = source.extras.length;
            video = source.extras[episodeIndex];
            preset = false;
        } else {
            segmentCount = source.episodes.length;
            video = source.getEpisodeById(episodeIndex);
            preset = true;
        }
        this.index = index;
        current = video.getDefinition(index);
        availableLevels = current.getSegmentKeys();
        level = pickDefaultLevel();
        remark = source.remark;
        limited = video.limited;
        preview = video.preview;
    }

    public boolean isPreset() {
        return preset;
    }

    public int getDefinitionIndex() {
        return index;
    }

    public void setDefinitionIndex(int index) {
        this.index = index;
    }

    public Video getVideo() {
        return video;
    }

    public Definition getCurrentDefinition() {
        return current;
    }

    @Override
    public boolean hasHigherDefinition() {
        // True while a higher definition slot exists; nextDefinition steps index up,
        // previousDefinition steps it down while it is above 0.
        return index < video.definitions.length - 1;
    }

    @Override
    public boolean hasLowerDefinition() {
        return index > 0;
    }

    @Override
    public void nextDefinition() {
        // The selected segment level is kept when the new definition offers it.
        if (hasHigherDefinition()) {
            index += 1;
            current = video.getDefinition(index);
            availableLevels = current.getSegmentKeys();
            keepLevelOffered();
        }
    }

    @Override
    public void previousDefinition() {
        if (hasLowerDefinition()) {
            index -= 1;
            current = video.getDefinition(index);
            availableLevels = current.getSegmentKeys();
            keepLevelOffered();
        }
    }

    /**
     * Setting level to -1 first stops setLevel from skipping its search when the wanted level
     * equals the old one; e.g. level 3 with new keys {2, 4} becomes 2, and with no keys becomes 0.
     */
    private void keepLevelOffered() {
        if (!hasLevel(level)) {
            int wanted = level;
            level = -1;
            setLevel(wanted);
        }
    }

    @Override
    public int getCategoryId() {
        return sourceId;
    }

    @Override
    public long getFirstSegmentDuration() {
        // Reads the first raw segment whatever its index, so it may be the default one; any
        // exception, such as a null current or an empty array, gives 0.
        try {
            duration = current.segments[0].duration;
        } catch (Exception e) {
            duration = 0;
        }

        return duration;
    }

    public int getWidth() {
        return videoId;
    }

    public int getRate() {
        return rate;
    }

    /**
     * A nonzero video.type wins over video.defaultLevel; e.g. type 2 with defaultLevel 1 gives 2,
     * type 0 with defaultLevel 1 gives 1.
     */
    public int getDefaultLevel() {
        return video.type != 0 ? video.type : video.defaultLevel;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int index) {
        // Searches down from index - 1 to 1, then up from index + 1 to 4: with keys {2, 4}, asking
        // 3 gives 2; with {3}, asking 1 gives 3; asking 0 picks the lowest offered level, since 0
        // is never a key. Only when no key is found does level end at 0, and a request equal to
        // the current level changes nothing.
        if (index != level) {
            level = -1;
            if (hasLevel(index)) {
                level = index;
            } else {
                // Check previous level
                for (int i = index - 1; i >= 1; i--) {
                    if (hasLevel(i)) {
                        level = i;
                        break;
                    }
                }

                // If fail ,check next level
                if (level == -1) {
                    for (int i = index + 1; i <= 4; i++) {
                        if (hasLevel(i)) {
                            level = i;
                            break;
                        }
                    }
                }
            }
        }
        if (level == -1) {
            level = 0;
        }
    }

    @Override
    public boolean hasMultipleLevels() {
        // Keys hold only indices 1 to 4, so a default segment does not count toward this.
        return availableLevels.size() > 1;
    }

    @Override
    public String getTitle() {
        return video.name;
    }

    /**
     * @return 影片名称
     */
    @Override
    public String getSubtitle() {
        return title;
    }

    @Override
    public String buildFullDisplayName() {
        // Joins the playlist title, the video name when it differs, and the episode label with
        // spaces; e.g. "Show", "Show" and label "下" give "Show 下", while an empty playlist title
        // leaves a leading space before the name.
        StringBuilder nameSb = new StringBuilder();
        if (!TextUtils.isEmpty(getSubtitle())) {
            nameSb.append(getSubtitle());
        }
        if (!TextUtils.isEmpty(getTitle())
                && !getTitle().equals(getSubtitle())) {
            nameSb.append(" ").append(getTitle());
        }
        if (!TextUtils.isEmpty(buildEpisodeLabel())) {
            nameSb.append(" ").append(buildEpisodeLabel());
        }
        return nameSb.toString();
    }

    public String buildDisplayName() {
        StringBuilder nameSb = new StringBuilder();
        // Unlike buildFullDisplayName, the result starts with a space when a title is present.
        if (!TextUtils.isEmpty(getTitle())) {
            nameSb.append(" ").append(getTitle());
        }
        if (!TextUtils.isEmpty(buildEpisodeLabel())) {
            nameSb.append(" ").append(buildEpisodeLabel());
        }
        return nameSb.toString();
    }

    private String buildEpisodeLabel() {
        String str;
        // Counts definitions, not the field of the same name, and labels by current.level: one
        // gives an empty label, two give 上/下, three give 上/中/下, any other count gives level + 1,
        // e.g. level 2 gives "3".
        int segmentCount = video.definitions.length;
        int episodeNumber = current.level;
        if (segmentCount == 1) {
            str = "";
        } else if (segmentCount == 2) {
            if (episodeNumber == 0) {
                str = "上";
            } else {
                str = "下";
            }
        } else if (segmentCount == 3) {
            if (episodeNumber == 0) {
                str = "上";
            } else if (episodeNumber == 1) {
                str = "中";
            } else {
                str = "下";
            }
        } else {
            str = String.valueOf(episodeNumber + 1);
        }

        return str;
    }

    @Override
    public boolean hasLevel(int index) {
        return availableLevels.contains(index);
    }

    public String getSegmentName(int level) {
        Segment segment = current.getSegment(level);
        return (segment == null) ? null : segment.url;
    }

    @Override
    public String getImageUrl() {
        // getPlayUrl reads the same level through getTitleAt, so the fallback is also null when
        // that level has no segment.
        String url = getSegmentName(this.level);
        if (url == null) {
            url = getPlayUrl();
        }

        return url;
    }

    @Override
    public boolean isLoading() {
        return vip;
    }

    @Override
    public String getTitleAt(int level) {
        Segment segment = current.getSegment(level);
        return (segment == null) ? null : segment.url;
    }

    @Override
    public String getPlayUrl() {
        return getTitleAt(level);
    }

    /**
     * Prefers the stored play profile when offered, else the lowest offered level from 1 to 4,
     * else 0; e.g. profile 3 with keys {2, 4} gives 2.
     */
    private int pickDefaultLevel() {
        int defaultLevel;
        int profile = AppPreferences.getInstance().getPlayProfile();
        if (availableLevels.contains(profile)) {
            defaultLevel = profile;
        } else {
            if (availableLevels.contains(1)) {
                defaultLevel = 1;
            } else if (availableLevels.contains(2)) {
                defaultLevel = 2;
            } else if (availableLevels.contains(3)) {
                defaultLevel = 3;
            } else {
                if (availableLevels.contains(4)) {
                    defaultLevel = 4;
                } else {
                    defaultLevel = 0;
                }
            }
        }
        return defaultLevel;
    }

    @Override
    public int getProgress() {
        return 0;
    }

    public List<Segment> getSegments() {
        return current.getSegmentList();
    }

    /**
     * @return 用于本地缓存的影片相关信息
     */
    @Override
    public VideoEntry getLocalInfo() {
        // The storage choice is read at call time, so each entry records the setting in force when
        // it is built.
        return new VideoEntry(current.segmentCount, videoId, current.label,
                title, sourceId, fileSize, rate, video.type, current.level,
                video.name, segmentCount, video.definitions.length, ratio,
                SdCardPathUtil.isSecondaryStorageSelected(), video.subtitle);
    }

    @Override
    public int getDuration() {
        return getDefaultLevel();
    }

    @Override
    public Set<Integer> getAvailableLevels() {
        return availableLevels;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public boolean isReady() {
        // Only an area equal to "true" after lower-casing with the default locale counts; a null
        // video or area gives false.
        return video != null && video.area != null
                && video.area.toLowerCase().equals("true") ? true : false;
    }

    @Override
    public int getVideoId() {
        return videoId;
    }

    /**
     * Copied from source.status and used only when building the local info entry.
     */
    private float ratio;
    @Override
    public int getHeight() {
        // Returns 0 when current is null, else the definition's segmentCount field rather than its
        // segment array length.
        return current != null ? current.segmentCount : 0;
    }

    @Override
    public boolean isLimited() {
        return limited;
    }

    public boolean isPreview() {
        return preview;
    }
}
