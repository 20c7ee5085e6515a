/*
 * Checks RssParser.parse on small inline RSS strings. The tests cover which channel and item
 * fields land on the Feed and its RssItems, and that a Feed and an RssItem written into one
 * Android Parcel read back in the same order. They also check that a page that is not well-formed
 * XML is rejected with a SAXException. Robolectric supplies the Parcel implementation on the JVM.
 */
package pr.adcda.bilbaora.rss.data;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    /**
     * RssParser.parse takes an InputStream, so each test's XML string is wrapped as its UTF-8
     * bytes.
     */
    private static Feed parse(String xml) throws Exception {
        return RssParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void channelFieldsComeBeforeTheItemsAndEachItemKnowsItsFeed() throws Exception {
        Feed feed = parse("<rss><channel><title>T</title><link>http://l</link><atom:link xmlns:atom=\"a\">x</atom:link>"
                + "<item><title>One</title><link>http://1</link><pubDate>Tue, 10 Nov 2026 09:30:00 +0000</pubDate>"
                + "<content:encoded xmlns:content=\"c\">body</content:encoded></item>"
                + "<item><title>Two</title><pubDate>yesterday</pubDate></item></channel></rss>");
        assertEquals("T", feed.title);
        assertEquals("x", feed.link);
        assertEquals(2, feed.items.size());
        assertEquals("http://1", feed.items.get(0).link);
        // An RFC 822 style date gives a non-null pubDate, while "yesterday" in the second item
        // only leaves pubDate null and does not make the whole parse fail.
        assertNotNull(feed.items.get(0).pubDate);
        assertEquals("body", feed.items.get(0).content);
        // Items hold a reference to the very Feed instance that contains them, not a copy.
        assertSame(feed, feed.items.get(1).feed);
        assertNull(feed.items.get(1).pubDate);
    }

    @Test
    public void aFeedAndAnItemComeBackFromAParcel() throws Exception {
        Feed feed = parse("<rss><channel><title>T</title><link>http://l</link>"
                + "<item><title>One</title><link>http://1</link></item><item><title>Two</title></item></channel></rss>");
        Parcel parcel = Parcel.obtain();
        feed.writeToParcel(parcel, 0);
        // Both objects go into one Parcel back to back, so after rewinding with setDataPosition(0)
        // they must be read in the same order they were written.
        feed.items.get(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Feed feedBack = Feed.CREATOR.createFromParcel(parcel);
        RssItem itemBack = RssItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals("T", feedBack.title);
        assertEquals(2, feedBack.items.size());
        assertEquals("http://1", feedBack.items.get(0).link);
        assertEquals("Two", itemBack.title);
        // The unparcelled item still has a feed with the right title, so an item's parcel form
        // carries its feed along.
        assertEquals("T", itemBack.feed.title);
    }

    /**
     * The unclosed <p> makes this page ill-formed XML, which the parser must refuse rather than
     * return an empty Feed.
     */
    @Test(expected = org.xml.sax.SAXException.class)
    public void aPageThatIsNoXmlIsRefused() throws Exception {
        parse("<html><body><p>no feed</body></html>");
    }
}
