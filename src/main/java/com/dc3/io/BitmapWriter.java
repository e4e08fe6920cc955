package com.dc3.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 
 * This class is meant to be a convienet place for writing captured
 * bitmaps to a designated storage device.  Since there are asynchronous
 * steps in writing images to these containers, we create a thread to
 * handle those operations and block the delivery of the call to save
 * the bitmap until that operation is complete.
 * 
 *
 */
public class BitmapWriter implements Runnable, MediaScannerConnection.MediaScannerConnectionClient {
	private BitmapListener 			m_cListener;
	private Context					m_cContext;
	private Thread					m_cThread;
	private Bitmap		        	m_cBitmap;
	private MediaScannerConnection	m_cScanner;
	private String					m_strPath;
	private boolean					m_bFinished;
	private boolean					m_bSuccess;
	private byte[] 					m_baJPEGBuffer;
	
	
	/**
	 * Constructor for a BitmapWriter, we pass in the context so that
	 * we will be able to interface with the system framework to save
	 * a bitmap.
	 * 
	 * @param c the current Activity that will initiate the bitmap saving.
	 */
	public BitmapWriter(Context c, BitmapListener l) {
		// Assign listener, don't forget you can pass null
		m_cListener = l;
		// We hold on to just the context to handle conversions and request
		m_cContext = c;
	} // BitmapWriter
	
	/**
	 * Saves the passed bitmap to the interface media scanner.
	 * @param bm the bitmap to scan
	 */
	public boolean saveCameraBitmap(Bitmap bm) {
		// Blocks the calling thread until m_bFinished is set. A null bitmap returns false without
		// starting a thread.
		boolean bRet = false;
		
		// Save bitmap for future thread's use
		m_cBitmap = bm;
		m_bFinished = false;
		m_bSuccess = false;
		// Save on a separate thread
		if (m_cBitmap != null) {
			m_cThread = new Thread(this);
			m_cThread.start();
			// Now we are forced to block for a while
			bRet = waitFinish();
		}
		
		return bRet;
	} // saveCameraBitmap
	
	/**
	 * Saves the passed JPEG data to the interface media scanner.
	 * @param jpeg_data the compressed JPEG data to save
	 */
	public boolean saveJPEGBuffer(byte[] jpeg_data) {
		boolean bRet = false;
		
		// Clear any previous bitmap so the thread writes the buffer
		m_cBitmap = null;
		m_bFinished = false;
		m_bSuccess = false;
		m_baJPEGBuffer = jpeg_data;
		// Save on a separate thread
		if (m_baJPEGBuffer != null) {
			m_cThread = new Thread(this);
			m_cThread.start();
			// Now we are forced to block for a while
			bRet = waitFinish();
		}
		
		return bRet;
	} // saveJPEGBuffer
	
	
	@Override
	public void run() {
		FileOutputStream fi;
		m_bSuccess = false;
		// A fresh scanner is made for each save. Its connect() later calls
		// onMediaScannerConnected, which scans m_strPath.
		m_cScanner = new MediaScannerConnection(m_cContext, this);
		File cFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		m_strPath = cFile.getAbsolutePath();
		// The mkdirs result is ignored; a missing directory shows up as FileNotFoundException when
		// the file is opened.
		testDirectory(m_strPath);
		// The name resolves to the second, so two saves within one second share a path and the
		// later write replaces the earlier file.
		String fname = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		m_strPath += ("/" + fname);
		m_strPath += ".jpg";
        // Save file with this name
		if (m_cBitmap != null) {
	        try {
				m_cBitmap.compress(Bitmap.CompressFormat.JPEG, 95, new FileOutputStream(m_strPath));
				// connect() only starts the scan; the scan finishes later through the connection
				// callbacks.
				m_cScanner.connect();
				m_bSuccess = true;
			}
	        catch (FileNotFoundException e) {
			}
		}
		else if (m_baJPEGBuffer != null) {
			try {
				fi = new FileOutputStream(m_strPath);
				fi.write(m_baJPEGBuffer);
				m_cScanner.connect();
				m_bSuccess = true;
			}
			catch (FileNotFoundException e) {
				
			}
			catch (IOException e) {
				
			}
			
		}
		
        // Set right after connect(), so waitFinish() can return before onScanCompleted runs.
        m_bFinished = true;
        
        if (m_cListener != null) {
            if (m_bSuccess) {
            	m_cListener.bitmapSaved(m_strPath);
            }
            else {
        		// The loader argument is null on this path, so bitmapError implementations must
        		// accept null.
        		m_cListener.bitmapError(null, "Failed! Please check SD card.");
            }
        }
	} // run

	@Override
	public void onMediaScannerConnected() {
		// A null MIME type makes the scanner infer the type from the .jpg extension.
		m_cScanner.scanFile(m_strPath, null);
	} // onMediaScannerConnected

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// Only one file is scanned per connection, so it is closed here.
		m_cScanner.disconnect();
		m_bSuccess = true;
		m_bFinished = true;
	} // onScanCompleted

	// TODO: This function is a very hacky implementation of a blocking call sync!
	private boolean waitFinish() {
		// Polls every 100 ms until the writer thread or the scan callback sets m_bFinished; an
		// interrupt does not end the wait.
		while (!m_bFinished) {
			try {
				// Sleep for 1/10 of a second
				Thread.sleep(100);
			} 
			catch (InterruptedException e) {
				
			}
		}
		return m_bSuccess;
	}
	
	/**
	 * Tests to see if the passed directory exists, otherwise will attempt to create it.
	 * @param path the directory to test.
	 * @return true if directory exists, otherwise false.
	 */
	private boolean testDirectory(String path) {
		boolean bRet = false;
		File f = new File(path);
		
		if (!f.exists()) {
			bRet = f.mkdirs();
		}
		else {
			bRet = true;
		}
		return bRet;
	} // testDirectory
}
