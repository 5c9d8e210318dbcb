package com.fenletec.engine;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.util.WaveData;

/**
 * Provides playing and basic control for wave format audio files.
 */
public final class Sound {
	
	/**
	 * Sources and the listener share the origin with zero velocity, so positioning has no audible
	 * effect.
	 */
	private static FloatBuffer source_position = (FloatBuffer)BufferUtils.createFloatBuffer(3).put(new float[] { 0.0f, 0.0f, 0.0f }).rewind();
	private static FloatBuffer source_velocity = (FloatBuffer)BufferUtils.createFloatBuffer(3).put(new float[] { 0.0f, 0.0f, 0.0f }).rewind();
	
	private static FloatBuffer listener_position = (FloatBuffer)BufferUtils.createFloatBuffer(3).put(new float[] { 0.0f, 0.0f, 0.0f }).rewind();
	private static FloatBuffer listener_velocity = (FloatBuffer)BufferUtils.createFloatBuffer(3).put(new float[] { 0.0f, 0.0f, 0.0f }).rewind();
	/**
	 * The first three values are the "at" vector and the last three the "up" vector, facing
	 * negative Z with positive Y up.
	 */
	private static FloatBuffer listener_orientation = (FloatBuffer)BufferUtils.createFloatBuffer(6).put(new float[] { 0.0f, 0.0f, -1.0f, 0.0f, 1.0f, 0.0f }).rewind();
	
	private int buffer = -1;
	private int[] sources = null;
	private boolean looping;
	private float gain;
	private int volume_percent;
	private boolean loaded = false;
	
	private static ArrayList all_sounds;
	private static int effects_volume;
	private static int music_volume;
	private static boolean all_initialized;
	
	/**
	 * Initialize sound system.
	 * 
	 * @param effects_volume	Initial effects volume percent
	 * @param music_volume		Initial music volume percent
	 * @param active			True if sound system is active, else false
	 */
	public static void init(int effects_volume, int music_volume, boolean active) {
		Sound.effects_volume = effects_volume;
		Sound.music_volume = music_volume;
		
		// Cleared first so a failed or inactive start leaves every later call as a no-op.
		all_initialized = false;
		
		Log.write("initializing sound system. activate_sounds = " + active);
		
		if (active) {
			
			try {
				AL.create();
				
				int error = 0;
				
				if ((error = AL10.alGetError()) != AL10.AL_NO_ERROR)
					Log.write("error sound init: (" + error + ")");
				
				AL10.alListener(AL10.AL_POSITION, listener_position);
				AL10.alListener(AL10.AL_VELOCITY, listener_velocity);
				AL10.alListener(AL10.AL_ORIENTATION, listener_orientation);
				
				all_initialized = true;
				
				Log.write("done");
			}
			catch (Exception e) {
				Log.write("error initializing sound system: " + e.toString());
			}
		}
		
		// The list is created even when sound is inactive, so load and setVolume still work and
		// hand back silent sounds.
		all_sounds = new ArrayList();
	}
	
	/**
	 * Returns the global volume percent for the given type (effects vs music)
	 * 
	 * @param effects	True to get the global effects volume, false to get global music volume
	 * 
	 * @return Global volume percent (0-100)
	 */
	public static int getVolume(boolean effects) {
		return effects ? effects_volume : music_volume;
	}
	
	/**
	 * Sets the global music or effects volume percent
	 * 
	 * @param effects	True to set the global effects volume, false to set the global music volume
	 * @param percent	Global volume percent (0-100)
	 */
	public static void setVolume(boolean effects, int percent) {
		
		// Clamped to 0-100 so computeGain stays within 0.0 to gain.
		if (percent < 0)
			percent = 0;
		else if (percent > 100)
			percent = 100;
		
		// Skips touching every source when nothing changes.
		if (getVolume(effects) == percent)
			return;
		
		if (effects) {
			effects_volume = percent;
		}
		else {
			music_volume = percent;
		}
		
		for (Iterator i = all_sounds.iterator(); i.hasNext();) {
			Sound s = (Sound)i.next();
			s.applyVolume(effects);
		}
	}
	
