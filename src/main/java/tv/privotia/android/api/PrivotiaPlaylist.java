/*
 * Mirrors the booked slots held in Cache as Show objects and their clips as Video objects, kept in
 * the shows list, showMap keyed by slot id and videoMap keyed by video id. The instance registers
 * with the download controller as a PlaylistCallback. Playlist parsing, entry state and download
 * events come back through that interface and re-read Cache. Each refresh rebuilds fresh objects
 * and compares them with the stored ones. Differences are copied into the existing objects and
 * reported to every registered DataChangedCallback. Nothing is loaded until onPrivotiaIsReady or
 * onPlaylistParsingFinished calls updateShows.
 */
package tv.privotia.android.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import tv.privotia.android.api.player.VideoPlayerUrl;
import tv.privotia.android.api.util.SlotHelper;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.PlaylistController;
import tv.privotia.android.core.data.program.RemoteDataProgram;
import tv.privotia.android.gui.slot.ClipData;
import tv.privotia.android.playlist.PlaylistCallback;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;
import tv.privotia.android.playlist.data.Entry;
import tv.privotia.android.playlist.data.Slot;

public class PrivotiaPlaylist implements PlaylistCallback {

	public static String TAG = "*privotia*";

	public final ArrayList<Show> shows = new ArrayList<Show>();
	public final HashMap<String, Show> showMap = new HashMap<String, Show>();
	public final HashMap<String, Video> videoMap = new HashMap<String, Video>();
    public final ArrayList<Privotia.DataChangedCallback> mCallbacks = new ArrayList<Privotia.DataChangedCallback>();
    public static final Object lock = new Object();


	/**
	 * Registration happens here, so event callbacks can arrive before any show has been loaded; in
	 * that case the lookups in videoMap simply find nothing.
	 */
	public PrivotiaPlaylist() {
		DownloadController.getDownloadController().addCallback(this);
	}

	public void addChangedCallback(Privotia.DataChangedCallback call) {
		mCallbacks.add(call);
	}

