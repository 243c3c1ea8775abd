/*
 * Plays 8 kHz mono 16-bit PCM through a streaming AudioTrack. A caller gets the reusable buffer
 * from getDataInShort, fills it, then writeDataInShort starts playback if needed and queues the
 * whole buffer. close releases the track, after which play and writeDataInShort return without
 * effect.
 */
package com.jalsaria.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {

	public final static int AUDIO_ALAW = 0x0;
	public final static int AUDIO_MULAW = 0x1;

	private short[] dataInShort = null;
	private AudioTrack track = null;

	public AudioPlayer() {
		int minBufferSize = 4096;

		// initialize AudioTrack instance
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 
				8000, AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, 
				minBufferSize, AudioTrack.MODE_STREAM);
	}

	
	public short[] getDataInShort(int size) {
		// Reallocates only when the size changes; asking for the same size returns the same array
		// with its previous samples.
		if ((dataInShort == null) || (dataInShort.length != size)) {
			dataInShort = new short[size];
		}
		return dataInShort;
	}

	public void writeDataInShort(){
		
		if (track == null) {
			return;
		}
		
		play();
		// Always writes the full buffer, so getDataInShort must have been called first.
		track.write(dataInShort, 0, dataInShort.length);

	}
	
	public void pause(){
		track.pause();
		track.flush();
	}

	public void play() {

		if (track == null) {
			return;
		}
		if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
			track.play();
		}
	}

	public void close() {
		track.pause();
		track.flush();
		track.stop();
		track.release();
		track = null;
	}
}
