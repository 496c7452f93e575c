package com.belranex.lwp;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Hashtable;

/**
 * The sounds of an unpacked package in a SoundPool, by file name, each loaded on first use.
 */
public class ScreenletSoundStore {
	private String folder;
	/**
	 * At most 4 sounds play at once.
	 */
	private SoundPool pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	private Hashtable<String, Integer> sounds = new Hashtable<String, Integer>();

	public ScreenletSoundStore(Context context, String folder) {
		this.folder = folder;
	}

	/**
	 * Null when the name is null or the pool can't load the file.
	 */
	public Integer getSoundId(String file) {
		if (file == null)
			return null;
		Integer id = sounds.get(file);
		if (id == null) {
			// load returns 0 on failure. Loading is asynchronous, so a play right after the first
			// load may stay silent.
			int sid = pool.load(folder + "/" + file, 1);
			if (sid == 0)
				return null;
			id = Integer.valueOf(sid);
			sounds.put(file, id);
		}
		return id;
	}

	/**
	 * loop: extra plays, -1 for ever; pitch: playback rate 0.5 to 2.0.
	 */
	public void playSound(String file, int loop, float pitch) {
		Integer id = getSoundId(file);
		if (id != null)
			pool.play(id.intValue(), 1.0f, 1.0f, 1, loop, pitch);
	}

	public int size() {
		return sounds.size();
	}

	public void close() {
		// A released pool cannot be used again, so the store is finished after close.
		pool.release();
		sounds.clear();
	}
}
