/*
 * Wraps a GPU image texture as a video media sample that can be built, bound, filled, locked for
 * CPU access and torn down. setVideoFormat or the format constructor gives the texture a shape,
 * and create then builds the GL side and a scratch OpenCV byte matrix. Binding, pixel writes,
 * locking and transposeAndFlip do nothing until create has succeeded. A one-permit semaphore stops
 * destroy from freeing the texture while a caller still holds the array from lockData.
 */
package com.dc3.media;

import android.util.Log;

import com.dc3.gpu.ImageTexture;
import com.dc3.media.filtergraph.MediaSampleIf;
import com.dc3.media.filtergraph.filters.ARSettings;
import com.dc3.media.format.MediaFormat;
import com.dc3.media.format.VideoFormat;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL;

import org.opencv.core.Core;
import org.opencv.core.MatOfByte;

public class VideoFrame implements MediaSampleIf
{
    /**
     * Guards the initialized flag, the texture and the scratch matrix, so that create, destroy and
     * pixel access do not interleave.
     */
    private Object m_cSync = new Object();
    private boolean m_bIsInitialized;

    private VideoFormat m_cFormat;
    private ImageTexture m_cTexture;
    /**
     * Holds a single permit: lockData takes it, releaseData gives it back, and destroy waits for
     * it before freeing anything.
     */
    private Semaphore m_cBufferLock = new Semaphore( 1 );
    /**
     * Scratch matrix used by transposeAndFlip; create allocates it once, destroy releases it and
     * sets it to null.
     */
    private MatOfByte mTmp;

    /**
     * With a null texture, create only logs and returns false until setVideoFormat supplies a
     * shape.
     */
    public VideoFrame()
    {
        m_cFormat = new VideoFormat();
        m_cTexture = null;
    }

    public VideoFrame( VideoFormat cFormat )
    {
        m_cFormat = cFormat;
        m_cTexture = new ImageTexture( m_cFormat );
    }

    /**
     * A new texture is marked uninitialized so the next create builds its GL side. An existing
     * texture is reshaped in place and keeps its initialized state.
     */
    public void setVideoFormat( int iWidth, int iHeight, int iPixFmt )
    {
        synchronized( m_cSync ) {
            m_cFormat.width( iWidth );
            m_cFormat.height( iHeight );
            m_cFormat.pixfmt( iPixFmt );
            if( m_cTexture == null ) {
                m_cTexture = new ImageTexture( m_cFormat );
                m_bIsInitialized = false;
            } else {
                m_cTexture.reshape( m_cFormat );
            }
        }
    }

    /**
     * Returns early once initialized. Otherwise the result of the texture's create becomes the
     * initialized flag.
     */
    @Override
    public boolean create( GL cGL )
    {
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                return m_bIsInitialized;
            }

            if( m_cTexture != null ) {
                Log.i("ARCamera", "VideoFrame::create(): CREATE ImageTexture CALLED");
                m_bIsInitialized = m_cTexture.create( cGL );
                Log.i("ARCamera", "VideoFrame::create(): CREATE ImageTexture FINISHED");

                // The scratch matrix is allocated even when texture creation fails, and only once,
                // because a later create sees it non-null.
                if(mTmp == null)
                {
                    Log.i("ARCamera", "VideoFrame::create():mTmp = new MatOfByte() CALLED");

                    mTmp = new MatOfByte();

                    Log.i("ARCamera", "VideoFrame::create():mTmp = new MatOfByte() FINISHED");

                    Log.i("ARCamera", "VideoFrame::create():mTmp.alloc( " + ARSettings.WIDTH*ARSettings.HEIGHT*m_cFormat.bpp() + " bytes ) CALLED");

                    // The size comes from the ARSettings constants, not from this frame's width
                    // and height. At 4 bytes per pixel it is ARSettings.WIDTH*ARSettings.HEIGHT*4
                    // bytes.
                    mTmp.alloc(ARSettings.WIDTH*ARSettings.HEIGHT*m_cFormat.bpp());

                    Log.i("ARCamera", "VideoFrame::create():mTmp.alloc( " + ARSettings.WIDTH*ARSettings.HEIGHT*m_cFormat.bpp() + " bytes ) FINISHED");

                }
                else
                {
                    Log.i("ARCamera", "VideoFrame::create(): mTmp is not null");
                }

            }
            else
            {
                Log.i("ARCamera", "VideoFrame::create(): ImageTexture object == null!");
            }


        }
        return m_bIsInitialized;
    }

    @Override
    public void destroy()
    {
        synchronized( m_cSync ) {
            // Spins with tryAcquire and yield until any lockData holder releases. This can finish
            // while m_cSync is held because releaseData does not take m_cSync.
            if( m_bIsInitialized ) {
                while (!m_cBufferLock.tryAcquire())
                {
                    Log.i("ARCamera", "VideoFrame::destroy(): aquire buffer lock failed!");
                    Thread.yield();
                }

                Log.i("ARCamera", "VideoFrame::destroy(): aquire buffer lock OK!");

                if (m_cTexture != null) {
                    m_cTexture.destroy();
                }

                if (mTmp != null) {
                    mTmp.release();
                    mTmp = null;
                }

                m_bIsInitialized = false;
                // Gives the permit back so that lockData works again after a later create.
                m_cBufferLock.release();
            }
        }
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
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                m_cTexture.bind();
            }
        }
    }

    @Override
    public void unbindBuffer()
    {
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                m_cTexture.unbind();
            }
        }
    }

    public void setPixels( byte[] pPixels )
    {
        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                m_cTexture.setPixels( pPixels );
            }
        }
    }

    /**
     * Blocks while holding m_cSync until the permit is free. It returns null without taking the
     * permit when the frame is uninitialized. Pair each non-null result with one releaseData call.
     */
    @Override
    public byte[] lockData()
    {
        synchronized( m_cSync ) {
            byte[] pRet = null;
            if( m_bIsInitialized ) {
                m_cBufferLock.acquireUninterruptibly();
                pRet = m_cTexture.getPixels().array();
            }
            return pRet;
        }
    }

    @Override
    public void releaseData( boolean bInvalidate )
    {
        // Invalidation happens before the permit is released, so destroy cannot run between the
        // two steps.
        if( bInvalidate ) {
            m_cTexture.invalidate();
        }
        m_cBufferLock.release();
    }

    public void invalidate()
    {
        m_cTexture.invalidate();
    }


    /**
     * Copies the texture's matrix into the scratch matrix, then transposes it and flips it around
     * the vertical axis (flip code 1). Together these turn the image a quarter turn clockwise, and
     * the result is written back as the texture's pixels.
     */
    public void transposeAndFlip()
    {

        synchronized( m_cSync ) {
            if( m_bIsInitialized ) {
                MatOfByte cMat = m_cTexture.getMat();
                Log.i("ARCamera", "transposeAndFlip()...");
                cMat.copyTo(mTmp);

                Core.transpose(mTmp, mTmp);
                Core.flip(mTmp, mTmp, 1);
                Log.i("ARCamera", "transposeAndFlip ... OK");

                m_cTexture.setPixels(mTmp.toArray());

            }
        }

    }

}
