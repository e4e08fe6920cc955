/*
 * Parses an XML document whose root element is descriptors into a list of ObjectDescriptor values,
 * each with an id, a classifier and any number of overlays. parse sets up the pull parser and
 * hands it to readObjectDescriptions, which calls readObject for each object child; readObject
 * calls readOverlay, and both pass leaf elements to readString or readFloat. Every reader starts
 * on its own START_TAG and returns on the matching END_TAG, which is why each loop can stop at the
 * first END_TAG it meets. Unknown elements at any level are consumed by skip, so extra markup is
 * tolerated.
 */
package com.dc3.apps.fancycamera.fragments;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ODXmlParser
{
    /**
     * Null namespace passed to every require call; with namespace processing turned off in parse,
     * require then checks only the event type and the element name.
     */
    private static final String ns = null;


    public List<ObjectDescriptor> parse(InputStream in) throws XmlPullParserException, IOException
    {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, element names are compared exactly as written,
            // prefixes included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser work out the encoding from the stream itself.
            parser.setInput(in, null);
            // Advances to the root element's start tag, which readObjectDescriptions then requires
            // to be descriptors.
            parser.nextTag();
            return readObjectDescriptions(parser);
        }
        finally {
            // Runs on success and on any parse or I/O exception, so the caller's stream is closed
            // in every case and cannot be read again afterwards.
            in.close();
        }
    }


    /**
     * Read the object descriptions.
     *
     * @param parser -
     * @return - a list of objects.
     */
    private List<ObjectDescriptor> readObjectDescriptions(XmlPullParser parser)
            throws XmlPullParserException, IOException
    {
        List<ObjectDescriptor> entries = new ArrayList<ObjectDescriptor>();

        // Throws XmlPullParserException if the root element is not descriptors.
        parser.require(XmlPullParser.START_TAG, ns, "descriptors");
        // Each child is read through to its own end tag, so the first END_TAG seen here is the
        // root's closing tag; text between children is ignored.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Starts by looking for the entry tag
                if (name.equals("object")) {
                    // Objects are kept in document order; an object with no recognised children
                    // still yields a descriptor whose id and classifier are null.
                    entries.add(readObject(parser));
                }
                else {
                    skip(parser);
                }
            }
        }
        return entries;
    }


    /**
     * Read a overlay object.
     *
     * @param parser -
     * @param od -
     * @return - the overlay object.
     */
    private ObjectDescriptor.Overlay readOverlay(XmlPullParser parser, ObjectDescriptor od)
            throws XmlPullParserException, IOException
    {
        // Inner-class instance tied to od; fields with no matching child element keep their
        // defaults, null for strings and 0 for floats.
        ObjectDescriptor.Overlay ovl = od.new Overlay();

        parser.require(XmlPullParser.START_TAG, ns, "overlay");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {

                String name = parser.getName();
                if (name.equals("name")) {
                    ovl.name(readString(parser, name));
                }
                else if (name.equals("id")) {
                    ovl.id(readString(parser, name));
                }
                else if (name.equals("image")) {
                    ovl.imageurl(readString(parser, name));
                }
                else if (name.equals("sound")) {
                    ovl.soundurl(readString(parser, name));
                }
                else if (name.equals("scale_x")) {
                    ovl.scaleX(readFloat(parser, name));
                }
                else if (name.equals("scale_y")) {
                    ovl.scaleY(readFloat(parser, name));
                }
                else if (name.equals("scale_z")) {
                    ovl.scaleZ(readFloat(parser, name));
                }
                else if (name.equals("rot_x")) {
                    ovl.rotX(readFloat(parser, name));
                }
                else if (name.equals("rot_y")) {
                    ovl.rotY(readFloat(parser, name));
                }
                else if (name.equals("rot_z")) {
                    ovl.rotZ(readFloat(parser, name));
                }
                else if (name.equals("trans_x")) {
                    ovl.transX(readFloat(parser, name));
                }
                else if (name.equals("trans_y")) {
                    ovl.transY(readFloat(parser, name));
                }
                else if (name.equals("trans_z")) {
                    ovl.transZ(readFloat(parser, name));
                }
                else if (name.equals("url")) {
                    ovl.url(readString(parser, name));
                }
                else if (name.equals("category")) {
                    ovl.category(readString(parser, name));
                }
                else {
                    skip(parser);
                }
            }
        }
        // addOverlay compares overlays by name, so a second overlay with the same name inside one
        // object is not added, although it is still returned; readObject ignores the returned
        // value.
        od.addOverlay(ovl);
        return ovl;
    }


    /**
     * Read a object description.
     *
     * @param parser -
     * @return - the object descriptor.
     */
    private ObjectDescriptor readObject(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        parser.require(XmlPullParser.START_TAG, ns, "object");
        ObjectDescriptor od = new ObjectDescriptor();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // If an object has several id or classifier elements, the last one read wins.
                if (name.equals("id")) {
                    od.id(readString(parser, name));
                }
                else if (name.equals("classifier")) {
                    od.classifier(readString(parser, name));
                }
                else if (name.equals("overlay")) {
                    readOverlay(parser, od);
                }
                else {
                    skip(parser);
                }
            }
        }
        return od;
    }


    /**
     * Read a string entry from the xml file.
     *
     * @param parser -
     * @param tag - name of the field.
     * @return - the string entry.
     */
    private String readString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String s = "";
        // An empty element such as <id/> goes straight to END_TAG and leaves the empty string; a
        // nested start tag here instead makes the final require throw.
        if (parser.next() == XmlPullParser.TEXT) {
            s = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return s;
    }


    /**
     * Read a float value from the xml file.
     *
     * @param parser -
     * @param tag -
     * @return - the float value.
     */
    private float readFloat(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        // NaN is returned when the element is empty or its text is not a number:
        // <scale_x>abc</scale_x> logs an error and yields NaN, while <scale_x>1.5</scale_x> yields
        // 1.5.
        float v = Float.NaN;
        if (parser.next() == XmlPullParser.TEXT) {
            try {
                v = Float.parseFloat(parser.getText());
            }
            catch (NumberFormatException e) {
                Log.e(ODXmlParser.class.getName(), "float number expected");
            }
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, tag);
        return v;
    }


    /**
     * Skip the current xml tag.
     *
     * @param parser
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        // skip must be called on a start tag; it consumes everything through the matching end tag.
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // depth counts open elements; for <a><b/></a> starting on <a>, <b> takes it to 2, </b>
        // back to 1 and </a> to 0, leaving the parser on </a> as the callers' loops expect.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