	/**
	 * Listeners get onShowAdded before the onVideoAdded for each of its videos, so a show is
	 * always announced before its contents.
	 */
	private void addShow(final Show show){
    	shows.add(show);
    	showMap.put(show.id, show);
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onShowAdded(show);
        }
    	for (final Video video : show.getVideos()) {
    		addVideo(video, show);
    	}
	}

	private void addVideo(final Video video, final Show show){
		videoMap.put(video.getId(), video);
		for (final Privotia.DataChangedCallback callback : mCallbacks) {
			callback.onVideoAdded(video, show);
		}
	}

	/**
	 * Collapses the detailed download state into Video.State. The four Loaded variants map to
	 * Loaded, and the three Sheduled variants plus Loading map to Loading. Any state not listed
	 * becomes NotLoaded.
	 */
	private Video.State computeVideoState(final ClipData videoData) {
		switch(videoData.getDownloadState(null)) {

			case LoadedBookmark:
				return Video.State.Loaded;
			case LoadedLifeTime:
				return Video.State.Loaded;
			case LoadedManual:
				return Video.State.Loaded;
			case LoadedReplacable:
				return Video.State.Loaded;
			case NotLoadedNoSpace:
				return Video.State.NoSpace;
			case SheduledNoWifi:
				return Video.State.Loading;
			case SheduledOffline:
				return Video.State.Loading;
			case SheduledWaiting:
				return Video.State.Loading;
			case Loading:
				return Video.State.Loading;
			case RemovedFromStorage:
				return Video.State.Deleted;
			case Downloadable:
				return Video.State.Downloadable;
			default: return Video.State.NotLoaded;
		}
	}

	/**
	 * Returns null when the slot is null or SlotHelper has no info for its id; callers skip such
	 * shows and retry on the next refresh. An all-activated slot becomes VariableSeries, otherwise
	 * Film. isSynchronised turns false as soon as any video is NotLoaded or Loading, e.g. clips in
	 * states Loaded and Loading give false.
	 */
	private Show createShow(final tv.privotia.android.playlist.data.Slot slot) {
		if (slot == null) {
			return null;
		}

		final Show show = new Show();
		show.id = slot.getId();
		show.name = slot.getName();
		show.description = slot.getDescription();
		
		final SlotHelper.SlotInfo slotInfo = SlotHelper.getInfo(slot.getId());
		if(null == slotInfo) {
			return null;
		}
		
		show.type = Show.Type.Film;
		if(slot.isAllactivated()) {
			show.type = Show.Type.VariableSeries;
		}
		final String imagePath = slotInfo.mPreviewUrl;
		show.previewUrl = imagePath != null ? Uri.parse(imagePath) : null;
		show.previewId = slot.getPreviewref();
		boolean isSynchronised = true;
		for (final Clip clip : slot.getClips()) {
			final Video video = createVideo(clip, show);
			show.videos.add(video);
			final Video.State videoState = video.getState();
			if (videoState == Video.State.NotLoaded || videoState == Video.State.Loading) {
				isSynchronised = false;
			}
		}
		show.isSynchronised = isSynchronised;
		return show;
	}

	private Video createVideo(final Clip clip, final Show show) {
		if (clip == null) {
			return null;
		}
		final Video video = new Video(show);
		video.localUrl = clip.getClipId();
		video.clipId = clip.getEntry().getId();
		video.description = clip.getClipTitle();
		final ClipData videoData = new ClipData(clip);
		video.previewId = clip.getEntry().getThumbref();
		final String imagePath = videoData.getImageUrl();
		if (imagePath != null) {
			video.previewUrl = Uri.parse(imagePath);
		}
		video.state = computeVideoState(videoData);
		video.length = clip.getEntry().getFileLenght();
		try {
			if (clip.getSlot() != null && clip.getSlot().isAllactivated()) {
				video.seasonNumber = Integer.parseInt(clip.getEntry().getSeason());
				video.episodeNumber = Integer.parseInt(clip.getEntry().getEpisode());
			} else {
				video.episodeNumber = -1;
				video.seasonNumber = -1;
			}
		} catch (final Exception e) {
			// season or episode is not a valid number
			video.episodeNumber = -1;
			video.seasonNumber = -1;
		}
		video.position = clip.getLastPos();
		video.isBookmarked = clip.isBookmark();
		video.contentUrl = new VideoPlayerUrl(clip.getClipId(), clip.getSlotId(), "API").getUri();
		// Only the manual download state value 2 counts as a manual download.
		video.isManualDownload = videoData.getClip().getEntry().getManualDownloadState() == 2;
		return video;
	}

	/**
	 * The show is removed from the map first, so a repeated call with the same id finds nothing
	 * and does nothing. Each video goes through deleteVideo before the show leaves the list and
	 * onShowDeleted fires.
	 */
	private void deleteShow(final String showId) {
		final Show show = showMap.remove(showId);
		if (show != null) {
			for(final Video video : show.getVideos()) {
				deleteVideo(video.getId());
			}
			shows.remove(show);
			showMap.remove(show.id);
			fireOnShowDeleted(show);
		}
	}

	/**
	 * Acts only when the clip exists in Cache and is not already deleted; otherwise no state
	 * change and no event. The Video stays in videoMap and in its show's list.
	 */
	public void deleteVideo(final String videoId) {
		final Video video = getVideo(videoId);
		if (video != null) {
			final Clip clip = Cache.getClipFromEntryId(video.localUrl);
			if (clip != null && !clip.isDeleted()) {
				Cache.removeClipFromCard(clip, false);
				video.state = Video.State.Deleted;
				fireOnVideoDeleted(video, video.show);
			}
		}
	}

	/**
	 * Marks the video Loading and notifies listeners immediately after flagging the clip for
	 * manual download. Later onEntryState or onDownloadFinished calls recompute the actual state
	 * from the clip.
	 */
	public void dowloadVideo(final String videoId) {
		final Video video = getVideo(videoId);
		if (video != null) {
			final Clip clip = Cache.getClipFromEntryId(video.localUrl);
			if (clip != null ) {
				Cache.setManualDownload(clip);
				video.state = Video.State.Loading;
				fireOnVideoChanged(video, video.show);
			}
		}
	}

	@Override
	public void onBookmark(final Clip clip) {

	}

	@Override
	public void onBytesTransfered(final Entry entry, final long bytes,
			final long totalBytes, final long lastTransferRate) {

	}

	@Override
	public void onConnectionPrepared() {

	}

	@Override
	public void onDownloadFileNoSpace(final Entry entry) {
	}

	/**
	 * Finds the clip by the entry's local url, then the video by the entry id, and lets
	 * updateVideo decide whether anything changed.
	 */
	@Override
	public void onDownloadFinished(final Entry entry) {
		final Clip clip = Cache.getClipFromEntryId(entry.getLocalUrl());
		if(clip!=null && clip.getEntry()!=null) {
			final Video video = videoMap.get(clip.getEntry().getId());
			if (video != null) {
				updateVideo(video, clip);
			}
		}
	}

	@Override
	public void onDownloadPrepareStart() {
	}

	@Override
	public void onDownloadStart() {

	}

	@Override
	public void onDownloadStop() {

	}

	@Override
	public void onEntriesDeleted() {

	}

	@Override
	public void onEntryAdded(final String entryUrl, final int position) {

	}

	@Override
	public void onEntryPlay(final String id) {

	}

	@Override
	public void onEntrySelect(final String id) {

	}

	@Override
	public void onEntryState(final String localId) {
		final Clip clip = Cache.getClipFromEntryId(localId);
		if (clip != null) {
			final Video video = videoMap.get(clip.getEntry().getId());
			if (video != null) {
				updateVideo(video, clip);
			}
		}
	}

	/**
	 * Each fire method walks mCallbacks in registration order on the calling thread.
	 */
	public void fireOnShowChanged(final Show show) {
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onShowChanged(show);
        }
	}

	public void fireOnShowDeleted(final Show show) {
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onShowDeleted(show);
        }
	}

	public void fireOnVideoAdded(final Video video, final Show show) {
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onVideoAdded(video, show);
        }
	}

	private void fireOnVideoDeleted(final Video video, final Show show) {
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onVideoDeleted(video, show);
        }
	}

	public void fireOnVideoChanged(final Video video, final Show show) {
        for (final Privotia.DataChangedCallback callback : mCallbacks) {
        	callback.onVideoChanged(video, show);
        }
	}

	public Show getShow(final String showId) {
		return showMap.get(showId);
	}

	public Video getVideo(final String videoId) {
		return videoMap.get(videoId);
	}

	/**
	 * The returned view is backed by the live list, so later additions and deletions show through
	 * it.
	 */
	public List<Show> listShows() {
		return Collections.unmodifiableList(shows);
	}

	/**
	 * Loads shows only if none are held yet. If Cache still yields none, asks the download
	 * controller for a manual download for update.
	 */
	public void onPrivotiaIsReady() {
		if(shows.size() == 0) {
			updateShows();
			if(shows.size() == 0) {
				DownloadController.getDownloadController().startManualDownloadForUpdate();
			}
		}
	}

	/**
	 * Refreshes even when parsing reported an error, so whatever Cache holds is reflected.
	 */
	@Override
	public void onPlaylistParsingFinished(final boolean withError) {
		updateShows();
	}

	@Override
	public void onPlaylistParsingStarted() {

	}

	@Override
	public void onPrepared() {

	}

	public void removeChangedCallback(final Privotia.DataChangedCallback call) {
		mCallbacks.remove(call);
	}

	/**
	 * Sync mode 2 means automatic download and 1 means not. An unknown show or a slot missing from
	 * Cache is ignored silently.
	 */
	public void setAutoDownload(final Show show, final boolean autoDownload) {
		if (show == null) {
			return;
		}
		final Slot slot = Cache.getSlot(show.id);
		if (slot == null) {
			return;
		}
		if (autoDownload) {
			Cache.setSlotSyncMode(slot, 2);
		} else {
			Cache.setSlotSyncMode(slot, 1);
		}
	}

	/**
	 * Does nothing when the show is already known or the slot is already in Cache; in that second
	 * case the requested sync mode is not applied either. No Show is created here; it appears on
	 * the next updateShows.
	 */
	public void subscribe(final String slotId, final boolean autoDownload) {
		if (getShow(slotId) != null) {
			return;
		} else {
			Slot slot = Cache.getSlot(slotId);
			if(slot == null){
		        PlaylistController.addSubscribedSlot(slotId);
				slot = Cache.getSlot(slotId);
				if (autoDownload) {
					Cache.setSlotSyncMode(slot, 2);
				} else {
					Cache.setSlotSyncMode(slot, 1);
				}
			}
		}
	}

	public void unSubscribe(final String slotId) {
		final Show show = getShow(slotId);
		if (show == null) {
			return;
		}
		final Slot slot = Cache.getSlot(show.id);
		if (slot != null) {
			RemoteDataProgram.getInstance().removeSlot(slot.getId(), true);
			for(final Video video : show.getVideos()) {
				deleteVideo(video.getId());
			}
		}
		// Runs even when the slot is gone from Cache, so the show is still dropped locally.
		deleteShow(show.id);
	}

	/**
	 * Rebuilds the show from its slot and stops if nothing differs. Existing Video objects are
	 * matched by clipId and reused so listeners' references stay valid. Events fire in the order
	 * changed, added, deleted, then show changed. Example: old clips A and B, new clips B' and C
	 * give B updated only if it differs, C added, and A deleted.
	 */
	private void updateShow(final Show show, final Slot slot) {
		if (slot == null || show == null) {
			return;
		}
		final Show newShow = createShow(slot);
		if (newShow != null && !show.hasSameValues(newShow)) {
			show.update(newShow);
			// Keyed by clipId; if two videos share a clipId only the last one is kept.
			final HashMap<String, Video> oldVideos = new HashMap<String, Video>();
			for(final Video video : show.videos) {
				oldVideos.put(video.clipId, video);
			}
			show.videos.clear();
			final ArrayList<Video> updatedVideos = new ArrayList<Video>();
			final ArrayList<Video> addedVideos = new ArrayList<Video>();
			for(final Video video : newShow.videos) {
				Video oldVideo = oldVideos.get(video.clipId);
				if(null != oldVideo) {
					if(!oldVideo.hasSameValues(video)) {
						oldVideo.update(video);
						updatedVideos.add(oldVideo);
					}
					show.videos.add(oldVideo);
					// Removing each match leaves in oldVideos exactly the videos missing from the
					// new slot.
					oldVideos.remove(oldVideo.clipId);
				} else {
					oldVideo = new Video(show);
					oldVideo.update(video);
					show.videos.add(oldVideo);
					videoMap.put(oldVideo.getId(), oldVideo);
					addedVideos.add(oldVideo);
				}
			}
			for(final Video video : updatedVideos) {
				fireOnVideoChanged(video, show);
			}
			for(final Video video : addedVideos) {
				fireOnVideoAdded(video, show);
			}
			// videos left over are no longer part of the show
			for(final Video video : oldVideos.values()) {
				videoMap.remove(video.getId());
				fireOnVideoDeleted(video, show);
			}
			fireOnShowChanged(show);
		}
	}

	/**
	 * toDelete starts with every known slot id, and each booked id found in Cache is taken out and
	 * updated. Example: known {a, b} and booked [b, c] update b, add c and delete a. New shows are
	 * collected first and added after the loop.
	 */
	private void updateShows() {
		final HashSet<String> toDelete = new HashSet<String>(showMap.keySet());
		final ArrayList<Show> toAdd = new ArrayList<Show>();
		for (final String slotId : Cache.getBookedSlotIds()) {
			if (slotId == null) {
				continue;
			}
			if (toDelete.remove(slotId)) {
				updateShow(showMap.get(slotId), Cache.getSlot(slotId));
			} else {
				final Show show = createShow(Cache.getSlot(slotId));
				if (show != null) {
					toAdd.add(show);
				}
			}
		}
		for (final Show show : toAdd) {
			addShow(show);
		}
		for (final String slotId : toDelete) {
			deleteShow(slotId);
		}
	}

	/**
	 * After copying changes into the video, the whole show is re-diffed so its isSynchronised flag
	 * and sibling videos reflect the new state.
	 */
	private void updateVideo(final Video video, final Clip clip) {
		if (video == null || clip == null) {
			return;
		}
		final Video newVideo = createVideo(clip, video.show);
		if (!video.hasSameValues(newVideo)) {
			video.update(newVideo);
			fireOnVideoChanged(video, video.show);
			final Show show = video.show;
			updateShow(show, Cache.getSlot(show.id));
		}
	}

}
