/*
 * Plays audio from file descriptors through a single shared MediaPlayer. play resets the player,
 * sets the data source and prepares it asynchronously; onPrepared then starts playback and reports
 * startPlaying to the single listener, and onCompletion reports finishedPlaying. Three flags gate
 * playback: muting blocks every play, the lock lets through only requests marked newSource, and
 * preparing covers the gap between prepareAsync and the start of playback.
 */
package de.velravik.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileDescriptor;

public class MaptripMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener
{

    private static MaptripMediaPlayer instance = null;
    private MediaPlayer               mediaPlayer     = null;
    private MaptripMediaPlayerListener        listener        = null;
    private int                       duration        = 0;
    /**
     * True from prepareAsync until onPrepared, so isActive and non-newSource plays treat a clip
     * still being prepared as busy.
     */
    private boolean                   preparing       = false;
    /**
     * While true, play calls with newSource false are ignored.
     */
    private boolean                   lock            = false;
    private boolean                   isMute          = false;


    private MaptripMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    public void enableSoundOutputUnderBluetooth() {
    }

    public void disableSoundOutputUnderBluetooth() {
        // Routes output to the voice-call stream from now on.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
    }

    public static MaptripMediaPlayer Instance() {
        if (instance == null) {
            synchronized (MaptripMediaPlayer.class) {
                instance = new MaptripMediaPlayer();
            }
        }
        return instance;
    }

    public void reinit() {
        mediaPlayer.reset();
    }

    public void setMute(boolean mute) {
        isMute = mute;
    }

    public void setListener(MaptripMediaPlayerListener listener) {
        this.listener = listener;
    }

    public void lock(boolean enabled) {
        this.lock = enabled;
    }

    public void stop() {
        if (mediaPlayer.isPlaying()) {
        }
        // Resetting drops the data source, and onCompletion is not called, so the listener gets no
        // finishedPlaying for a stopped clip.
        mediaPlayer.reset();
        preparing = false;
    }

    public void reset() {
        stop();
    }

    public boolean isActive() {
        // Counts the prepare phase as active, before isPlaying turns true.
        return mediaPlayer.isPlaying() || preparing;
    }

    /**
     * Returns false when muted, as nothing is played then.
     */
    public boolean play(FileDescriptor fd, boolean newSource) {
        if (isMute)
            return false;
        play(fd, -1, -1, newSource);
        return true;
    }

    public synchronized void play(FileDescriptor fd, long dataOffset, long dataLength, boolean newSource) {
        // Muted drops every request; locked drops only requests that are not newSource.
        if (isMute || (lock && !newSource))
            return;
        if (!newSource) {
            // A non-newSource request never interrupts a clip that is playing or being prepared.
            if (mediaPlayer.isPlaying() || preparing)
                return;
        }
        try {
            mediaPlayer.reset();
            // Offset and length both -1 select the whole file; the one-argument play uses exactly
            // these values.
            if (dataOffset == -1 && dataLength == -1)
                mediaPlayer.setDataSource(fd);
            else
                mediaPlayer.setDataSource(fd, dataOffset, dataLength);
            preparing = true;
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
        }

    }

    public int getDuration() {
        return duration;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Cached here, so getDuration returns the length of the last prepared clip, and 0 before
        // any.
        duration = mediaPlayer.getDuration();
        mp.start();
        if (listener != null)
            listener.startPlaying();
        preparing = false;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener != null)
            listener.finishedPlaying();

    }

    public interface MaptripMediaPlayerListener
    {
        public void startPlaying();

        public void finishedPlaying();
    }

}
