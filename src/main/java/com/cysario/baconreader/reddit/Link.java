/*
 * Represents a post as mapped from JSON, with helpers for media, video, gallery and crosspost
 * checks and with Parcel support. media() and hasGalleryItems fall back to crosspost parents when
 * the post itself lacks the data, so a crosspost of a video or gallery is treated like the source
 * post. The Parcel constructor reads fields in exactly the order writeToParcel writes them, nested
 * parents included, so both must be edited together. Equality and hashing combine the parent's
 * with name.
 */
package com.cysario.baconreader.reddit;

import android.os.Parcel;
import android.os.Parcelable;

import com.cysario.baconreader.reddit_gallery.RedditGalleryData;
import com.cysario.baconreader.reddit_gallery.RedditMediaData;
import com.cysario.baconreader.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

public class Link extends ThingData implements Parcelable {
	/**
	 * These wrappers are null when the JSON omits the key; the helpers such as isNSFW and isSticky
	 * treat null as false.
	 */
	public Boolean archived, likes, saved, stickied, visited, is_self, hidden, over_18;
	public Media media;
	public String url;

	@JsonProperty("url_overridden_by_dest")
	public String urlOverriddenByDest;
	public long               created_utc;
	public String thumbnail;
	public int ups, downs, num_comments, num_reports, score;
	public String approved_by, author, author_flair_css_class, author_flair_text,
			distinguished, domain, edited, link_flair_css_class, link_flair_text,
			permalink, selftext, selftext_html, subreddit, subreddit_id, title,
			upvote_ratio;
	@JsonProperty("is_video")
	public boolean isVideo;

	public boolean author_is_blocked;
	@JsonProperty("locked")
	public boolean locked;
	@JsonProperty("gildings")
	public RedditGildings redditGildings;
	@JsonProperty("crosspost_parent_list")
	public List<Link> crosspostParents;
	@JsonProperty("is_gallery")
	public Boolean isGallery;
	@JsonProperty("gallery_data")
	public RedditGalleryData redditGalleryData;
	@JsonProperty("media_metadata")
	public Map<String, RedditMediaData> redditMediaMetadata;
	@JsonProperty("all_awardings")
	public List<RedditAward> awardList;

	@JsonProperty("preview")
	public RedditPreview preview;

	// gets whether or not this link has reddit video
	public boolean isRedditVideo() {
		// Goes through media(), so a reddit video found on a crosspost parent also counts.
		return media() != null && media().redditVideo != null;
	}
	public void setUrl(String url) { this.url = Utils.htmlDecode(url); }
	public boolean isNSFW() { return over_18 != null && over_18; }
	public boolean isSticky() {
		return stickied != null && stickied;
	}
	public boolean isVideo() {
		// True if the JSON flag is set, if this post or a crosspost parent has a reddit video, or
		// if the preview carries one.
		return isVideo || isRedditVideo() || (preview != null && preview.redditVideo != null);
	}
	public boolean isDistinguish() {
		return distinguished != null;
	}

	public Link getCrosspost() {
		if (crosspostParents != null && crosspostParents.size() > 0) {
			return crosspostParents.get(0);
		}

		return null;
	}

	public boolean isCrosspostAvailable() {
		return getCrosspost() != null;
	}

	/**
	 * Used by JSON mapping; gildings, gallery data and media metadata start as empty objects, so
	 * they are non-null unless the JSON supplies null.
	 */
	public Link() {
		this.archived = false;
		this.locked = false;
		this.isVideo = false;
		this.redditGildings = new RedditGildings();
		this.crosspostParents = null;
		this.isGallery = false;
		this.redditGalleryData = new RedditGalleryData();
		this.redditMediaMetadata = new HashMap<>();
		this.awardList = null;
	}

