package com.dc3.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for all kind of feature descriptors.<br>
 * <br>
 * Features extracted using SURF can be written and read using this class.<br>
 * The format to store features is defined as follows:<br>
 * 1. The descriptor type as UTF string ("SURF", "ORBF" or "UNKN")<br>
 * 2. A 4 byte length followed by the descriptor data<br>
 * 3. A 4 byte length followed by the JPEG thumbnail image<br>
 * 4. A 4 byte length followed by the meta data<br>
 * 5. A 4 byte length followed by the textual description
 */
public class FeatureDescriptor {
	/**
	 * usused feature type
	 */
	public static final int UNKNOWN = 0;
	/**
	 * SURF feature descriptor type
	 */
	public static final int SURF = 1;
	/**
	 * Oriented FAST and Rotated BRIEF (=ORB) feature descriptor type
	 */
	public static final int ORB = 2;
	
	/**
	 * type of current feature
	 */
	private int m_iType;
	/**
	 * number of features included
	 */
	private int m_iNumPoints;
	/**
	 * the data of the feature array
	 */
	private byte[] m_baData;
	/**
	 * JPEG-compressed thumbnailimage of feature input
	 */
	private byte[] m_baThumbnail;
	/**
	 * array of meta data bytes
	 */
	private byte[] m_baMetaData;
	/**
	 * A textual description of the feature set.
	 */
	private byte[] m_baDescription;
	
	/**
	 * create an empty descriptor object.<br>
	 * After calling the default constructor, an empty descriptor exists.<br>
	 * To provide valid contents to the descriptor, use the read() function with
	 * an InputStream as parameter.
	 */
	public FeatureDescriptor() {
		// m_baData stays null and the type stays UNKNOWN, so write() needs read() to have filled
		// the object first.
		m_baThumbnail = new byte[0]; // empty thumbnail
		m_baMetaData = new byte[0]; // empty meta data
		m_baDescription = new byte[0]; // no textual description
	}

	/**
	 * Create a descriptor from extracted feature data and a thumbnail of the source image.
	 * @param num_keypoints the number of keypoints
	 * @param data the descriptor data
	 * @param bm the source image for the thumbnail
	 * @param type the descriptor type
	 */
	public FeatureDescriptor(int num_keypoints, byte[] data, Bitmap bm, int type) {
		m_baData = data;
		m_iNumPoints = num_keypoints;
		
		// The thumbnail is always stretched to 160x120 whatever the source aspect ratio, then
		// stored as JPEG at quality 85.
		Bitmap cThumbnail = Bitmap.createScaledBitmap(bm, 160, 120, true);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		cThumbnail.compress(Bitmap.CompressFormat.JPEG, 85, os);
		m_baThumbnail = os.toByteArray();
		m_baMetaData = new byte[0]; // empty meta data
		m_baDescription = new byte[0]; // no text description
		m_iType = type;
	}
	
	/**
	 * Number of descriptors as extracted by SURF Extractor
	 * 
	 * @return number of descriptors
	 */
	public int getNumPoints() {
		return m_iNumPoints;
	}

	/**
	 * Provide access to descriptor data
	 * 
	 * @return the descriptor byte array
	 */
	public byte[] data() {
		return m_baData;
	}
	
	/**
	 * Returns the thumbnail which was created with a feature
	 * 
	 * @return a bitmap of 160x120 pixels
	 */
	public Bitmap decodeThumbnail() {
		return BitmapFactory.decodeByteArray(m_baThumbnail, 0, m_baThumbnail.length);
	}
	
	/**
	 * Derive the thumbnail image from the data
	 * 
	 * @return the image data or an empty array if no image is present
	 */
	public byte[] getThumbnailData() {
		return m_baThumbnail;
	}
	
	/**
	 * Returns meta data as byte array.
	 * 
	 * @return meta data
	 */
	public byte[] getMetaData() {
		return m_baMetaData;
	}
	
