package com.dc3.apps.fancycamera.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dc3.apps.fancycamera.R;
import com.dc3.apps.fancycamera.adapter.PhotoItem;

/**
 * {@link Fragment} subclass for display an item in the photos list. <p> Activities containing this
 * fragment MUST implement the {@link OnImageViewerFragmentListener} interface to handle
 * interaction events. Use the {@link ImageViewerFragment#newInstance} factory method to create
 * instances of this fragment.
 */
public class ImageViewerFragment extends Fragment
{
    /**
     * Kept even when the view does not exist yet; onCreateView shows it once the view is built.
     */
    private PhotoItem mPhotoItem;

    private ImageView mPhotoView;

    private ImageButton mbtnDelete;
    private ImageButton mbtnShare;

    private OnImageViewerFragmentListener mListener;


    /**
     * Factory method creating a new instance of this fragment.
     *
     * @return A new instance of fragment ImageViewerFragment.
     */
    public static ImageViewerFragment newInstance()
    {
        // The arguments bundle is empty; the photo item is supplied later through setPhotoItem().
        ImageViewerFragment fragment = new ImageViewerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * constructor.
     *
     */
    public ImageViewerFragment()
    {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    /**
     * Set the photo item to be displayed by the photo viewer.
     *
     * @param p The photo item to be displaed.
     */
    public void setPhotoItem(PhotoItem p)
    {
        // A null item is ignored, so the previously set item stays displayed.
        if (p != null) {
            mPhotoItem = p;
            // Before onCreateView the view is null; the item is then only stored and shown when
            // the view is created.
            if (null != mPhotoView) {
                /* This method has to be executed in the UI thread */
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mPhotoView.setImageURI(mPhotoItem.getImageUri());
                    }
                });
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View returnView = inflater.inflate(R.layout.fragment_image_viewer, container, false);

        mPhotoView = (ImageView) returnView.findViewById(R.id.imageviewer_fragment_imageview);
        mbtnDelete = (ImageButton) returnView.findViewById(R.id.imageviewer_btn_erase);

        mbtnShare = (ImageButton) returnView.findViewById(R.id.imageviewer_btn_share);

        mbtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onDeletePhotoItem();
            }
        });

        mbtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSharePhotoItem();
            }
        });

        // Shows an item that was set before the view existed.
        if (null != mPhotoItem) {
            mPhotoView.setImageURI(mPhotoItem.getImageUri());
        }

        return returnView;
    }


    /**
     * Delete the current photo item.
     */
    public void onDeletePhotoItem()
    {
        // The item is deleted before the listener is told, so the listener receives an item that
        // is already deleted.
        mPhotoItem.delete();

        if (null != mListener) {
            mListener.onPhotoItemDeleted(mPhotoItem);
        }
    }


    /**
     * Share the current photo item.
     */
    public void onSharePhotoItem()
    {
        if (null != mListener) {
            mListener.onPhotoShare(mPhotoItem);
        }
    }


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try {
            // Fails fast when the host activity does not implement the listener, with a message
            // naming the activity.
            mListener = (OnImageViewerFragmentListener) activity;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnImageViewerFragmentListener");
        }
    }


    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that clicks after detaching are not reported to the old activity; delete
        // still removes the item without notifying anyone.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     */
    public interface OnImageViewerFragmentListener
    {
        /**
         * Invoke when photo is deleted using the button.
         *
         * @param p The deleted photo item.
         */
        void onPhotoItemDeleted(PhotoItem p);

        /**
         * Invoke when the photo is shared.
         *
         * @param p The photo item.
         */
        void onPhotoShare(PhotoItem p);
    }
}
