/*
 * Plays a spoken sequence given as semicolon-separated item names, each resolved to a sound file
 * below soundPath. play splits the string, locks the shared MaptripMediaPlayer and plays the first
 * item; the player's finishedPlaying callback calls playNext for the next item, so items play one
 * after another. When an item cannot be played it is skipped at once. When the queue runs out or
 * is stopped, the lock is released and, if the setting asks for it, the mediabox audio device is
 * switched back off.
 */
package de.velravik.sound;

import android.util.Log;

import de.velravik.settings.AppSettingsManager;
import de.velravik.util.FileUtil;

import java.io.FileDescriptor;
import java.io.FileInputStream;

public class MaptripMediaQueue {
    private static MaptripMediaQueue mediaQueueInstance = null;
    private String                   soundPath          = null;
    /**
     * Chosen by setSoundPath, either ".ogg.bin" or ".ogg".
     */
    private String                   soundExt           = ".ogg.bin";
    private String                   soundExtAlternative = ".ogg";
    private final String             soundExtPrimary    = ".ogg.bin";
    private boolean                  isPlaying          = false;
    private String[]                 playQueue          = null;
    private int                      playQueueIndex     = 0;
    private MaptripMediaPlayer               mediaPlayer        = null;
    /**
     * Records whether the mediabox device was switched on, so switching on and off happens once
     * per sequence.
     */
    private boolean                  outputActive       = false;


    protected MaptripMediaQueue() {
        // Takes over the shared player's single listener, replacing any listener set before.
        mediaPlayer = MaptripMediaPlayer.Instance();
        mediaPlayer.setListener(new MaptripMediaPlayer.MaptripMediaPlayerListener() {

            @Override
            public void startPlaying() {
                if (AppSettingsManager.Instance().doSwitchAudioDeviceMediaBox()) {
                    if (!outputActive)
                        SoundHelper.switchAudioDeviceMediabox(true);
                }
                outputActive = true;
            }

            @Override
            public void finishedPlaying() {
                // The lock stays held while playNext finds another item, so outside non-newSource
                // plays cannot break into the sequence.
                if (!playNext()) {
                    mediaPlayer.lock(false);
                    if (AppSettingsManager.Instance().doSwitchAudioDeviceMediaBox()) {
                        if (outputActive)
                            SoundHelper.switchAudioDeviceMediabox(false);
                    }
                    outputActive = false;
                }
            }
        });
    }

    public static MaptripMediaQueue Instance() {
        if (mediaQueueInstance == null) {
            mediaQueueInstance = new MaptripMediaQueue();
            // soundPath is still null here, so playNext refuses every item until setSoundPath gets
            // a real path.
            mediaQueueInstance.setSoundPath(mediaQueueInstance.soundPath);
        }
        return mediaQueueInstance;
    }

    public void reinit() {
        mediaPlayer.reinit();
    }

    public void play(String playString) {
        if (isPlaying) {
            // A running sequence is cut off before the new one starts.
            fullStop();
            playQueue = null;
        }
        playQueue = playString.split(";");
        // Only strings made of separators give an empty array: ";" yields length 0, while ""
        // yields one empty item that maps to soundPath plus the extension.
        if (playQueue.length < 1) {
            mediaPlayer.lock(false);
            return;
        }
        playQueueIndex = 0;
        isPlaying = true;
        // Locked before the first item, so the newSource plays from the queue pass while other
        // non-newSource plays are ignored.
        mediaPlayer.lock(true);
        // No item could be played, so the lock is released right away.
        if (!playNext())
            mediaPlayer.lock(false);

    }

    public void stop() {
        fullStop();
    }

    private void fullStop() {
        mediaPlayer.reset();
        mediaPlayer.lock(false);
        isPlaying = false;

        if (AppSettingsManager.Instance().doSwitchAudioDeviceMediaBox()) {
            if (outputActive)
                SoundHelper.switchAudioDeviceMediabox(false);
        }
        outputActive = false;
    }

    private boolean playNext() {
        // Returns without clearing isPlaying or the queue.
        if (soundPath == null)
            return false;
        if (playQueue == null) {
            isPlaying = false;
            return false;
        }
        if (playQueueIndex >= playQueue.length) {
            isPlaying = false;
            return false;
        }
        // The index moves on before playing, so a failed item is not retried.
        FileDescriptor fd = makePlayerFd(playQueueIndex++);
        if (fd != null && mediaPlayer.play(fd, true)) {
            return true;
        }
        // wenn fd == null, dann ist eine ID fehlerhaft -> next
        // A muted player plays nothing, so its item is skipped too and a muted sequence ends unlocked.
        return playNext();
    }

    private FileDescriptor makePlayerFd(int playQueueIndex) {
        // For soundPath "/voice/" and item "12" the file is "/voice/12.ogg.bin", or
        // "/voice/12.ogg" with the alternative extension.
        StringBuilder s = new StringBuilder(soundPath);
        s.append(playQueue[playQueueIndex]);
        s.append(soundExt);
        Log.d("MediaPlayer", "speech: "+s.toString());
        
        FileDescriptor fd = null;
        try {
            // Any failure to open the file gives null, which playNext treats as an item to skip.
            final FileInputStream fis = new FileInputStream(s.toString());
            fd = fis.getFD();
        } catch (Exception e) {
            fd = null;
        }
        return fd;
    }

    public void setSoundPath(String path) {
        if (isPlaying)
            fullStop();
        this.soundPath = path;
        // Checks for item "1" with ".ogg.bin"; if it is absent but the directory exists, ".ogg" is
        // used for this path.
        setSoundExt(soundExtPrimary);
        // For path "/voice/" this checks "/voice/1.ogg.bin"; only an existing directory without
        // that file switches to ".ogg".
        String testPath = path + "1" + soundExt;
        if (!FileUtil.fileExists(testPath) && FileUtil.dirExists(path))
            setSoundExt(soundExtAlternative);

    }

    public void setSoundExt(String ext) {
        this.soundExt = ext;
    }

}
