package com.dc3.image;

import android.util.Log;

/**
 * A two-dimensional Kalman filter.<br>
 * The returned variables are usually X and Y position values and
 * the speed in X and Y direction in the current step.<br>
 * <br>
 * The native library 'libImg' is loaded statically, but class won't throw RuntimeException if loading fails.<br>
 * The function <i>loadLibrary()</i> does not provide any status information, but errors will be logged.
 */
public class KalmanFilter2D {
  /**
   * Native handle from createPeer(), passed to every native call.
   */
  private long mPeer;
  
  static
  {
    try
    {
      // A load failure is only logged. The first native call, createPeer() in the constructor,
      // then throws UnsatisfiedLinkError.
      System.loadLibrary("Img");
    } catch (RuntimeException | UnsatisfiedLinkError e) {
      Log.e("log", "KalmanFilter2D: failed loading libImg");
      
    }
  }
  
  /**
   * Constructor.
   */
  public KalmanFilter2D()
  {
    mPeer = createPeer();
  }

  /**
   * The method to clean up, when object is destroyed.
   */
  @Override
  protected void finalize() {
    // Runs on the finalizer thread once the object is unreachable. Unlike ColorConverter, there is
    // no lock or zero check here.
    releasePeer(mPeer);
  }

  /**
   * Initialize the filter with start values
   * @param x x start value
   * @param y y start value
   */
  public void init(float x, float y) {
    // Sets the start state that predict() builds on, so call it before the first predict().
    _init(x, y, mPeer);
  }
  
  /**
   * generate a recomputed position value from input values by using the Kalman 2D filter.
   * @param x new x basic value
   * @param y new y basic value
   * @return an array of [X, Y, speed_x, speed_y] which shows the current output position
   * values and their speed in the actual position 
   */
  public float[] predict(float x, float y) {
    // Returns [x, y, speed_x, speed_y] from the native filter.
    return _predict(x, y, mPeer);
  }
  
  /**
   * Allocate a native C++ counterpart for getting a working C++ based filter with this object.
   * @return a 64-bit pointer referencing the internal C++ object
   */
  private native long createPeer();

  /**
   * Release the native C++ data structure and its allocated memory objects.
   * @param peer the 64-bit pointer referencing the internal C++ object
   */
  private native void releasePeer(long peer);
  
  /**
   * Initialize the native filter with start values.
   * 
   * @param x
   * @param y
   * @param peer
   */
  private native void _init(float x, float y, long peer);
  
  /**
   * Predict the new position by calling this method.
   * @param x
   * @param y
   * @param peer
   * @return a float array with the filtered values
   */
  private native float[] _predict(float x, float y, long peer);
}
