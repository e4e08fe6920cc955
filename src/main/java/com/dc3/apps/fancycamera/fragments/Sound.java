/*
 * Plays short sounds through one SoundPool on the music stream, addressed by the order in which
 * they were registered. Callers register resource ids or file paths, then call an initSounds
 * variant, which loads them into a new pool and stores each returned sample id in m_cSoundMap at
 * its registration index; playSound later looks the sample up by that index. Nothing plays until
 * enableSound(true), and playback loudness follows the current music stream volume, which
 * setVolume sets on a 0 to 100 scale.
 */
package com.dc3.apps.fancycamera.fragments;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.util.Vector;

public class Sound
{
    /**
     * Index is the registration position and value is the sample id from SoundPool.load; it stays
     * null until initSounds runs, which makes playSound do nothing.
     */
    private int[] m_cSoundMap;

    private Vector<Integer> m_vecSoundResIDs;

    private Vector<String> m_vecSoundFilenames;

    private SoundPool m_cSoundPool;

    private AudioManager m_cAudioMgr;

    private Context m_cContext;

    private boolean m_bSoundOn;


    public Sound(Context context)
    {
        m_cContext = context;

        m_vecSoundResIDs = new Vector<Integer>();
        m_vecSoundFilenames = new Vector<String>();

        m_cAudioMgr = (AudioManager) m_cContext.getSystemService(Context.AUDIO_SERVICE);
    }


    public void playSound(int id)
    {
        if (m_bSoundOn) {
            _playSound(id);
        }
    }


    public void stopSound(int id)
    {
        if (m_bSoundOn) {
            m_cSoundPool.stop(id);
        }
    }


    /**
     * Returns true in every path.
     */
    public boolean enableSound(boolean b)
    {
        boolean bSuccess = true;

        m_bSoundOn = b;
        if (!m_bSoundOn) {
            // FIXME: stop does not work
            stopAllSounds();
        }

        return bSuccess;
    }


    public void registerSound(int resid)
    {
        m_vecSoundResIDs.add(resid);
    }


    public void registerSound(String path)
    {
        m_vecSoundFilenames.add(path);
    }


    public void initSounds(AssetManager amgr)
    {
        // load sound files
        int nbsounds = m_vecSoundFilenames.size();
        m_cSoundMap = new int[nbsounds];
        // This variant loads only the registered file paths, from the assets, so index i is the
        // i-th registered path; the pool allows as many simultaneous streams as there are sounds.
        m_cSoundPool = new SoundPool(nbsounds, AudioManager.STREAM_MUSIC, 100);
        for (int i = 0; i < nbsounds; i++) {
            String fname = m_vecSoundFilenames.get(i);
            try {
                AssetFileDescriptor afd = amgr.openFd(fname);
                m_cSoundMap[i] = m_cSoundPool.load(afd, 1);
            }
            catch (IOException e) {
                // A file that fails to open is logged and its map slot keeps 0.
                Log.e("CameraSound", e.getMessage());
            }

        }
    }


    public void initSounds()
    {
        int nbres = m_vecSoundResIDs.size();
        int nbsounds = nbres + m_vecSoundFilenames.size();

        // one pool and map for both: the sound resources first, then the sound files
        m_cSoundMap = new int[nbsounds];
        m_cSoundPool = new SoundPool(nbsounds, AudioManager.STREAM_MUSIC, 100);
        // Resources take the first indices: with 2 resource ids and 3 paths, indices 0 and 1 play
        // the resources and 2 to 4 play the paths in registration order.
        for (int i = 0; i < nbres; i++) {
            int resid = m_vecSoundResIDs.get(i).intValue();
            m_cSoundMap[i] = m_cSoundPool.load(m_cContext, resid, 1);
        }

        // load sound files
        for (int i = nbres; i < nbsounds; i++) {
            // Subtracting nbres maps a slot back to its path, e.g. slot 3 with 2 resources reads
            // path 1.
            String fname = m_vecSoundFilenames.get(i - nbres);

            // Paths are loaded here as file system paths, not through the AssetManager as in the
            // other variant.
            m_cSoundMap[i] = m_cSoundPool.load(fname, 1);
        }
    }


    public void setVolume(int vol, boolean bPlaySound)
    {
        int flags = 0;

        if (vol < 0) {
            vol = 0;
        }
        else if (vol > 100) {
            vol = 100;
        }

        if (bPlaySound) {
            flags = AudioManager.FLAG_PLAY_SOUND;
        }

        float streamVolumeMax = m_cAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Maps 0 to 100 onto the stream's own range with rounding: vol 50 with a maximum of 15
        // gives 7.5 + 0.5, truncated to 8.
        int x = (int) (vol * streamVolumeMax / 100.0f + 0.5f);
        m_cAudioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, x, flags);

        Log.d("log", "volume = " + x);
    }


    // method for playing sound
    private void _playSound(int idx)
    {
        // Indices outside the map, or any index before initSounds, are ignored without error.
        if (m_cSoundMap != null && idx >= 0 && idx <= m_cSoundMap.length - 1) {
            float streamVolumeCurrent = m_cAudioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = m_cAudioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Current 5 of maximum 15 plays at about 0.33 on both channels, with priority 1, no
            // loop and normal rate.
            float volume = streamVolumeCurrent / streamVolumeMax;

            int sound = m_cSoundMap[idx];
            m_cSoundPool.play(sound, volume, volume, 1, 0, 1f);
        }
    }


    // method for pausing a sound stream
    private void pauseSound(int sound)
    {
        m_cSoundPool.pause(sound);
    }


    // method for resuming a sound stream
    private void resumeSound(int sound)
    {
        m_cSoundPool.resume(sound);
    }


    private void stopAllSounds()
    {
        if (m_cSoundMap != null) {
            for (int i = 0; i < m_cSoundMap.length; i++) {
                stopSound(i);
            }
        }
    }

}
