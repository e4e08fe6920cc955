/*
 * Holds one parsed object description: an id, a classifier, a thumbnail address and a list of
 * overlays, each overlay carrying a name, id, addresses, a category and a translation, scale and
 * rotation per axis. Values are set one at a time through overloaded accessors, where the
 * no-argument form reads a field and the one-argument form replaces it. Overlays are inner-class
 * instances bound to their descriptor and are compared by name only, which addOverlay relies on to
 * keep the names in the list distinct.
 */
package com.dc3.apps.fancycamera.fragments;

import java.util.ArrayList;
import java.util.List;

public class ObjectDescriptor
{
    private String mID;
    private String mClassifier;
    private String mThumbURL;

    /**
     * Created empty in the constructor, so overlays() never returns null.
     */
    private ArrayList<Overlay> mlstOverlays;


    public ObjectDescriptor()
    {
        mlstOverlays = new ArrayList<Overlay>();
    }


    public String id()
    {
        return mID;
    }


    public void id(String id)
    {
        mID = id;
    }


    public String classifier()
    {
        return mClassifier;
    }


    public void classifier(String c)
    {
        mClassifier = c;
    }


    public String thumbURL()
    {
        return mThumbURL;
    }


    public void thumbURL(String u)
    {
        mThumbURL = u;
    }


    /**
     * Returns the list itself rather than a copy, so elements added through it bypass the name
     * check in addOverlay.
     */
    public List<Overlay> overlays()
    {
        return mlstOverlays;
    }


    public boolean addOverlay(Overlay ovl)
    {
        boolean bRet = false;
        // contains goes through Overlay.equals, so an overlay whose name matches one already
        // listed, two null names included, is refused and false is returned; the check is a linear
        // scan of the list.
        if (!mlstOverlays.contains(ovl)) {
            mlstOverlays.add(ovl);
            bRet = true;
        }
        return bRet;
    }

    /**
     * Non-static inner class, so instances can only be created from an ObjectDescriptor, as in
     * od.new Overlay().
     */
    public class Overlay
    {
        private String mName;
        private String mOvlID;
        /**
         * Translation, scale and rotation are stored as raw floats with no range or unit checks;
         * values read by ODXmlParser may be NaN when the element was empty or not a number.
         */
        private float mTransX;
        private float mTransY;
        private float mTransZ;
        private float mScaleX;
        private float mScaleY;
        private float mScaleZ;
        private float mRotX;
        private float mRotY;
        private float mRotZ;
        private String mURL;
        private String mSoundURL;
        private String mImgURL;
        private String mThumbURL;
        private String mCategory;


        public Overlay()
        {}


        public String name()
        {
            return mName;
        }


        public void name(String n)
        {
            mName = n;
        }


        // transformation
        public float transX()
        {
            return mTransX;
        }


        public void transX(float x)
        {
            mTransX = x;
        }


        public float transY()
        {
            return mTransY;
        }


        public void transY(float y)
        {
            mTransY = y;
        }


        public float transZ()
        {
            return mTransZ;
        }


        public void transZ(float z)
        {
            mTransZ = z;
        }


        public float scaleX()
        {
            return mScaleX;
        }


        public void scaleX(float x)
        {
            mScaleX = x;
        }


        public float scaleY()
        {
            return mScaleY;
        }


        public void scaleY(float y)
        {
            mScaleY = y;
        }


        public float scaleZ()
        {
            return mScaleZ;
        }


        public void scaleZ(float z)
        {
            mScaleZ = z;
        }


        public float rotX()
        {
            return mRotX;
        }


        public void rotX(float rx)
        {
            mRotX = rx;
        }


        public float rotY()
        {
            return mRotY;
        }


        public void rotY(float ry)
        {
            mRotY = ry;
        }


        public float rotZ()
        {
            return mRotZ;
        }


        public void rotZ(float rz)
        {
            mRotZ = rz;
        }


        public String url()
        {
            return mURL;
        }


        public void url(String u)
        {
            mURL = u;
        }


        public String soundurl()
        {
            return mSoundURL;
        }


        public void soundurl(String s)
        {
            mSoundURL = s;
        }


        public String imageurl()
        {
            return mImgURL;
        }


        public void imageurl(String s)
        {
            mImgURL = s;
        }


        public String thumburl()
        {
            return mThumbURL;
        }


        public void thumburl(String s)
        {
            mThumbURL = s;
        }


        public String category()
        {
            return mCategory;
        }


        public void category(String s)
        {
            mCategory = s;
        }


        public String id()
        {
            return mOvlID;
        }


        public void id(String id)
        {
            mOvlID = id;
        }


        @Override
        public boolean equals(Object o)
        {
            boolean bRet = false;

            if (o != null && o instanceof Overlay) {
                Overlay in = (Overlay) o;
                // Only the name is compared: two overlays with the same name but different
                // transforms or addresses are equal, and two overlays with null names are equal.
                bRet = (mName == null) ? (in.name() == null) : mName.equals(in.name());
            }

            return bRet;
        }


        @Override
        public int hashCode()
        {
            return (mName == null) ? 0 : mName.hashCode();	// as equals(): by name
        }

    }

}
