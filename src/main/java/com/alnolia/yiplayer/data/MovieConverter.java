/*
 * Converts parsed server replies into the app's display and playback models. Catalog data becomes
 * filter groups, list replies become a MoviePage, detail or raw media data becomes a Playlist
 * whose Video episodes each hold one Definition, and play history becomes a Movie.
 * applyProductToPlaylist later refills an existing playlist's definitions from a product reply,
 * changing and returning that same object. Nested arrays in the inputs are expected to be
 * non-null.
 */
package com.alnolia.yiplayer.data;

import android.text.TextUtils;

import com.alnolia.yiplayer.data.FilterGroup.FilterOption;
import com.alnolia.yiplayer.data.Video.Definition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MovieConverter {

	/**
	 * 根据分类数据创造过滤器组对象
	 * 
	 * @param catalog
	 * @return
	 */
	public static Source buildFilterGroups(MediaCatalog catalog) {
		// Returns null only for a null catalog; links, headers, items and tags must all be
		// non-null arrays.
		Source videoFilters = null;
		if (catalog == null) {
			return videoFilters;
		}
		videoFilters = new Source();

		// Unlike the three alternates, the primary sort group gets no preselected option, so its
		// getSelectedOption returns null until a selection is made.
		videoFilters.primary = new FilterGroup();
		videoFilters.primary.name = "order";
		videoFilters.primary.title = "排序";
		// The array is sized to catalog.links and every entry is filled.
		videoFilters.primary.options = new FilterOption[catalog.links.length];
		for (int i = 0; i < videoFilters.primary.options.length; i++) {
			videoFilters.primary.options[i] = new FilterOption();
			videoFilters.primary.options[i].text = catalog.links[i].name;
			videoFilters.primary.options[i].value = String
					.valueOf(catalog.links[i].id);
		}

		// Builds three fixed alternate groups in the order category, area, year, from headers,
		// items and tags; each option value is the source id as a decimal string.
		videoFilters.alternates = new FilterGroup[3];
		videoFilters.alternates[0] = new FilterGroup();
		videoFilters.alternates[0].name = "category";
		videoFilters.alternates[0].title = "类型";
		videoFilters.alternates[0].options = new FilterOption[catalog.headers.length];
		for (int i = 0; i < videoFilters.alternates[0].options.length; i++) {
			videoFilters.alternates[0].options[i] = new FilterOption();
			videoFilters.alternates[0].options[i].text = catalog.headers[i].name;
			videoFilters.alternates[0].options[i].value = String
					.valueOf(catalog.headers[i].id);
		}
		// An empty headers array leaves the group without a selected option. The same holds for
		// items and tags below.
		if (videoFilters.alternates[0].options.length > 0) {
			videoFilters.alternates[0].options[0].selected = true;
			videoFilters.alternates[0]
					.setSelectedOption(videoFilters.alternates[0].options[0]);
		}

		videoFilters.alternates[1] = new FilterGroup();
		videoFilters.alternates[1].name = "area";
		videoFilters.alternates[1].title = "地区";
		videoFilters.alternates[1].options = new FilterOption[catalog.items.length];
		for (int i = 0; i < videoFilters.alternates[1].options.length; i++) {
			videoFilters.alternates[1].options[i] = new FilterOption();
			videoFilters.alternates[1].options[i].text = catalog.items[i].name;
			videoFilters.alternates[1].options[i].value = String
					.valueOf(catalog.items[i].id);
		}
		if (videoFilters.alternates[1].options.length > 0) {
			videoFilters.alternates[1].options[0].selected = true;
			videoFilters.alternates[1]
					.setSelectedOption(videoFilters.alternates[1].options[0]);
		}

		videoFilters.alternates[2] = new FilterGroup();
		videoFilters.alternates[2].name = "year";
		videoFilters.alternates[2].title = "年份";
		videoFilters.alternates[2].options = new FilterOption[catalog.tags.length];
		for (int i = 0; i < videoFilters.alternates[2].options.length; i++) {
			videoFilters.alternates[2].options[i] = new FilterOption();
			videoFilters.alternates[2].options[i].text = catalog.tags[i].name;
			videoFilters.alternates[2].options[i].value = String
					.valueOf(catalog.tags[i].id);
		}
		if (videoFilters.alternates[2].options.length > 0) {
			videoFilters.alternates[2].options[0].selected = true;
			videoFilters.alternates[2]
					.setSelectedOption(videoFilters.alternates[2].options[0]);
		}
		return videoFilters;
	}

	public static MoviePage toPage(VideoInfo videoInfo, int page, int pageSize) {
		MoviePage pageInfo = null;
		if (videoInfo == null) {
			return pageInfo;
		}
		pageInfo = new MoviePage();
		pageInfo.pageSize = pageSize;
		pageInfo.count = videoInfo.total;
		// Ceiling division gives the page count: 45 results at size 20 give 2 remainder 5, so 3
		// pages, while exactly 40 give 2. A pageSize of 0 throws ArithmeticException.
		pageInfo.total = (videoInfo.total % pageSize == 0 ? videoInfo.total
				/ pageSize : videoInfo.total / pageSize + 1);
		pageInfo.page = page;

		pageInfo.items = new Movie[videoInfo.episodes.length];
		for (int i = 0; i < pageInfo.items.length; i++) {
			pageInfo.items[i] = new Movie();
			pageInfo.items[i].id = videoInfo.episodes[i].id;
			pageInfo.items[i].title = videoInfo.episodes[i].title;
			pageInfo.items[i].fileName = videoInfo.episodes[i].description;
			pageInfo.items[i].score = videoInfo.episodes[i].rating;
			pageInfo.items[i].imageUrl = videoInfo.episodes[i].url;
			pageInfo.items[i].sourceType = videoInfo.episodes[i].height;
			pageInfo.items[i].categoryId = videoInfo.episodes[i].bitrate;
		}
		return pageInfo;
	}

	/**
	 * Compares with explicit branches rather than subtraction, so ids far apart with opposite
	 * signs cannot overflow into the wrong order.
	 */
	private static Comparator<DetailInfo.EpisodeItem> idComparator = new Comparator<DetailInfo.EpisodeItem>() {

		@Override
		public int compare(DetailInfo.EpisodeItem lhs, DetailInfo.EpisodeItem rhs) {
			if (lhs.id > rhs.id) {
				return 1;
			} else if (lhs.id < rhs.id) {
				return -1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Linear scan over Video.type, which toPlaylist sets to the episode item id; returns null when
	 * nothing matches.
	 */
	private static Video findEpisodeById(List<Video> episodeList, int id) {
		for (Video item : episodeList) {
			if (item.type == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Needs non-null movie and playHistory. Episode items that share an id are merged into one
	 * Video, whose single Definition lists one Segment per item.
	 */
	public static Playlist toPlaylist(DetailInfo detailInfo,
			Movie movie, VideoData playHistory, boolean trial, String productId) {
		Playlist playList = null;
		if (detailInfo == null) {
			return playList;
		}

		// Sorting the list view sorts detailInfo.episodes itself, so the caller's array is
		// reordered by ascending id and the output episodes follow that order.
		if (detailInfo.episodes.length > 0) {
			Collections.sort(Arrays.asList(detailInfo.episodes), idComparator);
		}

		playList = new Playlist();
		List<Video> episodeList = new ArrayList<Video>();
		// Keyed by episode id in first-seen order; gathers the segments of every item with that id
		// until the second pass builds the final Definition.
		LinkedHashMap<Integer, List<Definition.Segment>> definitionList = new LinkedHashMap<Integer, List<Definition.Segment>>();
		playList.movieId = movie.id;
		playList.categoryId = movie.categoryId;
		playList.title = movie.title;
		playList.flag = movie.viewType;
		playList.finished = false;
		playList.status = playHistory.position;

		for (int i = 0; i < detailInfo.episodes.length; i++) {
			DetailInfo.EpisodeItem item = detailInfo.episodes[i];

			// Trial mode renames, in place on the source item, pay type 1 items that contain 全集 to
			// 试看. Outside trial mode, pay type 2 items are dropped, so area is "true" only in
			// trial playlists.
			if (trial && item.payType == 1 && item.name.contains("全集")) {
				item.name = item.name.replace("全集", "试看");
			}
			if (!trial && item.payType == 2) {
				continue;
			}
			Video episode = findEpisodeById(episodeList, item.id);
			List<Definition.Segment> episodeDefinition = definitionList
					.get(item.id);
			// The first item with a new id creates the Video with a one-slot placeholder
			// Definition. It carries only level 0, a segmentCount equal to the id and the
			// productId label, which the second pass copies over.
			if (episode == null) {
				// init episode
				episode = new Video(1);
				Definition episodeDefinition1 = new Definition(1);
				if (item.payType == 2) {
					episode.area = "true";
				} else {
					episode.area = "false";
				}
				episode.type = item.id;
				episode.subtitle = "";
				episode.name = item.name;
				episode.limited = (item.limitFlag == 0);
				episodeDefinition1.level = 0;
				episodeDefinition1.segmentCount = item.id;
				episodeDefinition1.label = productId;
				episode.setDefinition(episodeDefinition1, 0);

				episodeList.add(episode);
			}

			if (episodeDefinition == null) {
				episodeDefinition = new ArrayList<Definition.Segment>();
			}
			Definition.Segment segment = new Definition.Segment();
			switch (item.resolution) {
			case 320:
				segment.index = 1;
				break;
			case 480:
				segment.index = 2;
				break;
			case 720:
				segment.index = 3;
				break;
			case 1080:
				segment.index = 4;
				break;
			default:
				segment.index = 0;
				break;
			}
			if (trial) {
				segment.url = item.trialUrl;
			} else {
				segment.url = item.url;
			}
			episodeDefinition.add(segment);
			definitionList.put(item.id, episodeDefinition);
		}

		// The second pass rebuilds each Definition, sized to its segment list. Items with ids 3,
		// 3, 5 at resolutions 480, 1080 and 720 give episode 3 segments with index 2 then 4, and
		// give episode 5 one segment with index 3.
		Integer[] episodeIds = definitionList.keySet().toArray(new Integer[0]);
		for (int i = 0; i < episodeIds.length; i++) {
			int id = episodeIds[i].intValue();
			Video episode = findEpisodeById(episodeList, id);
			List<Definition.Segment> segmentList = definitionList.get(id);
			Definition baseDefinition = episode.definitions[0];
			Definition definition = new Definition(segmentList.size());
			definition.level = baseDefinition.level;
			definition.segmentCount = baseDefinition.segmentCount;
			definition.label = baseDefinition.label;
			for (int j = 0; j < segmentList.size(); j++) {
				definition.setSegment(segmentList.get(j), j);
			}
			episode.setDefinition(definition, 0);
		}

		playList.episodes = new Video[episodeList.size()];
		episodeList.toArray(playList.episodes);
		return playList;
	}

	/**
	 * Builds a detail Movie from play history. viewType is fixed at 2 and speed is read as
	 * hundredths, so 250 becomes rating 2.5. The detail's writers, tags, actors, poster and
	 * description must be non-null.
	 */
	public static Movie toMovie(VideoData playHistory) {
		Movie movie = null;
		if (playHistory == null)
			return movie;
		movie = new Movie();
		movie.id = playHistory.detail.id;
		movie.categoryId = playHistory.volume;
		movie.title = playHistory.detail.title;
		movie.sourceType = playHistory.position;
		movie.viewType = 2;
		movie.rating = playHistory.speed / 100.0;
		movie.playCount = String.valueOf(playHistory.detail.playCount);
		movie.score = Double.valueOf(playHistory.detail.score);
		movie.title = playHistory.detail.title;
		movie.actorsLabel = "演员";
		movie.genre = "导演";

		movie.writerNames = new String[playHistory.detail.writers.length];
		movie.imageUrl = playHistory.detail.imageUrl;
		for (int i = 0; i < movie.writerNames.length; i++) {
			movie.writerNames[i] = playHistory.detail.writers[i].name;
		}
		movie.tags = new String[playHistory.detail.tags.length];
		for (int i = 0; i < movie.tags.length; i++) {
			movie.tags[i] = playHistory.detail.tags[i].name;
		}
		movie.tags = new String[playHistory.detail.tags.length];
		for (int i = 0; i < movie.tags.length; i++) {
			movie.tags[i] = playHistory.detail.tags[i].name;
		}
		movie.posterPath = playHistory.detail.poster.name;
		movie.actorNames = new String[playHistory.detail.actors.length];
		for (int i = 0; i < movie.actorNames.length; i++) {
			movie.actorNames[i] = playHistory.detail.actors[i].name;
		}
		movie.synopsis = playHistory.detail.description;
		// strip HTML tags
		movie.synopsis = movie.synopsis.replaceAll("<[^>]+>", "");
		return movie;
	}

	/**
	 * Turns each cast entry into one episode, numbered by position through type. Only the first
	 * URL of each entry is used, so urls must be non-empty, and id must parse as an integer. The
	 * year, director and actor fields carry the formatted play count, the image URL and the
	 * formatted duration for display.
	 */
	public static Playlist toPlaylistFromRaw(MediaItem media, int categoryId) {
		Playlist playlist = new Playlist();
		playlist.movieId = media.id;
		playlist.categoryId = categoryId;
		playlist.title = "";
		playlist.subtitle = media.title;
		playlist.flag = 2;
		playlist.episodes = new Video[media.cast.length];
		for (int i = 0; i < playlist.episodes.length; i++) {
			Video episode = new Video();
			SubMovie castItem = media.cast[i];
			episode.type = i;
			episode.subtitle = castItem.title;
			episode.name = castItem.title;
			episode.definitions = new Definition[1];
			Definition definition = new Definition(1);
			definition.level = 0;
			definition.segmentCount = Integer.valueOf(castItem.id);

			Definition.Segment segment = new Definition.Segment();
			segment.index = castItem.urls[0].getDefinitionIndex();
			segment.url = castItem.urls[0].url;
			definition.setSegment(segment, 0);

			episode.year = formatPlayCount(castItem.playCount);
			episode.director = Movie.buildImageUrl(castItem.imagePath, categoryId);
			episode.actor = formatDuration(castItem.duration);
			// The duration is also stored as the segment size, and size keeps its default when it
			// does not parse. A non-empty, non-numeric duration has already thrown in
			// formatDuration above.
			try {
				definition.segments[0].size = Long.parseLong(castItem.duration);
			} catch (Exception e) {

			}
			// Only short video playlists keep the raw image path as the definition label.
			if (Category.isShortVideoType(categoryId) && castItem.imagePath != null) {
				definition.label = castItem.imagePath;
			}
			episode.definitions[0] = definition;

			playlist.episodes[i] = episode;
		}
		return playlist;
	}

	/**
	 * Multiplies the parsed count by 5. Results of 1000 or more are printed as they are, 10 to 999
	 * are multiplied again by 8, and anything below 10, negatives included, gets the fixed
	 * fallback text. Input 12 gives 60, then 480 plus the suffix; a non-numeric string returns
	 * null.
	 */
	public static String formatPlayCount(String target) {
		try {
			int n = 5 * Integer.parseInt(target);
			if (n - 10000 >= 0) {
				return Integer.toString(n) + "人看过";
			}

			if (n - 1000 >= 0) {
				return Integer.toString(n) + "人看过";
			}

			if (n >= 10 && n < 1000) {
				return Integer.toString(8 * n) + "人看过";
			}
			return "不到1千人看过";
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Formats seconds as mm:ss, padding each part to two digits: 125 gives 02:05, and 3725 gives
	 * 62:05 because minutes are never split into hours. Empty input returns null; other
	 * non-numeric input throws NumberFormatException.
	 */
	public static String formatDuration(String target) {
		if (TextUtils.isEmpty(target)) {
			return null;
		}

		int n = Integer.parseInt(target);
		int m = n / 60;
		int s = n % 60;
		StringBuilder sb = new StringBuilder();
		if (m / 10 == 0) {
			sb.append("0" + Integer.toString(m));
		} else {
			sb.append(Integer.toString(m));
		}
		sb.append(":");
		if (s / 10 == 0) {
			sb.append("0" + Integer.toString(s));
		} else {
			sb.append(Integer.toString(s));
		}
		return sb.toString();
	}

	/**
	 * Returns null when the reply or its products are missing, or when the product array is empty.
	 * Otherwise only the first product is applied, and its productId is stored in status.
	 */
	public static Playlist applyProductToPlaylist(Response productResp,
			Playlist playlist) {
		Playlist fullPlaylist = null;
		if (productResp == null || productResp.products == null) {
			return fullPlaylist;
		}

		if (productResp.products.length > 0) {
			fullPlaylist = applyEpisodeData(playlist, productResp.products[0]);
			fullPlaylist.finished = false;
			if (playlist != null) {
				fullPlaylist.title = playlist.title;
				fullPlaylist.subtitle = playlist.subtitle;
				fullPlaylist.movieId = playlist.movieId;
			}
			fullPlaylist.status = productResp.products[0].productId;
		}
		return fullPlaylist;
	}

	/**
	 * Refills each episode's definition in place from the product's URLs, grouped by episode type,
	 * then renumbers type to the array position, so any lookup by the old type must happen before
	 * this call. Every episode type needs an entry in the grouping. Each segmentCount ends as the
	 * count of the last URL in its group.
	 */
	public static Playlist applyEpisodeData(Playlist playlist,
			ProductList productList) {
		HashMap<Integer, List<PlayUrl>> urlList = productList
				.groupByCategory();
		if (urlList != null) {
			for (int i = 0; i < playlist.episodes.length; i++) {
				Video episode = playlist.episodes[i];
				List<PlayUrl> urls = urlList.get(episode.type);
				Definition definition = new Definition(urls.size());
				for (int j = 0; j < urls.size(); j++) {
					PlayUrl playUrl = urls.get(j);
					Definition.Segment segment = new Definition.Segment();
					segment.index = playUrl.getDefinitionIndex();
					segment.url = playUrl.url;
					definition.setSegment(segment, j);
					definition.segmentCount = playUrl.count;
				}
				episode.type = i;
				episode.setDefinition(definition, 0);
			}
		}
		return playlist;
	}
}
