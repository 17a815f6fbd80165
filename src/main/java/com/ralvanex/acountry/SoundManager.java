package com.ralvanex.acountry;

import android.app.KeyguardManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.PowerManager;

/**
 * The game's music, played through one AudioSource. The engine reaches it through
 * GameMain.getSoundManager(). Sleep mode pauses the music and keeps it paused until it is woken;
 * the reduced volume is used while the game is paused or a video plays.
 */
public class SoundManager
{
    static final String TAG = "[SoundManager]";
    static final int REDUCED_MUSIC_VOLUME = 20;

    private final AudioSource music;
    private PowerManager powerManager = null;
    private KeyguardManager keyguardManager = null;

    private int musicVolume = 100;
    private boolean musicReduced = false;
    private boolean sleepMode = false;
    private boolean musicWanted = false;

    public SoundManager(AssetManager assets, AudioManager audioManager)
    {
        this.music = new AudioSource(assets);
    }

    public void setPowerManager(PowerManager powerManager)
    {
        this.powerManager = powerManager;
    }

    public void setKeyguardManager(KeyguardManager keyguardManager)
    {
        this.keyguardManager = keyguardManager;
    }

    /**
     * True while the keyguard is locked or the screen is off.
     */
    public boolean checkLockedScreen()
    {
        boolean locked = keyguardManager != null && keyguardManager.isKeyguardLocked();
        boolean screenOff = powerManager != null && !powerManager.isInteractive();
        return locked || screenOff;
    }

    public synchronized void setSleepMode(boolean sleep)
    {
        Logger.info(TAG + " setSleepMode: " + sleep);
        if (sleep == sleepMode)
            return;
        sleepMode = sleep;
        if (sleep)
            music.pauseMusic();
        else if (musicWanted)
            music.resumeMusic();
    }

    public synchronized void reduceMusicVolume()
    {
        musicReduced = true;
        applyVolume();
    }

    public synchronized void restoreMusicVolume()
    {
        musicReduced = false;
        applyVolume();
    }

    public synchronized boolean loadMusic(String path)
    {
        musicWanted = false;
        return music.loadMusic(path);
    }

    /**
     * Starts the loaded track; while asleep it starts paused and plays on waking.
     */
    public synchronized void playMusic(boolean loop)
    {
        musicWanted = true;
        music.playMusic(loop);
        applyVolume();
        if (sleepMode)
            music.pauseMusic();
    }

    public synchronized void pauseMusic()
    {
        musicWanted = false;
        music.pauseMusic();
    }

    public synchronized void resumeMusic()
    {
        musicWanted = true;
        if (!sleepMode)
            music.resumeMusic();
    }

    public synchronized void stopMusic()
    {
        musicWanted = false;
        music.stopMusic();
    }

    public synchronized boolean isPlayingMusic()
    {
        return music.isPlayingMusic();
    }

    /**
     * Volume in percent, 0 to 100.
     */
    public synchronized void setMusicVolume(int volume)
    {
        musicVolume = Math.max(0, Math.min(100, volume));
        applyVolume();
    }

    private void applyVolume()
    {
        music.setMusicVolume(musicReduced ? Math.min(musicVolume, REDUCED_MUSIC_VOLUME) : musicVolume);
    }
}
