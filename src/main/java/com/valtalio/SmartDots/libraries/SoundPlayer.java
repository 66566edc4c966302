/*
 * Plays short sounds through a SoundPool of up to eight streams on the music stream, and maps
 * indexes chosen by the caller to pool sound IDs. init must run before load or play, and load must
 * run for an index before play.
 */
package com.valtalio.SmartDots.libraries;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundPlayer
{
	private SoundPool				soundPool;
	private HashMap<Integer, Integer>	soundIds;
	private Context					context;
	private AudioManager				audioManager;

	public void init (Context theContext)
	{
		context = theContext;
		soundPool = new SoundPool (8, AudioManager.STREAM_MUSIC, 0);
		soundIds = new HashMap<Integer, Integer>();
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void load (int index, int soundResId)
	{
		// Loading again under the same index replaces the earlier mapping.
		soundIds.put (index,soundPool.load(context, soundResId, 1));
	}

	public void play (int index)
	{
		// The volume is the current music volume as a fraction of its maximum: 7 of 15 gives about
		// 0.47, used for both channels.
		float streamVolume = (float)audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// For an index never loaded, get returns null, which throws when it is unboxed.
		soundPool.play(soundIds.get(index), streamVolume, streamVolume, 1, 0, 1.0f);
	}
}
