/*
 * Turns an RSS stream into a Feed by running RssHandler over it with a SAX reader. A parser setup
 * failure is reported as a SAXException, like any parse error.
 */
package pr.adcda.bilbaora.rss.data;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class RssParser {
    public static Feed parse(InputStream inputStream) throws SAXException, IOException {
        try {
            XMLReader xmlParser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            // Do not resolve external entities from remote feeds, where the parser supports it
            try {
                xmlParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xmlParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }
            RssHandler rssHandler = new RssHandler();
            InputSource inputSource = new InputSource(inputStream);
            xmlParser.setContentHandler(rssHandler);
            xmlParser.parse(inputSource);
            // The feed is set by startDocument, so a successful parse never returns null. An empty
            // channel yields a Feed with null fields and no items.
            return rssHandler.feed;
        } catch (ParserConfigurationException e) {
            throw new SAXException();
        }
    }
}
