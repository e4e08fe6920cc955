package com.dc3.apps.fancycamera.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PhotoItemAdapter extends ArrayAdapter<PhotoItem> {
	private Context mContext;
	private int mResourceId; // id of xml file inflated to produce the view
	private int mImageViewId; // id of the image view inside the inflated layout
	private int mPlaceHolderID;  // placeholder image resource id
	ExecutorService  mAsyncTaskExecutor;
	
	public PhotoItemAdapter(Context context, int resource, int imageViewId, int placeHolderImageResID, List<PhotoItem> objects) {
		super(context, resource, objects);
		mContext = context;
		mResourceId = resource; 		
		mImageViewId = imageViewId;
		mPlaceHolderID = placeHolderImageResID;
		mAsyncTaskExecutor = Executors.newFixedThreadPool(15);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		PhotoItem photoItem = getItem(position);
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				
		ViewHolder holder;
		View viewToUse = convertView;
		if (convertView == null) {
			// The constructor links holder and item both ways.
			holder = new ViewHolder(photoItem);			
			viewToUse = inflater.inflate(mResourceId, null);
			holder.photoImageView = (ImageView)viewToUse.findViewById(mImageViewId);
			viewToUse.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
			// the recycled view shows this item now
			holder.mPhotoItem.setViewHolder(null);
			holder.mPhotoItem = photoItem;
			// Each item points only to the holder now showing it, and null means no view shows it.
			photoItem.setViewHolder(holder);
		}
				
		// retry until the thumbnail can be loaded without running out of memory, while a pass frees one
		boolean haveMemory = false;
		boolean freed;
		// This runs at most two passes. The first recycles the shown bitmap and clears the view,
		// so the second finds no drawable and ends the loop whether or not loading worked.
		do {
			freed = false;
			try {
				BitmapDrawable bd = (BitmapDrawable)holder.photoImageView.getDrawable();
				if (bd != null) {
					bd.getBitmap().recycle();
					// Clearing the view right after recycling keeps it from drawing the recycled
					// bitmap.
					holder.photoImageView.setImageBitmap(null);
					freed = true;
				}					
				holder.photoImageView.setImageURI(photoItem.getThumbnailUri());	
				haveMemory = true;
			}			
			catch (OutOfMemoryError e) {
				Log.e("ARCamera", "MemoryException caught!");				
			}
		} while (!haveMemory && freed);
				
		return viewToUse;
	}
	
	// view holder for the thumbnails that store their PhotoItem
	//
	public class ViewHolder
	{
		public ImageView photoImageView;
		private PhotoItem mPhotoItem;
		
		public ViewHolder(PhotoItem photoItem) {
			mPhotoItem = photoItem;
			mPhotoItem.setViewHolder(this);
		}
	}	
}
