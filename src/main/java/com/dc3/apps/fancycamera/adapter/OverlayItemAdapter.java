package com.dc3.apps.fancycamera.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.dc3.apps.fancycamera.fragments.ObjectDescriptor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Adapter for overlay thumbnails loaded from the assets.
 */
public class OverlayItemAdapter extends ArrayAdapter<ObjectDescriptor.Overlay> {
	private Context mContext;
	// list of view holders, containing all loaded thumbnails
	private ArrayList<ViewHolder> mViewHolderList;
	private int mResourceId;
	private int mImageViewId;
	
	public OverlayItemAdapter(Context context, int resource, int imageViewId, List<ObjectDescriptor.Overlay> objects, boolean doSquare) {
		super(context, resource, objects);
		mContext = context;
		mResourceId = resource; 		
		mImageViewId = imageViewId;

		mViewHolderList = new ArrayList<ViewHolder>();
	}
	
	/**
	 * Returns the holder last bound to this position. A slot is null once its holder moves to
	 * another position. A position never shown throws IndexOutOfBoundsException.
	 */
	public ViewHolder getViewHolderAtPosition(int idx) {
		return mViewHolderList.get(idx);
	}
	

	public View getView(int position, View convertView, ViewGroup parent) {
		ObjectDescriptor.Overlay overlayItem = getItem(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				
		ViewHolder holder;
		View viewToUse = convertView;
		if (convertView == null) {
			holder = new ViewHolder();			
			viewToUse = inflater.inflate(mResourceId, null);
			holder.photoImageView = (ImageView)viewToUse.findViewById(mImageViewId);
			viewToUse.setTag(holder);			
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// If opening or decoding the asset throws, the error is only printed, the list is left as
		// it was, and the view keeps whatever image it had.
		try {			
			// Open asset
		    InputStream is = getContext().getAssets().open(overlayItem.imageurl());
		    BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			is.close();
			holder.photoImageView.setImageBitmap(bm);			
			holder.photoImageView.setId(overlayItem.name().hashCode());			// Use the hash code of the overlay name as the view id			
			// the holder at its position, and at no other that it showed before
			int old = mViewHolderList.indexOf(holder);
			// A recycled holder leaves its old slot, so one holder never sits at two positions.
			if (old >= 0) mViewHolderList.set(old, null);
			while (mViewHolderList.size() <= position) mViewHolderList.add(null);
			// Null padding lets positions arrive in any order. Showing position 5 first gives six
			// slots, with 0 to 4 null.
			mViewHolderList.set(position, holder);
		}		
		catch (Throwable e) {			
			System.out.println(e);
		}		
		return viewToUse;
	}
	
	// view holder for the overlay thumbnails
	//
	public class ViewHolder
	{
		public ImageView photoImageView;		
	}	
}
