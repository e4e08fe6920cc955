/*
 * Sets up the camera screen. It adds the ARCameraFragment, wires the shutter and switch-camera
 * buttons and the overlay list to that fragment, and fills a photo list from the .jpg files in
 * Pictures/FancyCamera. Photos saved later arrive through onImageSaved and are appended on the UI
 * thread. Tapping a photo opens an ImageViewerFragment, whose delete and share callbacks come back
 * here: delete removes the item and closes the viewer, and share hands the image to a chooser.
 */
package com.dc3.apps.fancycamera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dc3.apps.fancycamera.adapter.OverlayItemAdapter;
import com.dc3.apps.fancycamera.adapter.PhotoItem;
import com.dc3.apps.fancycamera.adapter.PhotoItemAdapter;
import com.dc3.apps.fancycamera.fragments.ARCameraFragment;
import com.dc3.apps.fancycamera.fragments.ImageViewerFragment;
import com.dc3.apps.fancycamera.fragments.ObjectDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Core;

/**
 * The AR camera screen: the camera fragment, the overlay thumbnails, the shutter and
 * switch-camera buttons, and the list of the photos taken.
 */
public class MainActivity extends Activity
	implements ARCameraFragment.OnFragmentInteractionListener, ImageViewerFragment.OnImageViewerFragmentListener
{
	static {
		// OpenCV's native library, as the app bundles it
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	private ARCameraFragment m_cCameraFragment;
	private ImageViewerFragment m_cViewerFragment;
	private OverlayItemAdapter m_cOverlayAdapter;
	private PhotoItemAdapter m_cPhotoAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, which would otherwise find
		// nothing.
		setContentView(R.layout.activity_main);

		m_cCameraFragment = ARCameraFragment.newInstance(null, null);
		// commit runs the transaction later on the main thread, so the fragment's view comes up
		// after onCreate returns. The handlers below only call the fragment once the user acts.
		getFragmentManager().beginTransaction().add(R.id.camera_container, m_cCameraFragment).commit();

		findViewById(R.id.btn_shutter).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				m_cCameraFragment.takePicture();
			}
		});
		findViewById(R.id.btn_switch_camera).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				m_cCameraFragment.toggleCamera();
			}
		});

		ListView overlays = (ListView)findViewById(R.id.overlay_list);
		m_cOverlayAdapter = new OverlayItemAdapter(this, R.layout.item_thumbnail, R.id.item_image,
				AssetImageProvider.getOverlays(this), true);
		overlays.setAdapter(m_cOverlayAdapter);
		overlays.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				m_cCameraFragment.setActiveOverlayID(0, m_cOverlayAdapter.getItem(position).id());
			}
		});

		ListView photos = (ListView)findViewById(R.id.photo_list);
		m_cPhotoAdapter = new PhotoItemAdapter(this, R.layout.item_thumbnail, R.id.item_image,
				android.R.drawable.ic_menu_gallery, loadPhotoItems());
		photos.setAdapter(m_cPhotoAdapter);
		photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				showPhoto(m_cPhotoAdapter.getItem(position));
			}
		});
	}

	/**
	 * The photos already under Pictures/FancyCamera, with their thumbnails.
	 */
	private List<PhotoItem> loadPhotoItems()
	{
		List<PhotoItem> items = new ArrayList<PhotoItem>();
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FancyCamera");
		// listFiles returns null when the directory is missing or unreadable; the list then stays
		// empty.
		File[] files = dir.listFiles();
		if (files != null) {
			// Sorting by path gives a fixed order. Only regular files ending in lowercase ".jpg"
			// are kept, so a ".JPG" file is skipped.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isFile() && f.getName().endsWith(".jpg")) {
					items.add(photoItem(Uri.fromFile(f)));
				}
			}
		}
		return items;
	}

	private PhotoItem photoItem(Uri uri)
	{
		File f = new File(uri.getPath());
		// For example, Pictures/FancyCamera/a.jpg gets the thumbnail
		// Pictures/FancyCamera/.thumbnails/a.jpg. Whether that file exists is not checked here.
		File thumb = new File(new File(f.getParentFile(), ".thumbnails"), f.getName());
		return new PhotoItem(uri, Uri.fromFile(thumb));
	}

	private void showPhoto(PhotoItem p)
	{
		m_cViewerFragment = ImageViewerFragment.newInstance();
		m_cViewerFragment.setPhotoItem(p);
		getFragmentManager().beginTransaction().add(R.id.viewer_container, m_cViewerFragment).commit();
	}

	@Override
	public void onImageSaved(final Uri uri)
	{
		// runOnUiThread posts the append when called from another thread and runs it at once on
		// the UI thread. The uri is final so the inner Runnable can use it.
		runOnUiThread(new Runnable() {
			public void run()
			{
				m_cPhotoAdapter.add(photoItem(uri));
			}
		});
	}

	@Override
	public void onObjectDescriptorsLoaded(List<ObjectDescriptor> lst)
	{
		// the overlay thumbnails come from AssetImageProvider, which reads the same descriptors
	}

	@Override
	public void onPhotoItemDeleted(PhotoItem p)
	{
		m_cPhotoAdapter.remove(p);
		// The field is null when no viewer was opened or it was already closed, so only an added
		// fragment is removed.
		if (m_cViewerFragment != null) {
			getFragmentManager().beginTransaction().remove(m_cViewerFragment).commit();
			m_cViewerFragment = null;
		}
	}

	@Override
	public void onPhotoShare(PhotoItem p)
	{
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		// The full-size image uri, not the thumbnail, is sent as the stream; the chooser lets the
		// user pick the receiving app.
		share.putExtra(Intent.EXTRA_STREAM, p.getImageUri());
		startActivity(Intent.createChooser(share, getString(R.string.share_photo)));
	}
}