	// Applies the current gain to all sources, if this sound belongs to the given volume type
	private void applyVolume(boolean effects) {
		
		// The looping flag doubles as the volume type: true follows the effects volume and false
		// the music volume, so only sounds of the changed type are updated.
		if (looping == effects && sources != null && all_initialized && loaded) {
			
			float gain = computeGain();
			
			for (int i = 0; i < sources.length; i++) {
				
				try {
					AL10.alSourcef(sources[i], AL10.AL_GAIN, gain);
				}
				catch (Exception e) { }
			}
		}
	}
	
	private Sound() { }
	
	/**
	 * Loads and returns a sound.
	 * 
	 * @param file_name					Wave file path
	 * @param multiple_sources			True to play the sound in a continuous loop, else false
	 * @param looping					True if the sound follows the global effects volume, false for the global music volume
	 * @param gain						Multiplier to apply automatically every time the sound is played (for setting some sounds lower than others, and unlike setVolumePercent, 
	 * 									this multiplier is never changed). Setting this to 0.0 will make the sound silent.
	 * @param number_of_sources			Number of sources to be managed for the sound.
	 * 
	 * @return New sound object
	 */
	public static Sound load(String file_name, boolean multiple_sources, boolean looping, float gain, int number_of_sources) {
		
		Sound t = new Sound();
		
		boolean with_error;
		
		Log.write("loading sound: " + file_name);
		
		t.buffer = -1;
		t.sources = null;
		
		// The looping flag only selects which global volume applies, through computeGain and
		// applyVolume.
		t.looping = looping;
		t.gain = gain;
		t.volume_percent = 0;
		
		with_error = false;
		
		// Without a working sound system the returned sound keeps no buffer or sources and all its
		// methods do nothing.
		if (all_initialized) {
			
			try {
				t.buffer = AL10.alGenBuffers();
				
				int error;
				
				if ((error = AL10.alGetError()) != AL10.AL_NO_ERROR) {
					Log.write("error loading sound (1): " + file_name + " (" + error + ")");
					t.buffer = -1;
				}
				else {
					
					t.sources = new int[number_of_sources];
					
					for (int i = 0; i < number_of_sources; i++) {
						
						t.sources[i] = AL10.alGenSources();
						
						if ((error = AL10.alGetError()) != AL10.AL_NO_ERROR) {
							Log.write("error loading sound (2): " + file_name + " (" + error + ")");
							// Sources generated before the failure are dropped here without being
							// deleted, and the sound stays unloaded.
							t.buffer = -1;
							t.sources = null;
							with_error = true;
							break;
						}
					}
					
					if (!with_error) {
						WaveData data = WaveData.create(file_name);
						
						AL10.alBufferData(t.buffer, data.format, data.data, data.samplerate);
						data.dispose();
						
						if ((error = AL10.alGetError()) != AL10.AL_NO_ERROR) {
							Log.write("error loading sound (3): " + file_name + " (" + error + ")");
							t.buffer = -1;
							t.sources = null;
						}
						else {
							
							// The percent is raised to 100 only after the buffer data is in, so a
							// failed load keeps 0 and computes a silent gain.
							t.volume_percent = 100;
							float gain_with_volume = t.computeGain();
							
							for (int i = 0; i < number_of_sources; i++) {
								AL10.alSourcei(t.sources[i], AL10.AL_BUFFER, t.buffer);
								AL10.alSourcef(t.sources[i], AL10.AL_PITCH, 1.0f);
								AL10.alSourcef(t.sources[i], AL10.AL_GAIN, gain_with_volume);
								AL10.alSource(t.sources[i], AL10.AL_POSITION, source_position);
								AL10.alSource(t.sources[i], AL10.AL_VELOCITY, source_velocity);
								
								// The multiple_sources argument, not looping, decides whether
								// OpenAL loops the source.
								if (multiple_sources)
									AL10.alSourcei(t.sources[i], AL10.AL_LOOPING, AL10.AL_TRUE);
								else
									AL10.alSourcei(t.sources[i], AL10.AL_LOOPING, AL10.AL_FALSE);
								
								if ((error = AL10.alGetError()) != AL10.AL_NO_ERROR) {
									Log.write("error loading sound (4): " + file_name + " (" + error + ")");
									t.buffer = -1;
									t.sources = null;
									with_error = true;
									break;
								}
							}
							
							if (!with_error) {
								t.loaded = true;
								Log.write("loaded");
								// Redraws a frame after each load once the window is up, keeping
								// it responsive during long loading.
								if (GameWindow.finished)
									GameWindow.renderFrame(true);
							}
						}
					}
				}
			}
			catch (Exception e) {
				Log.write("error loading sound: " + file_name + " (" + e.toString() + ")");
				t.buffer = -1;
				t.sources = null;
			}
		}
		
		// Every sound is registered, even failed ones, so destroyAll and setVolume see them; load
		// must follow init, which creates the list.
		all_sounds.add(t);
		
		return t;
	}
	
