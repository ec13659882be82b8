/*
 * Describes a video as Definition objects, each holding Segment objects, with lazily built
 * transient indexes for lookup. getDefinition keys definitions by their level field, not array
 * position, and each Definition maps segments indexed 1 to 4 and keeps index 0 apart as the
 * default. Each index is built once, so entries set after the first lookup are not seen, while
 * deserialization leaves the indexes null to be rebuilt.
 */
package com.alnolia.yiplayer.data;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Video implements Serializable {

    private static final long serialVersionUID = 1135217010470114423L;

    public String actor;
    public String area;
    public Definition[] definitions;
    public int id;
    public String name;
    public int defaultLevel = 0;
    public boolean limited = false;
    public boolean preview = false;
    public String subtitle;
    public int type;
    public boolean vip;
    public String year;
    public String director;
    public transient Map<Integer, Definition.Segment> segmentMap;

    private transient SparseArray<Definition> cache;

    public Video() {

    }

    /**
     * Every slot must be filled through setDefinition before getDefinition, which reads each
     * element's level.
     */
    public Video(int segmentTypeCount) {
        definitions = new Definition[segmentTypeCount];
    }

    public void setDefinition(Definition definition, int level) {
        // Out-of-range levels are ignored.
        if (level < definitions.length && level >= 0) {
            definitions[level] = definition;
        }
    }

    public Definition getDefinition(int level) {
        if (cache == null) {
            cache = new SparseArray<Definition>(definitions.length);
            for (Definition item : definitions) {
                // A later definition with an already used level replaces the earlier one; a level
                // no definition carries returns null.
                cache.append(item.level, item);
            }
        }

        return cache.get(level);
    }

    public boolean hasSegments() {
        boolean result = false;
        // Looks only at the definition keyed 0 and counts only segments indexed 1 to 4, so a
        // default segment alone gives false.
        Definition definition = getDefinition(0);
        if (definition != null) {
            definition.buildSegmentIndex();
            if (definition.segmentMap != null && definition.segmentMap.size() > 0) {
                result = true;
            }
        }

        return result;
    }


    public static class Definition implements Serializable {
        private static final long serialVersionUID = 9006812340349124143L;
        public int level;
        public String label = "";
        public int segmentCount;
        public Segment[] segments;
        public transient Map<Integer, Segment> segmentMap;
        public Segment defaultSegment;

        public Definition(int segmentCount) {
            segments = new Segment[segmentCount];
        }

        public void setSegment(Segment segment, int index) {
            if (index < segments.length && index >= 0) {
                segments[index] = segment;
            }
        }

        public Segment getSegment(int level) {
            buildSegmentIndex();
            // Level 0 returns the default segment; any other level returns the mapped segment or
            // null.
            return level == 0 ? defaultSegment : segmentMap.get(level);
        }

        public Set<Integer> getSegmentKeys() {
            buildSegmentIndex();
            return segmentMap.keySet();
        }

        public List<Segment> getSegmentList() {
            buildSegmentIndex();
            return new ArrayList<Segment>(segmentMap.values());
        }

        @SuppressLint("UseSparseArrays")
        void buildSegmentIndex() {
            // Keeps segments 1 to 4 in first-insertion order; a repeated index keeps the later
            // segment in the earlier slot, the last index-0 segment becomes the default, and
            // indices outside 0 to 4 are dropped.
            if (segmentMap == null) {
                segmentMap = new LinkedHashMap<Integer, Segment>(
                        segments.length);
                for (Segment segment : segments) {
                    if (segment.index >= 1 && segment.index <= 4) {
                        segmentMap.put(segment.index, segment);
                    } else if (segment.index == 0) {
                        defaultSegment = segment;
                    }
                }
            }
        }

        public Segment getFirstSegment() {
            buildSegmentIndex();
            // The default segment is never returned; null when no segment has index 1 to 4.
            for (Integer level : segmentMap.keySet()) {
                Segment item = segmentMap.get(level);
                if (item != null) {
                    return item;
                }
            }

            return null;
        }

        public static class Segment implements Serializable {

            private static final long serialVersionUID = 4487969993405265591L;

            /**
             * 0 marks the default segment and 1 to 4 the levels PlayItem selects; others are
             * skipped by the index.
             */
            public int index;
            public long size = 0;
            public long duration = 0;
            public String url;

        }
    }
}