	public void setMetaData(byte[] meta) {
		m_baMetaData = meta;
	}
	
	/**
	 * Add a descriptive text to the feature descriptor. This might also be a user defined name.
	 * @param str a descriptive text.
	 */
	public void setDescription(String str) {
		// Encodes with the platform default charset. getDescription() decodes with the same
		// default.
		m_baDescription = str.getBytes();
	}
	
	public String getDescription() {
		return new String(m_baDescription);
	}
	
	/**
	 * Write the current contents to a stream.
	 * 
	 * @param os
	 *            the stream to write the data to
	 * @throws IOException
	 *             if the write action failed
	 */
	public void write(OutputStream os) throws IOException {
		// The field order must match read(). Block lengths are 4-byte big-endian from
		// DataOutputStream, and writeUTF adds its own 2-byte length prefix.
		int desc_len = m_baData.length;
		int pic_len = m_baThumbnail.length;
		DataOutputStream data_os = new DataOutputStream(os);
		// descriptor type
		switch (m_iType) {
		case SURF:
			data_os.writeUTF("SURF");
			break;
		case ORB:
			data_os.writeUTF("ORBF");
			break;
		default:
			data_os.writeUTF("UNKN");
			break;
		}
		// descriptor data
		data_os.writeInt(desc_len);
		data_os.write(m_baData);
		// thumbnail image
		data_os.writeInt(pic_len);
		data_os.write(m_baThumbnail);
		// meta data
		data_os.writeInt(m_baMetaData.length);
		data_os.write(m_baMetaData);
		// text description
		data_os.writeInt(m_baDescription.length);
		data_os.write(m_baDescription);
		data_os.flush();
	}
	
	/**
	 * Read the contents of the descriptor object from a given stream.
	 * 
	 * @param in
	 *            the source stream
	 * @throws IOException
	 *             if failed to read the contents
	 */
	public void read(InputStream in) throws IOException {
		// If the stream ends early, an EOFException is thrown. Fields read before that point stay
		// overwritten.
		DataInputStream data_in = new DataInputStream(in);
		// read Type
		String strType = data_in.readUTF();
		m_iType = decodeType(strType);
		// read descriptor data
		m_baData = readBlock(data_in);
		// read thumbnail image
		m_baThumbnail = readBlock(data_in);
		// read meta data
		m_baMetaData = readBlock(data_in);
		// read text description
		m_baDescription = readBlock(data_in);
		// For UNKNOWN, m_iNumPoints keeps whatever value it had before.
		if (m_iType == SURF) {
			if (m_baData.length < 4) {
				throw new IOException("SURF descriptor data too short: " + m_baData.length);
			}
			// number of descriptors, little-endian in the first 4 bytes
			int byte0 = m_baData[0];
			int byte1 = m_baData[1];
			int byte2 = m_baData[2];
			int byte3 = m_baData[3];
			m_iNumPoints = byte3 << 24 & 0xff000000 | byte2 << 16 & 0x00ff0000
					| byte1 << 8 & 0x0000ff00 | byte0 & 0x000000ff;
		} else if (m_iType == ORB) {
			// ORB does not provide this count...
			m_iNumPoints = 0;
		}
	}
	
	private static byte[] readBlock(DataInputStream in) throws IOException {
		int len = in.readInt();
		if (len < 0) {
			throw new IOException("Invalid block length: " + len);
		}
		// Reading in 8 KB chunks means a corrupt huge length fails with EOFException instead of
		// allocating the whole length up front.
		byte[] buf = new byte[8192];
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, buf.length));
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException();
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}

	private int decodeType(String s) {
		int iRet = UNKNOWN;
		// Matching ignores case. Any other string, including "UNKN", decodes to UNKNOWN.
		if (s.equalsIgnoreCase("SURF")) {
			iRet = SURF;
		}
		if (s.equalsIgnoreCase("ORBF")) {
			iRet = ORB;
		}
		return iRet;
	}
}
