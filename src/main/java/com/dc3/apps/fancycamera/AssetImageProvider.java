/*
 * Loads overlay descriptors from a bundled XML asset and decodes downsampled image files from
 * disk. getOverlays parses object_descriptors.xml into the shared static list, takes the first
 * descriptor's overlays and keeps those whose image opens as an asset. bitmapFromPath does not
 * touch that state.
 */
package com.dc3.apps.fancycamera;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.dc3.apps.fancycamera.fragments.ODXmlParser;
import com.dc3.apps.fancycamera.fragments.ObjectDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class AssetImageProvider
{
	static public final String CAMERA_IMAGE_BUCKET_NAME = Environment.getExternalStorageDirectory().toString() + "/Pictures";
	public static final int IMAGE_RESOLUTION = 15;
	/**
	 * Replaced on each successful parse and read only by getOverlays.
	 */
	private static List<ObjectDescriptor> m_lstODs;

	@SuppressWarnings("Suspect")
	public static List<ObjectDescriptor.Overlay> getOverlays(Context context)
	{
		List<ObjectDescriptor.Overlay> ovs = new ArrayList<ObjectDescriptor.Overlay>();

		if (loadObjectDescriptionsFromAsset(context))
		{
			List<ObjectDescriptor.Overlay> newovs = m_lstODs.get(0).overlays();
			for (ObjectDescriptor.Overlay ovl : newovs)
			{
				try
				{
					// Opening and closing the descriptor only checks that the image can be opened,
					// and overlays that fail are logged and dropped.
					AssetFileDescriptor afd = context.getAssets().openFd(ovl.imageurl());
					afd.close();
					ovs.add(ovl);
				}
				catch (IOException ex)
				{
					Log.e("log", "File not found in Assets: " + ovl.imageurl());
				}
			}
		}

		return ovs;
	}

	private static boolean loadObjectDescriptionsFromAsset(Context context)
	{
		boolean isSuccess = false;
        ODXmlParser parser = new ODXmlParser();
		List<ObjectDescriptor> list = new ArrayList<ObjectDescriptor>();
        // Any parse or read failure returns false and leaves m_lstODs unchanged, which is null
        // before the first success.
        try
        {
            InputStream in_s = context.getAssets().open("object_descriptors.xml");
            list = parser.parse(in_s);
			m_lstODs = list;
			isSuccess = true;
        }
        catch (XmlPullParserException | IOException e)
        {
        }
		return isSuccess;
	}

	public static Bitmap bitmapFromPath(String path)
	{
		Bitmap imageBitmap = null;
		File imgFile = new  File(path);
		// A missing file returns null instead of throwing.
		if(imgFile.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Asks the decoder to subsample each side by this factor to save memory.
			options.inSampleSize = IMAGE_RESOLUTION;
			imageBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
		}
		return imageBitmap;
	}
}
