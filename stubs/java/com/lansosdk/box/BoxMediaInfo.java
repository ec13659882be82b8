/*
 * Stand-in for the unavailable video engine (com.lansosdk): reads the media facts of a video file
 * (picture size, rotation, frame rate, durations, bit rate, codec, audio track). It asks
 * android.media.MediaMetadataRetriever first; whatever that leaves unanswered is read from the
 * file's MP4 boxes with org.mp4parser (isoparser).
 * vWidth/vHeight are the coded picture size; vRotateAngle tells how it is shown.
 */
package com.lansosdk.box;

import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.HandlerBox;
import org.mp4parser.boxes.iso14496.part12.MediaBox;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.MovieHeaderBox;
import org.mp4parser.boxes.iso14496.part12.SampleDescriptionBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.iso14496.part12.TrackHeaderBox;
import org.mp4parser.support.Matrix;

import java.io.File;
import java.util.List;

/**
 * prepare() fills the public fields in two passes. The retriever pass never sets vCodecName, so
 * the MP4 box pass runs for every non-empty file, and it fills only fields still zero or null;
 * tkhd rotation is read only when the size is still unknown. A bit rate still unset is then taken
 * as the file's size over its duration: 10,000,000 bytes over 40 s gives 2,000,000 bits per
 * second. prepare() succeeds on width, height and duration alone, so the codec or frame rate can
 * stay unset, and vCodecWidth/vCodecHeight simply copy vWidth/vHeight.
 */
public class BoxMediaInfo {

    public final String filePath;

    public int vWidth;
    public int vHeight;
    public int vCodecWidth;
    public int vCodecHeight;
    public float vRotateAngle;
    public float vFrameRate;
    /** Video duration in seconds. */
    public float vDuration;
    /** Audio duration in seconds (0 without audio). */
    public float aDuration;
    /** Video bit rate in bits per second. */
    public int vBitRate;
    /** Video codec ("h264", "hevc", "mpeg4", ... or the sample entry's four-letter code). */
    public String vCodecName;

    private boolean hasAudio;
    private boolean prepared;

    public BoxMediaInfo(String path, boolean checkCodec) {
        this.filePath = path;
    }

    /** Reads the facts; false when the file is missing or holds no readable video track. */
    public boolean prepare() {
        prepared = false;
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        if (!file.isFile() || file.length() == 0) {
            return false;
        }
        readWithRetriever();
        if (vWidth <= 0 || vHeight <= 0 || vDuration <= 0 || vCodecName == null
                || vFrameRate <= 0 || vBitRate <= 0) {
            readMp4Boxes(file);
        }
        vCodecWidth = vWidth;
        vCodecHeight = vHeight;
        if (vBitRate <= 0 && vDuration > 0) {
            vBitRate = (int) (file.length() * 8 / vDuration);
        }
        prepared = vWidth > 0 && vHeight > 0 && vDuration > 0;
        return prepared;
    }

    public boolean isHaveAudio() {
        return hasAudio;
    }

