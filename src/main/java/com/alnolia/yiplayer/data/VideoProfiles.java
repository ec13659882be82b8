/*
 * Sorts a list of definition segments by ascending index and maps each one to a localized quality
 * title. It then answers lookups between segment index values and positions in that sorted list.
 * The constructor sorts the caller's list in place and builds titles once, so titles and positions
 * share the sorted order. Later changes to the list do not show in titles.
 */
package com.alnolia.yiplayer.data;

import android.content.Context;

import com.alnolia.xijing.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoProfiles {

	private List<Video.Definition.Segment> profiles = null;
	private final Context context;

	String[] titles;

	public VideoProfiles(Context context,
			List<Video.Definition.Segment> profiles) {
		this.context = context;
		this.profiles = profiles;

		// 对Profiles进行排序
		if (this.profiles.size() > 1) {
			// Sorts ascending by index, and Collections.sort is stable, so segments with an equal
			// index keep their original order; indices 3, 1, 4 become 1, 3, 4, and
			// indexOfProfileId(4) then returns 2.
			Collections.sort(this.profiles, new Comparator() {
				@Override
				public int compare(Object lhs, Object rhs) {
					Video.Definition.Segment l = (Video.Definition.Segment) lhs;
					Video.Definition.Segment r = (Video.Definition.Segment) rhs;

					return compareSegments(l, r);
				}

				public int compareSegments(Video.Definition.Segment lhs,
						Video.Definition.Segment rhs) {
					return lhs.index == rhs.index ? 0
							: lhs.index < rhs.index ? -1 : 1;
				}
			});
		}

		buildTitles();
	}

	public String[] getTitles() {
		return titles;
	}

	/**
	 * Returns the sorted position of the segment whose index equals the control's level, or 0 when
	 * none matches, which cannot be told apart from a match at position 0.
	 */
	public int indexOfProfile(PlaybackControl ctrl) {
		for (int i = 0; i < profiles.size(); i++) {
			if (ctrl.getLevel() == profiles.get(i).index)
				return i;
		}
		return 0;
	}

	/**
	 * Returns 0 both for a match at position 0 and for no match at all; hasProfileId makes that
	 * distinction.
	 */
	public int indexOfProfileId(int profileId) {
		for (int i = 0; i < profiles.size(); i++) {
			if (profileId == profiles.get(i).index)
				return i;
		}
		return 0;
	}

	public boolean hasProfileId(int profileId) {
		int i = 0;
		for (; i < profiles.size(); i++) {
			if (profileId == profiles.get(i).index)
				break;
		}
		return i < profiles.size();
	}

	private void buildTitles() {
		titles = new String[profiles.size()];
		Video.Definition.Segment segment;
		for (int i = 0; i < profiles.size(); i++) {
			segment = profiles.get(i);
			// Null segments and indices outside 1 to 4 leave their slot null, so the array still
			// has exactly one slot per segment.
			if (segment == null || segment.index > 4 || segment.index < 1)
				continue;
			String title = "";
			switch (segment.index) {
			case 1:
				title = context.getResources().getString(R.string.profile_smooth);
				break;
			case 2:
				title = context.getResources().getString(R.string.profile_base);
				break;
			case 3:
				title = context.getResources().getString(R.string.profile_high);
				break;
			case 4:
				title = context.getResources().getString(R.string.profile_super);
				break;
			}
			titles[i] = title;
		}
	}

	public Video.Definition.Segment getProfile(int index) {
		return profiles == null ? null : profiles.get(index);
	}

	/**
	 * After the sort this is the segment with the highest index; with a single element both
	 * branches pick position 0.
	 */
	public Video.Definition.Segment getLastProfile() {
		return profiles == null || profiles.size() == 0 ? null : profiles
				.get(profiles.size() > 1 ? profiles.size() - 1 : 0);
	}

}
