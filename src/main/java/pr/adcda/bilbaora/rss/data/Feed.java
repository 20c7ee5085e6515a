/*
 * Holds one parsed RSS channel, with its header fields and its items, and moves it between
 * components as a Parcelable. All fields travel inside a single Bundle. The reading constructor
 * takes them out by the same keys that writeToParcel puts them in.
 */
package pr.adcda.bilbaora.rss.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class Feed implements Parcelable {
    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public final Feed createFromParcel(Parcel source) {
            return new Feed(source);
        }

        @Override
        public final Feed[] newArray(int size) {
            return new Feed[size];
        }
    };
    public String title;
    public String link;
    String description;
    String language;
    public ArrayList<RssItem> items;

    public Feed() {
        // The list starts empty so RssHandler can add items straight away. The Parcel constructor
        // replaces it with whatever was stored, which can be null.
        this.items = new ArrayList<>();
    }

    public Feed(Parcel src) {
        Bundle bundle = src.readBundle(Feed.class.getClassLoader());
        this.title = bundle.getString("title");
        this.link = bundle.getString("link");
        this.description = bundle.getString("description");
        this.language = bundle.getString("language");
        this.items = bundle.getParcelableArrayList("rssItems");
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putString("title", this.title);
        bundle.putString("link", this.link);
        bundle.putString("description", this.description);
        bundle.putString("language", this.language);
        bundle.putParcelableArrayList("rssItems", this.items);
        dest.writeBundle(bundle);
    }
}
