package tv.privotia.android.api;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Technical notes:
 *   each <code>Show</code> contains 0 or more <code>Video</code>.
 *   Each <code>Show</code> may contain a preview.
 */
public class Show
{
	public String id;
	public String name;
	public Type type;
	public String previewId;
	public Uri previewUrl;
	public boolean isSynchronised;
	public String description;
	public boolean isAutoDownload;

	public final ArrayList<Video> videos = new ArrayList<>();

	private boolean isEqual(Object obj1, Object obj2)
	{
		//both null
		if (obj1 == null && obj2 == null)
		{
			return true;
		}

		//both not null
		return obj1 != null && obj1.equals(obj2);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null &&
				obj instanceof Show &&
				isEqual(this.id, ((Show)obj).id);
	}

	@Override
	public int hashCode()
	{
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * the id of the show
	 * @return the id of the show
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * the name of the show
	 * @return the name of the show
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * the url of this show preview
	 * @return the url of this show preview
	 */
	public Uri getPreviewUrl()
	{
		return previewUrl;
	}

	/**
	 * the description of the show
	 * @return the description of the show
	 */
	public String getShowDescription()
	{
		return description;
	}

	/**
	 * the type of this show
	 * @return  the type of this show
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * all <code>Video</code> objects
	 * @return all <code>Video</code> objects
	 */
	public List<Video> getVideos()
	{
		return Collections.unmodifiableList(videos);
	}

	public boolean hasSameValues(Show show)
	{
		//check whether or not param is null
		if (show == null)
		{
			return false;
		}

		//check values
		if (	!isEqual(this.id, show.id) ||
				!isEqual(this.name, show.name) ||
				!isEqual(this.type, show.type) ||
				!isEqual(this.previewId, show.previewId) ||
				!isEqual(this.description, show.description) ||
				!(this.isSynchronised == show.isSynchronised))
		{
			return false;
		}

		//check videos
		if (this.videos.size() != show.videos.size())
		{
			return false;
		}

		//check same content
		for (int i = 0; i < this.videos.size(); i++)
		{
			if (!this.videos.get(i).hasSameValues(show.videos.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	public boolean isAutoDownload()
	{
		return isAutoDownload;
	}

	/**
	 * Indicates whether this show is synchronised or not.
	 * <p>
	 * The value is the one stored in this <code>Show</code> object. For the state of
	 * each <code>Video</code>, use <code>getVideos()</code>.
	 * </p>
	 * @return <code>true</code> when this show is synchronised and <code>false</code> otherwise.
	 */
	public boolean isSynchronised()
	{
		return isSynchronised;
	}

	public void setAutoDownload(boolean isAutoDownload)
	{
		Privotia.getInstance().mPlaylist.setAutoDownload(this, isAutoDownload);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(name)
				.append("\n")
				.append("id: ").append(id)
				.append(", type: ").append(type.name())
				.append("\n")
				.append("synchronised: ").append(isSynchronised);

		if (previewUrl != null)
		{
			sb.append("\n")
					.append("preview: ").append(previewUrl.toString());
		}
		else
		{
			sb.append("\n")
					.append("preview: ").append("null");
		}

		return sb.toString();
	}

	/**
	 * updates the values of this show
	 * @param show values
	 */
	public void update(Show show)
	{
		id = show.id;
		name = show.name;
		type = show.type;
		previewId = show.previewId;
		previewUrl = show.previewUrl;
		description = show.description;
		isSynchronised = show.isSynchronised;
	}

	public static enum Type
	{
		Live,
		Film,
		FixSeries,
		VariableSeries,
		Journal;
	}
}
