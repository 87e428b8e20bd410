/*
 * Exposes Android audio through static calls: a SoundPool plays short effects under ids the caller
 * chooses, and a fixed array of MediaPlayer objects, indexed by id, plays music tracks. Init must
 * run first, because it sets the asset context and creates both the pool and the players that
 * every later call uses. Load methods read files from the app's assets through that context.
 * Stopping or unloading a track releases its player and puts a fresh, unprepared player in the
 * same slot, so the track must be loaded again before it can play.
 */
package com.raltavik.partia3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.IOException;
import java.util.HashMap;

public class SSound {
   
   /**
    * Maps the caller's effect ids to the sample ids that SoundPool.load returns.
    */
   private static HashMap<Integer, Integer> soundPoolMap; 
   private static SoundPool soundPool;
   /**
    * One player per music id; ids must lie in 0 to nMusics-1 as given to Init, or the array access
    * throws.
    */
   private static MediaPlayer[] mps;
   private static Context ctx;
   private static int numMusics;
   
   /**
    * Created eagerly; the constructor guard passes this first time only, because INSTANCE is still
    * null while it runs.
    */
   private static SSound INSTANCE = new SSound(); 

   private SSound()  {
      if(INSTANCE != null){ 
          throw new IllegalStateException("Already instantiated");
        }
   }
   
   public static SSound getInstance()
   {
      return INSTANCE;
   }

   public static boolean Init( Context ctxt, int num, int nMusics ) {
   	    SSound.ctx = ctxt;
	   	// At most three effects play at once on the music stream.
	   	soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 100);
	   	// num only sizes the map at the start; more ids than that can still be stored.
	   	soundPoolMap = new HashMap<Integer, Integer>(num);
	   	
	   	numMusics = nMusics;
	   	
	   	mps = new MediaPlayer[nMusics];
	   	for(int i = 0; i < nMusics; i++) {
	   		mps[i] = new MediaPlayer();
	   	}
   		
   		return true;
   }
   
   public static void SetContext( Context ctx ) {
	   SSound.ctx = ctx;
   }
   
   public static void	Tick(float dt) {
   	
   }
   
   /**
    * Releases only the effect pool; the music players are left as they are.
    */
   public static void	Free() {
	   	if( soundPool != null ) {
	   		soundPool.release();
	   	}
	   	soundPool = null;
	   	soundPoolMap = null;
   	
   }
   
   public static boolean    IsEnabled() {
   	return false;
   }
   
   public static void SetEnabled(boolean b) {
   	
   }
   
   public static boolean LoadMusicTrack(String filename, int id) {
	   try {
		   // An asset that cannot be opened makes the method return false, with the player left
		   // untouched.
		   AssetFileDescriptor afd = ctx.getAssets().openFd( filename );
		   mps[id].setDataSource( afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength() );
		   afd.close();
		   // Prepared synchronously so that StartMusic can follow at once; reloading a slot needs
		   // UnloadMusicTrack first, because setDataSource works only on an idle player.
		   mps[id].prepare();
		   mps[id].setVolume(1f, 1f);
		   return true;
		} catch(IOException e) {
			return false;
		}
   }
   
   public static  boolean      UnloadMusicTrack(int id) {
	   if(mps[id] != null) {
		   if(mps[id].isPlaying()) {
			   mps[id].stop();
		   }
		   // The released player is replaced with a new idle one so the slot can take another
		   // setDataSource.
		   mps[id].release();
		   mps[id] = new MediaPlayer();
		   return true;
	   }
	   return false;
   }
   
   public static boolean IsMusicLibraryEnabled() {
	   return false;
   }
   
   public static void TriggerMusicLibrary(boolean b) {
	   
   }
   
   public static  boolean      StartMusic(int id, float fadeIn, boolean bLoop) {
	   if(mps[id] != null) {
		   mps[id].start();
		   // Looping set after start still applies to the playback in progress.
		   mps[id].setLooping(bLoop);
	   }
	   return true;
   }
   
   public static  boolean      PauseMusic(int id) {
	   if(mps[id] != null) {
		   mps[id].pause();
	   }
	   return true;
   }
   
   public static  boolean ResumeMusic(int id) {
	   if(mps[id] != null) {
		   mps[id].start();
	   }
	   return true;
   }
   
   public static  boolean      StopMusics(float v) {
	   // Walks only the numMusics slots set by Init, resetting each one the same way StopMusic
	   // does.
	   for(int i = 0; i < numMusics; i++) {
		   if(mps[i] != null) {
			   if(mps[i].isPlaying()) {
				   mps[i].stop();
			   }
			   mps[i].release();
			   mps[i] = new MediaPlayer();
		   }
	   }
	   return true;
   }
   
   public static  boolean      StopMusic(int id, float v) {
	   if(mps[id] != null) {
		   if(mps[id].isPlaying()) {
			   mps[id].stop();
		   }
		   mps[id].release();
		   mps[id] = new MediaPlayer();
		   return true;
	   }
	   return false;
   }
   
   public static  boolean      SetMusicVolume(int id, float v) {
	   if(mps[id] != null) {
		   mps[id].setVolume( v, v );
		   return true;
	   }
	   return false;
   }
   
   public static  boolean      IsMusicPlaying() {
	   for(int i = 0; i < numMusics; i++) {
		   if( mps[i] != null && mps[i].isPlaying() ) {
			   return true;
		   }
	   }
   	return false;
   }
   
   public static  boolean      IsMusicPlaying(int id) {
	   // Guards calls made before Init has created the array.
	   if( mps == null ) {
		   return false;
	   }
	   if(mps[id] != null && mps[id].isPlaying() ) {
		   return true;
	   }
   	return false;
   }
   
   public static  boolean      SetMasterVolume(float v) {
   	return false;
   }
   
   public static  boolean      LoadEffect(String filename, int sound_id) {
		try {
			AssetFileDescriptor afd = ctx.getAssets().openFd( filename );
			// Priority 1; SoundPool loads asynchronously, so a StartEffect right after may play
			// nothing until decoding finishes.
			soundPoolMap.put(sound_id, soundPool.load(afd, 1));
			afd.close();
			return true;
		} catch(IOException e) {
			return false;
		}
   }
   
   public static  boolean      UnloadEffect(int sound_id) {
	   if( soundPool == null || soundPoolMap == null || soundPoolMap.get(sound_id) == null ) {
		   return false;
	   }
	   // remove returns the stored sample id, so the pool unload and the map cleanup happen
	   // together.
	   soundPool.unload( soundPoolMap.remove(sound_id) );
   	return true;
   }
   
   public static  boolean      StartEffect(int sound_id, float v) {

	   if( soundPool == null || soundPoolMap == null ) {
		   return false;
	   }
	   if(soundPoolMap.get(sound_id) != null) {
		   // Plays at half volume on both channels, priority 1, no loop (0), normal rate (1f); an
		   // id that was never loaded still returns true.
		   final float volume = 0.5f;
		   soundPool.play( soundPoolMap.get(sound_id), volume, volume, 1, 0, 1f );
	   }
   	return true;
   }
   
   public static  boolean      StopEffect(int sound_id, float v) {
   	return false;
   }
   
   public static  boolean      SetEffectsVolume(float v) {
   	return false;
   }
   
   public static  boolean      SetEffectLevel(int sound_id, float v) {
   	return false;
   }
   
   public static  boolean      isEffectPlaying(int sound_id) {
   	return false;
   }
}