    private void readWithRetriever() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            int width = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (width > 0 && height > 0) {
                vWidth = width;
                vHeight = height;
                vRotateAngle = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            }
            long durationMs = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (durationMs > 0) {
                vDuration = durationMs / 1000f;
            }
            int bitRate = toInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            if (bitRate > 0) {
                vBitRate = bitRate;
            }
            if ("yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                hasAudio = true;
                aDuration = vDuration;
            }
            if (Build.VERSION.SDK_INT >= 28 && vDuration > 0) {
                long frames = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT));
                if (frames > 0) {
                    vFrameRate = frames / vDuration;
                }
            }
        } catch (Exception e) {
            // the retriever cannot read this file here; the MP4 boxes are read next
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private void readMp4Boxes(File file) {
        IsoFile iso = null;
        try {
            iso = new IsoFile(file);
            if (iso.getMovieBox() == null) {
                return;
            }
            float movieSeconds = 0;
            MovieHeaderBox mvhd = iso.getMovieBox().getMovieHeaderBox();
            if (mvhd != null && mvhd.getTimescale() > 0) {
                movieSeconds = (float) mvhd.getDuration() / mvhd.getTimescale();
            }
            List<TrackBox> tracks = iso.getMovieBox().getBoxes(TrackBox.class);
            for (TrackBox track : tracks) {
                MediaBox media = track.getMediaBox();
                if (media == null) {
                    continue;
                }
                HandlerBox handler = media.getHandlerBox();
                String type = handler != null ? handler.getHandlerType() : null;
                float seconds = trackSeconds(media.getMediaHeaderBox(), movieSeconds);
                if ("soun".equals(type)) {
                    hasAudio = true;
                    if (aDuration <= 0) {
                        aDuration = seconds;
                    }
                } else if ("vide".equals(type)) {
                    readVideoTrack(track, seconds);
                }
            }
        } catch (Throwable e) {
            // not an MP4 file: the facts stay as the retriever left them
        } finally {
            if (iso != null) {
                try {
                    iso.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void readVideoTrack(TrackBox track, float seconds) {
        TrackHeaderBox tkhd = track.getTrackHeaderBox();
        if (tkhd != null && (vWidth <= 0 || vHeight <= 0)) {
            vWidth = (int) Math.round(tkhd.getWidth());
            vHeight = (int) Math.round(tkhd.getHeight());
            Matrix matrix = tkhd.getMatrix();
            if (Matrix.ROTATE_90.equals(matrix)) {
                vRotateAngle = 90;
            } else if (Matrix.ROTATE_180.equals(matrix)) {
                vRotateAngle = 180;
            } else if (Matrix.ROTATE_270.equals(matrix)) {
                vRotateAngle = 270;
            }
        }
        if (vDuration <= 0) {
            vDuration = seconds;
        }
        SampleTableBox stbl = track.getSampleTableBox();
        if (stbl == null) {
            return;
        }
        SampleDescriptionBox stsd = stbl.getSampleDescriptionBox();
        if (vCodecName == null && stsd != null && stsd.getSampleEntry() != null) {
            vCodecName = codecName(stsd.getSampleEntry().getType());
        }
        SampleSizeBox stsz = stbl.getSampleSizeBox();
        if (stsz != null && seconds > 0) {
            long count = stsz.getSampleCount();
            if (vFrameRate <= 0 && count > 0) {
                vFrameRate = count / seconds;
            }
            if (vBitRate <= 0) {
                long bytes = 0;
                if (stsz.getSampleSize() > 0) {
                    bytes = stsz.getSampleSize() * count;
                } else {
                    for (long size : stsz.getSampleSizes()) {
                        bytes += size;
                    }
                }
                vBitRate = (int) (bytes * 8 / seconds);
            }
        }
    }

    private static float trackSeconds(MediaHeaderBox mdhd, float movieSeconds) {
        if (mdhd != null && mdhd.getTimescale() > 0 && mdhd.getDuration() > 0) {
            return (float) mdhd.getDuration() / mdhd.getTimescale();
        }
        return movieSeconds;
    }

    private static String codecName(String sampleEntryType) {
        if ("avc1".equals(sampleEntryType) || "avc3".equals(sampleEntryType)) {
            return "h264";
        }
        if ("hvc1".equals(sampleEntryType) || "hev1".equals(sampleEntryType)) {
            return "hevc";
        }
        if ("mp4v".equals(sampleEntryType)) {
            return "mpeg4";
        }
        if ("s263".equals(sampleEntryType)) {
            return "h263";
        }
        if ("vp09".equals(sampleEntryType)) {
            return "vp9";
        }
        return sampleEntryType;
    }

    private static int toInt(String value) {
        return (int) toLong(value);
    }

    private static long toLong(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return "BoxMediaInfo{path=" + filePath + ", prepared=" + prepared
                + ", size=" + vWidth + "x" + vHeight + ", rotate=" + vRotateAngle
                + ", fps=" + vFrameRate + ", duration=" + vDuration + "s, bitRate=" + vBitRate
                + ", codec=" + vCodecName + ", audio=" + hasAudio + ", aDuration=" + aDuration + "s}";
    }
}