	private float computeGain() {
		
		// Both percents are 0-100, so dividing by 10000 scales their product to a 0.0-1.0 factor
		// on gain; for example a volume of 80, a gain of 0.5 and a percent of 100 give 80 * 0.5 *
		// 100 / 10000 = 0.4.
		return getVolume(looping) * gain * volume_percent / 10000.0f;
	}
	
	/**
	 * Sets the volume for this instance, as an additional volume adjustment over the global and gain setting
	 * 
	 * @param percent	Volume percent (0-100)
	 */
	public final void setVolumePercent(int percent) {
		
		// The gain is only reapplied when the percent actually changes.
		if (percent == volume_percent)
			return;
		
		volume_percent = percent;
		applyVolume(looping);
	}
	
	/**
	 * Plays the sound on the first source that is not playing, at the desired volume percent. Nothing happens if all of the sources are in use.
	 * 
	 * @param percent	Volume percent (0-100)
	 */
	public final void play(int percent) {
		
		// The percent is stored before the play check, so it persists as the instance volume for
		// later global volume changes.
		setVolumePercent(percent);
		
		// A zero gain skips playback entirely, so a sound loaded with gain 0.0 or whose global
		// volume is 0 never starts a source.
		if (sources != null && computeGain() > 0.0f && all_initialized && loaded) {
			
			try {
				for (int i = 0; i < sources.length; i++) {
					
					int source_state = AL10.alGetSourcei(sources[i], AL10.AL_SOURCE_STATE);
					
					// Stopped, paused and initial sources all count as free; once every source is
					// playing, the call does nothing.
					if (source_state != AL10.AL_PLAYING) {
						AL10.alSourcePlay(sources[i]);
						break;
					}
				}
			}
			catch (Exception e) { }
		}
	}
	
	/**
	 * Plays the sound at full volume
	 */
	public final void playAtFullVolume() {
		
		play(100);
	}
	
	public final void play() {
		
		playAtFullVolume();
	}
	
	public final void playAt(int percent) {
		
		play(percent);
	}
	
	public final void playAtVolume(int percent) {
		
		play(percent);
	}
	
	/**
	 * Returns true if any of the instance sources are playing, else false
	 * 
	 * @return True if any of the instance sources are playing, else false
	 */
	public final boolean isPlaying() {
		
		if (sources != null && all_initialized && loaded) {
			
			try {
				for (int i = 0; i < sources.length; i++) {
					int source_state = AL10.alGetSourcei(sources[i], AL10.AL_SOURCE_STATE);
					if (source_state == AL10.AL_PLAYING)
						return true;
				}
			}
			catch (Exception e) { }
		}
		
		return false;
	}
	
	/**
	 * Stops the sound
	 */
	public final void stop() {
		
		if (sources != null && all_initialized && loaded) {
			
			try {
				for (int i = 0; i < sources.length; i++) {
					AL10.alSourceStop(sources[i]);
				}
			}
			catch (Exception e) { }
		}
	}
	
	/**
	 * Stops all sounds, releases their resources and destroys the sound system
	 */
	public static void destroyAll() {
		
		for (Iterator i = all_sounds.iterator(); i.hasNext();) {
			Sound t = (Sound)i.next();
			
			t.stop();
			
			// Only loaded sounds delete their OpenAL objects; sounds that failed partway are
			// skipped.
			if (all_initialized && t.loaded) {
				
				try {
					if (t.sources != null) {
						
						for (int j = 0; j < t.sources.length; j++) {
							AL10.alDeleteSources(t.sources[j]);
						}
						
						t.sources = null;
					}
					
					// A value of -1 marks no buffer, so the check avoids deleting one twice.
					if (t.buffer >= 0) {
						AL10.alDeleteBuffers(t.buffer);
						t.buffer = -1;
					}
				}
				catch (Exception e) { }
			}
		}
		
		all_sounds.clear();
		
		// The OpenAL context is destroyed only if init created it.
		if (all_initialized) {
			
			try {
				AL.destroy();
			}
			catch (Exception e) { }
		}
	}
}
