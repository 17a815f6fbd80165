/*
 * Plays one music track at a time through a single MediaPlayer, loaded from app assets or from a
 * filesystem path. mLoaded and mPrepared follow the player's state, so playMusic does nothing
 * without a data source and prepares again after stopMusic. Volume is kept per channel as a
 * percentage and reapplied on each play.
 */
package com.ralvanex.acountry;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioSource {

	private MediaPlayer music_player = new MediaPlayer();
	private AssetManager assets = null;
	/**
	 * Percent values: they are scaled by 0.01 for MediaPlayer, so 50 becomes 0.5f.
	 */
	private int musicVolumeLeft = 100;
	private int musicVolumeRight = 100;

	private String mDataSourceName;
	private boolean mLoaded = false;
	private boolean mPrepared = false;
	private boolean mPaused = false;

	public AudioSource(AssetManager assets){
		this.assets = assets;
	}

	public boolean loadMusic(String asset_path) {

		// mLoaded turns true once a data source is set and mPrepared once prepare returns, so a
		// failed prepare leaves a loaded but unprepared source that playMusic prepares later.
		mLoaded = false;
		mPrepared = false;

		mDataSourceName = asset_path;
		try { 
			music_player.reset();
			// try the assets first, fall back to the filesystem path
			AssetFileDescriptor afd = null;
			try {
				// An asset that openFd cannot open leaves afd null, and the path is then tried as
				// a file.
				afd = assets.openFd(asset_path);
			} catch (FileNotFoundException err) {
			}
			if (afd != null) {
				try {
					// The offset and length select this asset's bytes within the package file.
					music_player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					mLoaded = true;
					music_player.prepare();
					mPrepared = true;
					afd.close();
					Logger.info("[AudioSource] success loadMusic (assets), path: " + asset_path);
				} catch (IOException io_err) {
					Logger.error("[AudioSource] error loadMusic (assets), path: " + asset_path + ", error: " + io_err.toString());
					afd.close();
				}
			} else {
				try {
					music_player.setDataSource(asset_path);
					mLoaded = true;
					music_player.prepare();
					mPrepared = true;
					Logger.info("[AudioSource] success loadMusic (filesystem), path: " + asset_path);
				} catch (IOException io_err) {
					Logger.error("[AudioSource] error loadMusic (filesystem), path: " + asset_path + ", error: " + io_err.toString());
				}
			}

			return (mLoaded && mPrepared) ? true : false;
		} catch (Exception err) {
			Logger.error("[AudioSource] error loadMusic, path: " + asset_path + ", error: " + err.toString());

			return false;
		}
	}

	public void closeMusic() {
		try {
			music_player.reset();
			mLoaded = false;
			mPrepared = false;
			mPaused = false;
		} catch (Exception err){
			Logger.error("[AudioSource] closeMusic error: " + err.toString());
		}
	}

	private void prepareMusic() {
		try {
			music_player.prepare();
			mPrepared = true;
		} catch (Exception err) {
			Logger.error("[AudioSource] prepareMusic error: " + err.toString());
		}
	}

	public void stopMusic() {
		try {
			music_player.stop();
			// A stopped player must be prepared again before it can start, so the flag is cleared
			// for playMusic.
			mPrepared = false;
			mPaused = false;
		} catch (Exception err) {
			Logger.error("[AudioSource] stopMusic error: " + err.toString());
		}
	}

	public void setMusicVolume(int left_right) {
		Logger.info("[AudioSource] setVolume: " + left_right);
		setMusicVolumeExt(left_right, left_right);
	}

	public void setMusicVolumeExt( int left, int right )
	{
		musicVolumeLeft = left;
		musicVolumeRight = right;
		try {
			music_player.setVolume( 0.01f*musicVolumeLeft, 0.01f*musicVolumeRight );
		} catch (Exception err) {
			Logger.error("[AudioSource] setMusicVolumeExt error: " + err.toString());
		}
	}

	public void pauseMusic() {
		try {
			if (isPlayingMusic()){ 
				music_player.pause();
				mPaused = true;
			}
		} catch (Exception err) {
			Logger.error("[AudioSource] pauseMusic error: " + err.toString());
		}
	}

	public void resumeMusic() {
		try {
			// Only a pause made by pauseMusic is resumed.
			if (mPaused){ 
				music_player.start();
				mPaused = false;
			}
		} catch (Exception err){
			Logger.error("[AudioSource] resumeMusic error: " + err.toString());
		}
	}

	public boolean isPlayingMusic() {
		try {
			return music_player.isPlaying();
		} catch (Exception err){
			Logger.error("[AudioSource] isPlayingMusic error: " + err.toString());

			return false;
		}
	}

	public void playMusic(boolean bLoop)
	{
		Logger.info("[AudioSource] playMusic start, path: " + mDataSourceName);

		try {
			if (!mLoaded ) { Logger.info("[AudioSource]  playMusic (!mLoaded), path: " + mDataSourceName); return; }
			if (!mPrepared) {
				music_player.prepare();
				mPrepared = true;
				Logger.info("[AudioSource] playMusic (!mPrepared => music_player.prepare()), path: " + mDataSourceName);
			}
			music_player.setLooping(bLoop);
			music_player.start();

			// The stored volume is reapplied after start, so a level set while nothing was playing
			// takes effect.
			setMusicVolumeExt( musicVolumeLeft, musicVolumeRight );
		} catch (Exception err){
			Logger.error("[AudioSource] playMusic error: " + err.toString());
		}
	}

	public void Shutdown() {
		// Nothing here is caught, so exceptions from stop or release reach the caller; a released
		// player cannot be used again.
		music_player.stop();
		mPrepared = false;
		music_player.release();
	}
}
