/*
 * Holds a video frame's pixels in an OpenCV byte matrix whose data address is passed to a native
 * peer from the Dc3Media library, which loads when the class loads. reallocateBuffer sizes the
 * matrix from the format, create rebuilds the native side over that buffer, and render, bind and
 * unbind call into the peer by its handle. lockData hands out a copy of the buffer under a
 * one-permit semaphore, and releaseData(true) writes that copy back. bindBuffer holds the permit
 * until unbindBuffer releases it.
 */
package com.dc3.media;

import android.util.Log;

import com.dc3.media.filtergraph.MediaSampleIf;
import com.dc3.media.format.MediaFormat;
import com.dc3.media.format.VideoFormat;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL;

import org.opencv.core.CvType;
import org.opencv.core.MatOfByte;

public class VideoFrame2 implements MediaSampleIf
{
    static {
        System.loadLibrary( "Dc3Media" );
    }

    private Object m_cSync = new Object();
    private boolean m_bIsInitialized;

    /**
     * Handle of the native peer from createPeer; finalize sets it to zero after destroying the
     * peer.
     */
    private long mPeer;
    private VideoFormat m_cFormat;
    private Semaphore m_cBufferLock = new Semaphore( 1 );
    private MatOfByte m_cData;

    /**
     * Address of m_cData's data; reallocateBuffer refreshes it after each successful allocation.
     */
    private long mNativeBufferPtr;
    private byte[] m_baLocked;	// the copy lockData() hands out, written back when released invalidated





    public VideoFrame2()
    {
        m_cFormat = new VideoFormat();
        mPeer = createPeer();
    }

    public VideoFrame2( VideoFormat cFormat )
    {
        m_cFormat = cFormat;
        mPeer = createPeer();
        reallocateBuffer( m_cFormat );
    }

    @Override
    protected void finalize()
    {
        // Runs under m_cSync and zeroes the handle, so the peer is destroyed at most once and a
        // later create skips the native call.
        synchronized( m_cSync ) {
            if( mPeer != 0 ) {
                destroyPeer( mPeer );
                mPeer = 0;
            }
        }
    }

    public void setVideoFormat( int iWidth, int iHeight, int iPixFmt )
    {
        synchronized( m_cSync ) {
            m_cFormat.width( iWidth );
            m_cFormat.height( iHeight );
            m_cFormat.pixfmt( iPixFmt );
            reallocateBuffer( m_cFormat );
        }
    }

    @Override
    public boolean create( GL context )
    {
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                return m_bIsInitialized;
            }

            // A destroyed frame has a null matrix, so this call allocates a fresh one before the
            // native side receives its address.
            reallocateBuffer( m_cFormat );

            if( mPeer != 0 ) {
                // Any earlier native state is torn down before native_create builds new state over
                // the current buffer pointer.
                native_destroy( mPeer );
                m_bIsInitialized = native_create( m_cFormat.width(), m_cFormat.height(), m_cFormat.bpp(), mPeer, mNativeBufferPtr );
            }

            return m_bIsInitialized;
        }
    }

    @Override
    public void destroy()
    {
        synchronized( m_cSync ) {
            // Releasing the matrix here makes the next create allocate a new buffer and pass its
            // new address.
            native_destroy( mPeer );

            if( m_cData != null ) {
                m_cData.release();
                m_cData = null;
            }
        }
        m_bIsInitialized = false;
    }

    @Override
    public boolean isBufferInitialized()
    {
        synchronized( m_cSync ) {
            return m_bIsInitialized;
        }
    }

    @Override
    public MediaFormat getMediaFormat()
    {
        return m_cFormat;
    }

    @Override
    public void bindBuffer()
    {
        // Takes the buffer permit for the whole time the texture is bound; unbindBuffer releases
        // it without writing anything back.
        lockData();
        native_bindTexture( mPeer );
    }

    @Override
    public void unbindBuffer()
    {
        native_unbindTexture( mPeer );
        releaseData( false );
    }

    public void setPixels( byte[] pPixels )
    {
        m_cData.toArray();
        // Writes the bytes from row 0, column 0 of the matrix, which is the memory the native peer
        // reads through mNativeBufferPtr.
        m_cData.put( 0, 0, pPixels );
    }

    @Override
    public byte[] lockData()
    {
        synchronized( m_cSync ) {
            byte[] pRet = null;
            if( m_bIsInitialized ) {
                m_cBufferLock.acquireUninterruptibly();
                // toArray returns a copy, so a caller's edits reach the matrix only through
                // releaseData(true).
                pRet = m_baLocked = m_cData.toArray();
            }
            return pRet;
        }
    }

    @Override
    public void releaseData( boolean bInvalidate )
    {
        synchronized( m_cSync ) {
            // The write-back replaces the whole buffer with the locked copy. Any change made to
            // the matrix between lock and release is overwritten.
            if( bInvalidate && m_baLocked != null && m_cData != null ) {
                m_cData.put( 0, 0, m_baLocked );
            }
            m_baLocked = null;
        }
        m_cBufferLock.release();
    }

    /**
     * Does nothing; changes from lockData reach the buffer through releaseData(true).
     */
    public void invalidate()
    {
    }


    public void render( GL context ) {
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                native_render( mPeer );
                m_cData.toArray();
            }
        }
    }


    private void reallocateBuffer( VideoFormat cFormat )
    {
        if( cFormat != null ) {
            int iWidth = cFormat.width();
            int iHeight = cFormat.height();
            int iBpp = cFormat.bpp();
            m_cFormat = cFormat;

            int iOCVType;
            // Maps bytes per pixel 1 to 4 onto the 8-bit OpenCV types. Any other value throws
            // before allocation.
            if( iBpp == 1 ) {
                iOCVType = CvType.CV_8UC1;
            } else if( iBpp == 2 ) {
                iOCVType = CvType.CV_8UC2;
            } else if( iBpp == 3 ) {
                iOCVType = CvType.CV_8UC3;
            } else if( iBpp == 4 ) {
                iOCVType = CvType.CV_8UC4;
            } else {
                iOCVType = -1;
            }

            if( iOCVType == -1 ) {
                throw new IllegalArgumentException( "VideoFrame2: bpp=" + iBpp + " not supported" );
            }

            try {
                // The matrix is rebuilt only when the byte count changes. For example, 640x480 at
                // 4 bytes needs 1,228,800 bytes, and a new format with the same count keeps the
                // buffer.
                if( m_cData == null ) {
                    m_cData = new MatOfByte();
                    m_cData.alloc( iWidth * iHeight * iBpp );
                    m_bIsInitialized = false;
                } else if( m_cData.toArray().length != iWidth * iHeight * iBpp ) {
                    m_cData.release();
                    m_cData = new MatOfByte();
                    m_cData.alloc( iWidth * iHeight * iBpp );
                    m_bIsInitialized = false;
                }
                mNativeBufferPtr = m_cData.dataAddr();
            } catch( Throwable t ) {
                Log.e( "log", "VideoFrame2.reallocateBuffer(): Failed to allocate "
                               + iWidth + "x" + iHeight + "x" + iBpp + " bytes (" + iWidth*iHeight*iBpp + " bytes )" );
            }
        }
    }


    private native long createPeer();
    private native void destroyPeer( long peerPtr );
    private native boolean native_create( int iWidth, int iHeight, int iBpp, long peerPtr, long nativeBufferPtr );
    private native void native_destroy( long peerPtr );
    private native void native_bindTexture( long peerPtr );
    private native void native_unbindTexture( long peerPtr );
    private native void native_render( long peerPtr );

}
