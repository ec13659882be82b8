/*
 * Tracks a position in a Playlist's episodes or extras, chosen by playMode, and builds a PlayItem
 * for the entry there. The constructor restores position, playlist, flags and definition index
 * from a PlayerState; with a null state all stay empty and currentItem stays null. Next steps
 * position down toward 0 and previous steps it up toward the list's end, and each move rebuilds
 * the item at definition level 0 and carries the old segment level over through setLevel. Changing
 * playMode later affects only items built afterwards, since the constructor builds with the
 * default.
 */
package com.alnolia.yiplayer.data;

public class PlayQueue implements PlayerHolder {
    /**
     * Passed to PlayItem as its type: 0 builds from episodes, 1 from extras.
     */
    private static int TYPE_EPISODES;

    private static int TYPE_SEGMENTS;

    static {
        TYPE_EPISODES = 0;
        TYPE_SEGMENTS = 1;
    }

    public int playMode = TYPE_EPISODES;


    private boolean first;
    private boolean last;
    private int position;

    private PlayItem currentItem;

    private Playlist source;


    public PlayQueue( PlayerState state ) {
        if (state != null) {
            position = state.getPosition();
            source = state.getMedia();
            first = state.started;
            last = state.completed;
            // A position out of range for the mode leaves currentItem null.
            currentItem = createItem(position, state.getDefinitionIndex());
        }
    }

    public int getTargetType(){
        return source != null ? source.total : 0;
    }
    
    public String getTitle(){
        return source!=null?source.title:"";
    }

    public PlayItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public PlaybackControl getCurrent() {
        return getCurrentItem();
    }

    @Override
    public PlaybackControl getByIndex(int index) {
        return jumpTo(index);
    }

    @Override
    public PlaybackControl getNext() {
        if (hasNext()) {
            // The chosen segment level carries over; setLevel falls back to the nearest level the
            // new item offers.
            int index = currentItem != null ? currentItem.getLevel() : 0;
            // Next means one lower position, e.g. from 3 the item at 2.
            --position;
            currentItem = createItem(position, 0);
            if (currentItem != null) {
                currentItem.setLevel(index);
            }
        }

        return currentItem;
    }

    @Override
    public PlaybackControl getNextByIndex(int index){
        // Builds the item at index without moving position or replacing currentItem; an
        // out-of-range index gives null.
        PlaybackControl control = null;
        if (isValidIndex(index)){
            int level = currentItem != null ? currentItem.getLevel() : 0;
            control = createItem(index, 0);
            control.setLevel(level);
        }
        return control;
    }
    
    @Override
    public PlaybackControl getPrevious() {
        if ( hasPrevious()) {
            int index = currentItem.getLevel();
            // hasPrevious keeps position + 1 inside the list, so the item built here is never
            // null.
            ++position;
            currentItem = createItem(position, 0);
            currentItem.setLevel(index);
        }

        return currentItem;
    }

    public PlayItem jumpTo(int index) {
        PlayItem current = null;
        // An out-of-range index returns null and leaves position and currentItem unchanged.
        if (isValidIndex(index)) {
            int level = currentItem != null ? currentItem.getLevel() : 0;
            position = index;
            currentItem = createItem(position, 0);
            currentItem.setLevel(level);
            current = currentItem;
        }

        return current;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean hasNext() {
        // Ignores playMode and only checks that a lower position exists.
        return source != null && position > 0;
    }

    @Override
    public boolean hasPrevious() {
        boolean hasPrev;
        if (playMode == TYPE_EPISODES) {
            hasPrev = source != null && position + 1 < source.episodes.length;
        } else if (playMode == TYPE_SEGMENTS) {
            hasPrev = source != null && source.extras != null && position + 1 < source.extras.length;
        } else {
            hasPrev = false;
        }

        return hasPrev;
    }

    private PlayItem createItem(int index, int track) {
        PlayItem item;
        if (isValidIndex(index)) {
            item = new PlayItem(source, index, track, playMode);
        } else {
            item = null;
        }

        return item;
    }

    @Override
    public boolean isStarted(){
        return first ;
    }

    @Override
    public boolean isCompleted(){
        return last;
    }

    @Override
    public int getEntryCount(){
        // Gives 0 for a null playlist or an unknown playMode.
        int index = 0;
        if (playMode == TYPE_EPISODES) {
            if (source != null) {
                index = source.episodes.length;
            }
        } else if (playMode == TYPE_SEGMENTS) {
            if (source != null) {
                index = source.extras.length ;
            }
        }

        return index;
    }
    
    @Override
    public Playlist getPlaylist(){
        return source;
    }

    @Override
    public boolean isLocked() {
        return false;
    }

    private boolean isValidIndex(int index) {
        boolean valid;
        // Accepts 0 to length - 1 of the mode's list; a missing playlist, list or known mode gives
        // false.
        if (playMode == TYPE_EPISODES) {
            if (source != null && source.episodes != null) {
                valid = (index > -1) && (index < source.episodes.length);
            } else {
                valid = false;
            }
        } else if (playMode == TYPE_SEGMENTS) {
            if (source != null && source.extras != null) {
                valid = (index > -1) && (index < source.extras.length);
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        return valid;
    }
}
