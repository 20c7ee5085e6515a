/*
 * Builds a Feed from the SAX events of an RSS document. Each start tag resets a text buffer that
 * characters fills. Each end tag copies that text into a field chosen by the tag name: into the
 * feed while no item has begun, and into the current item after that.
 */
package pr.adcda.bilbaora.rss.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class RssHandler extends DefaultHandler {
    Feed feed;
    private RssItem item;
    private StringBuilder buffer;
    private boolean inImage;

    @Override
    public final void startDocument() {
        this.feed = new Feed();
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes) {
        // A new buffer per start tag means a parent element's text is lost once a child begins.
        // Only the text after the last start tag reaches its end tag.
        buffer = new StringBuilder();
        if (qName.equals("image")) inImage = true;
        // item is never cleared, so once the first item starts, every later end tag, channel-level
        // ones included, fills the newest item.
        if (qName.equals("item") && this.feed != null) {
            this.item = new RssItem();
            this.item.feed = this.feed;
            this.feed.items.add(this.item);
        }
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        if (qName.equals("image")) inImage = false;
        // The channel's image block has a title and link of its own, which are skipped.
        if (this.feed != null && this.item == null && !inImage) {
            try {
                if (qName != null && qName.length() > 0) {
                    // Names match by substring and the first match wins, so prefixed tags such as
                    // "media:title" or "atom:link" also fill these fields; an empty link is skipped.
                    if (qName.contains("title")) {
                        this.feed.title = this.buffer.toString();
                    } else if (qName.contains("link") && this.buffer.length() > 0) {
                        this.feed.link = this.buffer.toString();
                    } else if (qName.contains("descr")) {
                        this.feed.description = this.buffer.toString();
                    } else if (qName.contains("lang")) {
                        this.feed.language = this.buffer.toString();
                    }
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else if (this.item != null) {
            try {
                if (qName.equals("content:encoded")) {
                    qName = "content";
                }
                // Tags are tested by substring in the order title, link, descr, pub, content. For
                // example, "description" goes to description and "pubDate" to pubDate, while an
                // unmatched tag such as "guid" is ignored.
                if (qName.contains("title")) {
                    this.item.title = this.buffer.toString();
                } else if (qName.contains("link")) {
                    this.item.link = this.buffer.toString();
                } else if (qName.contains("descr")) {
                    this.item.description = this.buffer.toString();
                } else if (qName.contains("pub")) {
                    try {
                        // Only text in this pattern with English day and month names parses.
                        // Anything else is printed and leaves pubDate as it was, which is null for
                        // a new item.
                        this.item.pubDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(this.buffer.toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (qName.contains("content")) {
                    this.item.content = this.buffer.toString();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        // Text can arrive in several calls for one element, so it is appended rather than
        // assigned.
        this.buffer.append(ch, start, length);
    }
}
