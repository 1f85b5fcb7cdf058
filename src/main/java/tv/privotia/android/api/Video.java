package tv.privotia.android.api;

import android.net.Uri;

import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.playlist.data.Clip;

public class Video
{
	public String clipId;
	public String localUrl;
	public String description;
	public String previewId;
	public Uri previewUrl;
	public State state;
	public long length;
	public int episodeNumber;
	public int seasonNumber;
	public long position;
	public boolean isBookmarked;
	public Uri contentUrl;
	public boolean isManualDownload;
	public final Show show;

	public Video(Show show)
	{
		super();
		this.show = show;
	}

	private boolean isEqual(Object obj1, Object obj2)
	{
		//both null
		if (obj1 == null && obj2 == null)
		{
			return true;
		}

		//first is null, second is not
		if (obj1 == null)
		{
			return false;
		}
		
		//both not null
		return obj1.equals(obj2);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		return obj != null &&
				obj instanceof Video &&
				isEqual(this.clipId, ((Video)obj).clipId);
	}

	/**
	 * the url where the content can be downloaded
	 *
	 * @return the url where the content can be downloaded
	 */
	public Uri getContentUrl()
	{
		return contentUrl;
	}
	
	/**
	 * the episode number
	 *
	 * @return the episode number
	 */
	public int getEpisodeNumber()
	{
		return episodeNumber;
	}

	/**
	 * the id of the video
	 *
	 * @return the id of the video
	 */
	public String getId()
	{
		return clipId;
	}


	/**
	 * the length of the video
	 *
	 * @return the length of the video
	 */
	public long getLength()
	{
		return length;
	}

	/**
	 * the last position of the playback
	 *
	 * @return the last position of the playback
	 */
	public long getPosition()
	{
		return position;
	}

	/**
	 * url to the preview
	 *
	 * @return url to the preview
	 */
	public Uri getPreviewUrl()
	{
		return previewUrl;
	}

	/**
	 * the season number
	 *
	 * @return the season number
	 */
	public int getSeasonNumber()
	{
		return seasonNumber;
	}

	/**
	 * the state of the video
	 *
	 * @return the state
	 */
	public State getState()
	{
		return state;
	}

	/**
	 * description of the video
	 *
	 * @return description of the video
	 */
	public String getVideoDescription()
	{
		return description;
	}

	public boolean hasSameValues(Video video)
	{
		//check whether or not param is null
		if (video == null)
		{
			return false;
		}
		
		//check values
		return 	isEqual(this.clipId, video.clipId) &&
				isEqual(this.description, video.description) &&
				isEqual(this.previewId, video.previewId) &&
				isEqual(this.state, video.state) &&
				isEqual(this.contentUrl, video.contentUrl) &&
				(this.length == video.length) &&
				(this.episodeNumber == video.episodeNumber) &&
				(this.seasonNumber == video.seasonNumber) &&
				(this.position == video.position) &&
				(this.isBookmarked == video.isBookmarked) &&
				(this.isManualDownload == video.isManualDownload);
	}

	/**
	 * true if this Video is in bookmarks.
	 * <p>
	 * The returned value is the one stored in this object and may not be actual.
	 * </p>
	 *
	 * @return true if the video is in bookmarks and false otherwise.
	 */
	public boolean isBookmarked()
	{
		return isBookmarked;
	}

	public boolean isManualDownload()
	{
		return isManualDownload;
	}

	/**
	 * set or remove this video from bookmarks.
	 *
	 * @param isBookmarked true or false value.
	 */
	public void setBookmarked(Boolean isBookmarked)
	{
		this.isBookmarked = isBookmarked;
	}

	public void setManualDownload(boolean isManualDownload)
	{
		this.isManualDownload = isManualDownload;
	}

	/**
	 * the position of the playback. This may used when you want to save the last
	 * position of the playback when you stopped the playback.
	 *
	 * @param position the position of the playback
	 */
	public void setPosition(long position)
	{
		this.position = position;

		Clip clip = Cache.getClipFromEntryId(localUrl);
		
		if (clip != null)
		{
			Cache.setLastPos(clip, (int) position);
			
			Privotia.getInstance().onVideoChanged(this, show);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(description);
		sb
				.append("\nid: ")
				.append(clipId)
				.append(", state: ")
				.append(state.name())
				.append("\nlength: ")
				.append(length)
				.append(", seasonNumber: ")
				.append(seasonNumber)
				.append(", episodeNumber: ")
				.append(episodeNumber)
				.append("\nposition: ")
				.append(position)
				.append(", isBookmarked: ")
				.append(isBookmarked)
				.append(", isManualDownload: ")
				.append(isManualDownload)
				.append("\ncontentUrl: ")
				.append(contentUrl.toString());

		if (previewUrl != null)
		{
			sb.append("\npreview: ").append(previewUrl.toString());
		}
		else
		{
			sb.append("\npreview: ").append("null");
		}

		return sb.toString();
	}

	/**
	 * updates the values of this video
	 *
	 * @param video values
	 */
	public void update(Video video)
	{
		clipId = video.clipId;
		localUrl = video.localUrl;
		description = video.description;
		previewId = video.previewId;
		previewUrl = video.previewUrl;
		state = video.state;
		length = video.length;
		episodeNumber = video.episodeNumber;
		seasonNumber = video.seasonNumber;
		position = video.position;
		isBookmarked = video.isBookmarked;
		contentUrl = video.contentUrl;
		isManualDownload = video.isManualDownload;
	}

	public static enum State
	{
		NotLoaded,
		Loading,
		NoSpace,
		Loaded,
		Deleted,
		Downloadable;
	}
}
