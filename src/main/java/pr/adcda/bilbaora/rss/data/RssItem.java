/*
 * Holds one feed entry, moves it between components as a Parcelable and orders entries by
 * publication date. Fields travel in one Bundle under fixed keys, with the date as a Serializable.
 * The parent feed goes as a header-only copy, so after unparcelling, item.feed has an empty item
 * list instead of its siblings.
 */
package pr.adcda.bilbaora.rss.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public final class RssItem implements Parcelable, Comparable<Object> {
    public static final Creator<RssItem> CREATOR = new Creator<RssItem>() {
        @Override
        public final RssItem createFromParcel(Parcel source) {
            return new RssItem(source);
        }

        @Override
        public final RssItem[] newArray(int size) {
            return new RssItem[size];
        }
    };
    public String title;
    public String link;
    public Date pubDate;
    String description;
    String content;
    /**
     * Back link set by RssHandler to the feed whose list contains this item.
     */
    public Feed feed;

    public RssItem() {
    }

    public RssItem(Parcel src) {
        Bundle bundle = src.readBundle(RssItem.class.getClassLoader());
        this.title = bundle.getString("title");
        this.link = bundle.getString("link");
        this.pubDate = (Date) bundle.getSerializable("pubDate");
        this.description = bundle.getString("description");
        this.content = bundle.getString("content");
        this.feed = bundle.getParcelable("feed");
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("title", this.title);
        bundle.putString("link", this.link);
        bundle.putSerializable("pubDate", this.pubDate);
        bundle.putString("description", this.description);
        bundle.putString("content", this.content);
        // The feed goes without its items: each of them would write this feed again, without end.
        Feed channel = null;
        if (this.feed != null) {
            channel = new Feed();
            channel.title = this.feed.title;
            channel.link = this.feed.link;
            channel.description = this.feed.description;
            channel.language = this.feed.language;
        }
        bundle.putParcelable("feed", channel);
        parcel.writeBundle(bundle);
    }

    @Override
    public final int compareTo(Object another) {
        // The cast is unchecked, so comparing with anything but an RssItem throws
        // ClassCastException.
        RssItem item = (RssItem) another;
        if (this.pubDate == null || item.pubDate == null) {
            // Items without a date come after dated ones, so the order stays consistent.
            return this.pubDate == null ? (item.pubDate == null ? 0 : 1) : -1;
        }
        // The order is ascending: an earlier date compares lower, so a sort puts the oldest dated
        // item first and the undated ones last.
        return this.pubDate.compareTo(item.pubDate);
    }
}
