/*
 * Pairs a photo's full-image and thumbnail URIs, deletes both files, and records which adapter
 * view holder currently shows it.
 */
package com.dc3.apps.fancycamera.adapter;

import android.net.Uri;

import java.io.File;

/**
 * A photo and its thumbnail, both referenced by URI.
 */
public class PhotoItem
{
	private Uri fullImageUri;
	private Uri thumbUri;
	/**
	 * PhotoItemAdapter sets this when a view shows this photo and sets it to null when that view
	 * is recycled for another item.
	 */
	private PhotoItemAdapter.ViewHolder mViewHolder;	
	
	public PhotoItem(Uri fullImageUri, Uri thumbUri) {		
		this.fullImageUri = fullImageUri;
		this.thumbUri = thumbUri;
	}
	
	public Uri getImageUri() {
		return fullImageUri;
	}
	
	public Uri getThumbnailUri() {
		return thumbUri;
	}
	
	public boolean delete() {
		boolean bRet = false;
		String path = fullImageUri.getPath();
		File f = new File(path);
		if(f.exists()) {		
			bRet = f.delete();
		}
		
		// The thumbnail's delete result replaces the full image's, so a deleted image with a
		// missing thumbnail returns true.
		path = thumbUri.getPath();
		File thumbFile = new File(path);
		if(thumbFile.exists()) {		
			bRet = thumbFile.delete();
		}
		return bRet;
	}
	
	public void setViewHolder(PhotoItemAdapter.ViewHolder viewHolder) {		
		mViewHolder = viewHolder;
	}
	
	public PhotoItemAdapter.ViewHolder getViewHolder() {
		return mViewHolder;		
	}
}
