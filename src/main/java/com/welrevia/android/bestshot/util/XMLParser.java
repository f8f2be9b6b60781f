/*
 * Pulls values out of XML streams with one of two approaches: an XmlPullParser loop that steps
 * event by event until END_DOCUMENT, or a DOM parse that looks only at the root element's direct
 * children and, for list results, at each entry's children. Methods that build lists fill a
 * caller-supplied ArrayList and return false only when parsing or reading fails, so the list may
 * already hold some records when false comes back. Methods that return one value return it at the
 * first match, and return null, an empty string or false when nothing matches or an error occurs.
 * Pull-based list methods keep one current record: an opening tag creates it, child tags fill it,
 * and the closing tag appends it. Checked parse and I/O errors are logged through BLog instead of
 * being thrown.
 */
package com.welrevia.android.bestshot.util;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {

    private static final String TAG = "XMLParser";

    /**
     * These three names drive parseByStyles: a style element starts a record, and its date and
     * file elements fill it.
     */
    private static final String XML_TAG1 = "style";

    private static final String XML_TAG2 = "date";

    private static final String XML_TAG3 = "file";

    /**
     * Walks the whole stream and returns the text of the last videoid element, because a later
     * match overwrites an earlier one. It returns "" when there is no match or when parsing fails.
     */
    public static String parseByYouTubePath(InputStream in) {
        String videoid = "";
        XmlPullParser parser = Xml.newPullParser();
        try {
            // No charset is given, so the reader decodes with the platform default charset.
            parser.setInput(new InputStreamReader(in));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // getName is null for events that are not tags, such as text and document start,
                // so those events are stepped over before any name comparison.
                if (parser.getName() == null) {
                    eventType = parser.next(); // skip to Next
                    continue;
                }
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("videoid")) {
                            // This moves one event forward onto the element's character data. The
                            // shared next() at the bottom of the loop then moves past it.
                            eventType = parser.next(); // skip to Text
                            videoid = parser.getText();
                        }
                        break;
                }
                eventType = parser.next(); // skip to Next
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return videoid;
    }

    /**
     * Returns one StyleInfo per style element, in document order. On a parse or I/O error it
     * returns the records completed so far rather than an empty list.
     */
    public static ArrayList<StyleInfo> parseByStyles(InputStream is) {
        ArrayList<StyleInfo> tmp = new ArrayList<StyleInfo>();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new InputStreamReader(is));
            int eventType = parser.getEventType();
            // This is declared outside the loop so that date and file tags can fill the record
            // opened by the most recent style tag.
            StyleInfo info = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals(XML_TAG1)) {
                            info = new StyleInfo();
                        } else if (parser.getName().equals(XML_TAG2)) {
                            eventType = parser.next(); // skip to Text
                            info.setDate(parser.getText());
                        } else if (parser.getName().equals(XML_TAG3)) {
                            eventType = parser.next(); // skip to Text
                            info.setFileName(parser.getText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // A record is added only when its style element closes, so each style
                        // element contributes exactly one entry.
                        if (parser.getName().equals(XML_TAG1)) {
                            tmp.add(info);
                        }
                        break;
                }
                eventType = parser.next(); // skip to Next
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e.toString());
        } catch (IOException e) {
            BLog.e(TAG, e.toString());
        }
        return tmp;
    }

    /**
     * Returns the text of the first user_id element. It returns null when an rsp tag reports
     * stat="fail", when no user_id appears, or when parsing fails.
     */
    public static String parsePhotozouGetUserId(InputStream in) {
        String user_id = null;
        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            XmlPullParser xp = xmlFactory.newPullParser();
            xp.setInput(in, "UTF-8");
            // イベント取得
            int eventType;
            eventType = xp.getEventType();
            // 要素の取得
            String tag;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xp.getName();
                        if (tag.equals("rsp")) {
                            // Only the first attribute is examined, so stat must be listed first
                            // on rsp for the failure check to fire.
                            if (xp.getAttributeName(0).equals("stat") && xp.getAttributeValue(0).equals("fail")) {
                                return null;
                            }
                        } else if (tag.equals("user_id")) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag.
                            user_id = xp.nextText();
                            return user_id;
                        }
                        break;
                }
                eventType = xp.next();
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return user_id;
    }

    /**
     * Each album element becomes a String[2] holding the name at index 0 and the album_id at index
     * 1. The array is added to data when album closes. The method returns true unless parsing or
     * reading throws.
     */
    public static boolean parsePhotozouGetAlbumInfo(InputStream in, ArrayList<String[]> data) {
        boolean result = true;
        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            XmlPullParser xp = xmlFactory.newPullParser();
            xp.setInput(in, "UTF-8");
            // イベント取得
            int eventType;
            eventType = xp.getEventType();
            String tag;
            String[] inData = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xp.getName();
                        if (tag.equals("album")) {
                            // A new array per album keeps each appended entry separate. Any
                            // album_id or name tag that follows writes into the latest array.
                            inData = new String[2];
                        } else if (tag.equals("album_id")) {
                            inData[1] = xp.nextText();
                            if (inData[1] == null || inData[1].equals("")) {
                            }
                        } else if (tag.equals("name")) {
                            inData[0] = xp.nextText();
                            if (inData[0] == null || inData[0].equals("")) {
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xp.getName().equals("album")) {
                            data.add(inData);
                        }
                        break;
                }
                eventType = xp.next();
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (IOException e) {
            BLog.e(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Each photo element becomes a String[3] holding the original image URL at index 0, the
     * thumbnail URL at index 1 and the photo_id at index 2. It returns true at once, with data
     * unchanged, when photo_num reads "0".
     */
    public static boolean parseGetThumbnailInfo(InputStream in, ArrayList<String[]> data) {
        boolean result = true;
        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            XmlPullParser xp = xmlFactory.newPullParser();
            xp.setInput(in, "UTF-8");
            // イベント取得
            int eventType;
            eventType = xp.getEventType();
            String tag;
            String inData[] = null;
            // movieFlg marks the current photo as one to skip. Once it is set, photo_id and
            // thumbnail tags are ignored and the closing photo tag appends nothing.
            boolean movieFlg = false;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // The photo_num test calls nextText for every photo_num tag, so its text
                        // is consumed whether or not it equals "0".
                        tag = xp.getName();
                        // 写真が0枚だった場合
                        if (tag.equals("photo_num") && xp.nextText().equals("0")) {
                            return result;
                        } else if (tag.equals("photo")) {
                            inData = new String[3];
                            // Starting a new photo clears the skip flag left by the previous one.
                            movieFlg = false;
                        } else if (tag.equals("photo_id") && !movieFlg) {
                            inData[2] = xp.nextText();
                            if (inData[2] == null || inData[2].equals("")) {
                            }
                        } else if (tag.equals("original_image_url")) {
                            // For an empty <original_image_url/>, nextText returns "". The array
                            // is then dropped and movieFlg is set, so later tags of this photo do
                            // not touch it and the photo is not added.
                            inData[0] = xp.nextText();
                            if (inData[0] == null || inData[0].equals("")) {
                                if (inData[0].equals("")) {
                                    inData = null;
                                }
                                movieFlg = true;
                            }
                        } else if (tag.equals("thumbnail_image_url") && !movieFlg) {
                            inData[1] = xp.nextText();
                            if (inData[1] == null || inData[1].equals("")) {
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xp.getName().equals("photo") && !movieFlg) {
                            data.add(inData);
                        }
                        break;
                }
                eventType = xp.next();
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (IOException e) {
            BLog.e(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Returns at the first rsp tag whose first attribute is stat: true when its value is "ok",
     * false for any other value. An rsp tag whose first attribute is something else does not end
     * the scan.
     */
    public static boolean parsePhotozouSetMovieUpload(InputStream in) {
        boolean ret = false;
        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            XmlPullParser xp = xmlFactory.newPullParser();
            xp.setInput(in, "UTF-8");
            // イベント取得
            int eventType;
            eventType = xp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xp.getName().equals("rsp") && xp.getAttributeName(0).equals("stat")) {
                            if (xp.getAttributeValue(0).equals("ok")) {
                                ret = true;
                            }
                            return ret;
                        }
                        break;
                }
                eventType = xp.next();
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Builds a DOM tree and reads the direct children of each root-level entry. An id child starts
     * a String[2] with the id at index 1, and a title child stores the title at index 0. It
     * returns false for a null stream or on failure, and true otherwise.
     */
    public static boolean parsePicasaAlbumList(InputStream in, ArrayList<String[]> data) {
        boolean result;
        if (in == null)
            return false;
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(in);
            Element element = doc.getDocumentElement();

            NodeList childNodeList = element.getChildNodes();
            // The array is declared outside the entry loop, so a title is written into the array
            // created by the most recent id tag, even one from an earlier entry.
            String[] inData = null;
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node node = childNodeList.item(i);
                if (node.getNodeName().equals("entry")) {
                    NodeList nodelist = node.getChildNodes();
                    for (int j = 0; j < nodelist.getLength(); j++) {
                        Node n = nodelist.item(j);

                        // The debug logging prints each child and its own children, which makes
                        // the feed's structure visible while tracing.
                        BLog.d(TAG, "Node1. name=" + n.getNodeName() + " value=" + n.getNodeValue());
                        NodeList list = n.getChildNodes();
                        for (int nnn = 0; nnn < list.getLength(); nnn++) {
                            BLog.d(TAG, "Node2. name=" + list.item(nnn).getNodeName() + " value="
                                    + list.item(nnn).getNodeValue());
                        }

                        if (n.getNodeName().equals("id")) {
                            inData = new String[2];
                            String id = n.getFirstChild().getNodeValue();
                            if (!id.equals("")) {
                                inData[1] = id;
                            }
                        } else if (n.getNodeName().equals("title")) {
                            String name = n.getFirstChild().getNodeValue();
                            if (!name.equals("")) {
                                inData[0] = name;
                            }
                        }
                        // This check runs after every child, not once per entry. Arrays compare by
                        // identity in contains, so after both fields are set, later children of
                        // the same entry do not add that same array again.
                        if (inData != null && inData[0] != null && inData[1] != null && !data.contains(inData)) {
                            data.add(inData);
                        }
                    }
                }
            }
            result = true;
        } catch (ParserConfigurationException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (SAXException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (IOException e) {
            BLog.e(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * For each root-level entry, a title tag starts a String[3] holding the content src at index
     * 0, a chosen thumbnail URL at index 1 and the title at index 2. The array is appended once
     * all three are set. It returns false for a null stream or on failure.
     */
    public static boolean parsePicasaThumbnailsList(InputStream in, ArrayList<String[]> data) {
        boolean result;
        if (in == null)
            return false;
        // 0:image 1:thumb 2:title
        String inData[] = null;
        // num counts media:thumbnail elements and is declared outside every loop. It resets only
        // when a thumbnail is taken, so a group with fewer than three thumbnails carries its count
        // into the next group.
        int num = 0;
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(in);
            Element element = doc.getDocumentElement();
            NodeList childNodeList = element.getChildNodes();

            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node node = childNodeList.item(i); // /feed/entry
                if (node.getNodeName().equals("entry")) {
                    NodeList nodelist = node.getChildNodes();
                    for (int j = 0; j < nodelist.getLength(); j++) {
                        Node n = nodelist.item(j);
                        Node src;
                        NamedNodeMap map;
                        // getNodeName returns the prefixed qualified name, which is why
                        // media:group, media:thumbnail and gphoto:videostatus are matched
                        // literally.
                        if (n.getNodeName().equals("title")) {
                            inData = new String[3];
                            String name = n.getFirstChild().getNodeValue();
                            inData[2] = name;
                        } else if (n.getNodeName().equals("content")) {
                            map = n.getAttributes();
                            src = map.getNamedItem("src");
                            String url = src.getNodeValue();
                            inData[0] = url;
                        } else if (n.getNodeName().equals("media:group")) {
                            NodeList cNode = n.getChildNodes();
                            for (int k = 0; k < cNode.getLength(); k++) {
                                Node n2 = cNode.item(k);
                                if (n2.getNodeName().equals("media:thumbnail")) {
                                    // The third thumbnail is taken. The first call raises num from
                                    // 0 to 1, the second from 1 to 2, and the third finds 2,
                                    // stores that URL, resets num and stops scanning the group.
                                    if (num == 2) {
                                        map = n2.getAttributes();
                                        src = map.getNamedItem("url");
                                        String thumUrl = src.getNodeValue();
                                        inData[1] = thumUrl;
                                        num = 0;
                                        break;
                                    } else {
                                        ++num;
                                    }
                                }
                            }
                        } else if (n.getNodeName().equals("gphoto:videostatus")) {
                            // This break leaves the loop over the entry's children. The rest of
                            // the entry is not read, and the entry is added only if all three
                            // fields were already complete before this tag.
                            break;
                        }

                        // Identity-based contains keeps one entry's array from being added again
                        // on each later child.
                        if (inData != null && inData[0] != null && inData[1] != null && inData[2] != null
                                && !data.contains(inData)) {
                            data.add(inData);
                        }
                    }
                }
            }
            result = true;
        } catch (ParserConfigurationException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (SAXException e) {
            BLog.e(TAG, e);
            result = false;
        } catch (IOException e) {
            BLog.e(TAG, e);
            result = false;
        }
        return result;
    }

    /**
     * Returns the text of the first root-level id element with every "/entry/" replaced by
     * "/feed/". For example, "a/entry/b" becomes "a/feed/b". It returns null when no such child
     * exists or parsing fails.
     */
    public static String parsePicasaSetMovieUpload(InputStream in) {
        String result = null;
        if (in == null)
            return null;
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(in);
            Element element = doc.getDocumentElement();

            NodeList childNodeList = element.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node node = childNodeList.item(i);
                if (node.getNodeName().equals("id")) {
                    return node.getFirstChild().getNodeValue().replace("/entry/", "/feed/");
                }
            }
        } catch (ParserConfigurationException e) {
            BLog.e(TAG, e);
        } catch (SAXException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Returns the href attribute of the first root-level link element, or null when none exists or
     * parsing fails.
     */
    public static String parseAmebloUpload(InputStream in) {
        String result = null;
        if (in == null)
            return null;
        DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = dbfactory.newDocumentBuilder();
            Document doc = builder.parse(in);
            Element element = doc.getDocumentElement();

            NodeList childNodeList = element.getChildNodes();
            for (int i = 0; i < childNodeList.getLength(); i++) {
                Node node = childNodeList.item(i);
                if (node.getNodeName().equals("link")) {
                    // 　属性要素の取得
                    NamedNodeMap map = node.getAttributes();
                    Node href = map.getNamedItem("href");
                    String blogUrl = href.getNodeValue();
                    return blogUrl;
                }
            }
        } catch (ParserConfigurationException e) {
            BLog.e(TAG, e);
        } catch (SAXException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return result;
    }

    /**
     * Returns true at the first rsp tag whose first attribute is stat with the value "ok".
     * Otherwise it keeps scanning and returns false at the end or on error.
     */
    public static boolean parseFlickrUpload(InputStream in) {
        boolean ret = false;
        try {
            XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
            xmlFactory.setNamespaceAware(true);
            XmlPullParser xp = xmlFactory.newPullParser();
            xp.setInput(in, "UTF-8");
            // イベント取得
            int eventType;
            eventType = xp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xp.getName().equals("rsp") && xp.getAttributeName(0).equals("stat")
                                && xp.getAttributeValue(0).equals("ok")) {
                            return true;
                        }
                        break;
                }
                eventType = xp.next();
            }
        } catch (XmlPullParserException e) {
            BLog.e(TAG, e);
        } catch (IOException e) {
            BLog.e(TAG, e);
        }
        return ret;
    }

    /**
     * Holds the date and file name read from one style element. parseByStyles fills it, and it has
     * no behaviour beyond plain accessors.
     */
    public static class StyleInfo {

        private String mDate;

        private String mFileName;

        public void setDate(String date) {
            mDate = date;
        }

        public void setFileName(String fileName) {
            mFileName = fileName;
        }

        public String getDate() {
            return mDate;
        }

        public String getFileName() {
            return mFileName;
        }
    }
}