	public Link(Parcel in) {
		// The no-argument constructor body is not run here, so every value comes from the parcel
		// and fields never written, such as author_flair_css_class or author_is_blocked, keep Java
		// defaults.
		super();
		id = in.readString();
		name = in.readString();
		urlOverriddenByDest = in.readString();
		created_utc = in.readLong();
		ups = in.readInt();
		downs = in.readInt();
		likes = (Boolean) in.readValue(null);
		approved_by = in.readString();
		author = in.readString();
		author_flair_text = in.readString();
		distinguished = in.readString();
		domain = in.readString();
		edited = in.readString();
		hidden = (Boolean) in.readValue(null);
		is_self = (Boolean) in.readValue(null);
		link_flair_text = in.readString();
		num_comments = in.readInt();
		num_reports = in.readInt();
		over_18 = (Boolean) in.readValue(null);
		permalink = in.readString();
		saved = (Boolean) in.readValue(null);
		score = in.readInt();
		selftext = in.readString();
		selftext_html = in.readString();
		subreddit = in.readString();
		subreddit_id = in.readString();
		thumbnail = in.readString();
		title = in.readString();
		upvote_ratio = in.readString();
		url = in.readString();
		visited = (Boolean) in.readValue(null);
		stickied = (Boolean) in.readValue(null);
		media = in.readParcelable(Media.class.getClassLoader());
		// readTypedList and readMap fill existing containers, so empty ones are created before
		// each read; parents are rebuilt by this same CREATOR.
		crosspostParents = new ArrayList<Link>();
		in.readTypedList(crosspostParents, Link.CREATOR);
		archived = (Boolean) in.readValue(null);
		isGallery = (Boolean) in.readValue(null);
		// The value read here was written from isVideo() rather than the field, so a post whose
		// only video is in its preview arrives with the flag already true.
		isVideo = (Boolean) in.readValue(null);
		locked = (Boolean) in.readValue(null);
		redditGildings = in.readParcelable(RedditGildings.class.getClassLoader());
		redditGalleryData = in.readParcelable(RedditGalleryData.class.getClassLoader());
		redditMediaMetadata = new HashMap<>();
		in.readMap(redditMediaMetadata, RedditMediaData.class.getClassLoader());
		awardList = new ArrayList<RedditAward>();
		in.readList(awardList, RedditAward.class.getClassLoader());
		preview = in.readParcelable(RedditPreview.class.getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(id);
		out.writeString(name);
		out.writeString(urlOverriddenByDest);
		out.writeLong(created_utc);
		out.writeInt(ups);
		out.writeInt(downs);
		out.writeValue(likes);
		out.writeString(approved_by);
		out.writeString(author);
		out.writeString(author_flair_text);
		out.writeString(distinguished);
		out.writeString(domain);
		out.writeString(edited);
		out.writeValue(hidden);
		out.writeValue(is_self);
		out.writeString(link_flair_text);
		out.writeInt(num_comments);
		out.writeInt(num_reports);
		out.writeValue(over_18);
		out.writeString(permalink);
		out.writeValue(saved);
		out.writeInt(score);
		out.writeString(selftext);
		out.writeString(selftext_html);
		out.writeString(subreddit);
		out.writeString(subreddit_id);
		out.writeString(thumbnail);
		out.writeString(title);
		out.writeString(upvote_ratio);
		out.writeString(url);
		out.writeValue(visited);
		out.writeValue(stickied);
		out.writeParcelable(media, flags);
		out.writeTypedList(crosspostParents);
		out.writeValue(archived);
		out.writeValue(isGallery);
		out.writeValue(isVideo());
		out.writeValue(locked);
		out.writeParcelable(redditGildings, flags);
		out.writeParcelable(redditGalleryData, flags);
		out.writeMap(redditMediaMetadata);
		out.writeList(awardList);
		out.writeParcelable(preview, flags);
	}

	public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}

		public Link[] newArray(int size) {
			return new Link[size];
		}
	};

	/**
	 * Returns this post's own media first; otherwise it walks the crosspost parents in order and
	 * returns the first non-null result of their own media() calls, which search further parents
	 * in turn.
	 */
	public Media media() {
		if (media != null) {
			return media;
		}

		if (crosspostParents != null) {
			for (Link link : crosspostParents) {
				if (link.media() != null) {
					return link.media();
				}
			}
		}

		return null;
	}

	public boolean hasGalleryItems() {
		if (redditGalleryData != null && redditGalleryData.galleryItems != null && redditGalleryData.galleryItems.size() > 0) {
			return true;
		}

		// only the first crosspost parent is checked
		if (crosspostParents != null) {
			for (Link link : crosspostParents) {
				// If the first parent has a gallery list, its size decides; if not, the break ends
				// the loop and the result is false.
				if (link.redditGalleryData != null && link.redditGalleryData.galleryItems != null) {
					return link.redditGalleryData.galleryItems.size() > 0;
				}
				break;
			}
		}

		return false;
	}

	@Override
	public String toString() {
		return "Link{" +
				"url='" + url + '\'' +
				", urlOverriddenByDest='" + urlOverriddenByDest + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Equality requires the parent's check and the same name; hashCode mixes in the same name,
		// so equal links hash alike.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		Link link = (Link) o;
		return name.equals(link.name);
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + name.hashCode();
		return result;
	}
}
