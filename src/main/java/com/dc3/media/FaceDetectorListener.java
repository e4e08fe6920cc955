/*
 * Callback that receives an array of detected faces together with how many of its entries are
 * valid.
 */
package com.dc3.media;

public interface FaceDetectorListener
{
	public void setFaces(MyFace[] faces, int numFaces);
}
