/*
 * Hosts the game as an SDL activity and gives native code static entry points for sound, HTTP
 * polling, the store review page and picking a user portrait. The static initializer loads the
 * native library, runs the extra native setup and allocates the network-manager table before any
 * activity exists. onCreate stores the live activity in myself, which the picker and its dialogs
 * use; onPause and onResume pause music track 0 and later resume it. The portrait flow runs camera
 * or gallery, then a crop activity, then saves a 96x96 PNG to private storage and notifies native
 * code through refreshUserPortraitPick.
 */
package com.raltavik.partia3;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class javaGame extends SDLActivity {
	
	/**
	 * Records which tracks onPause paused, so onResume restarts only those and not tracks the game
	 * stopped itself.
	 */
	boolean[] bMusicPaused = new boolean[5];
    
    /**
     * JNI
     */
    public native String stringFromJNI();
    
//-- INIT ------------------------------------------------------------------------ -
//--
//-------------------------------------------------------------------------------- -
//--
    
    protected static javaGame myself;
    
    static {
        // The library must be loaded before nativeInitExtra, whose body lives in it, can be
        // called.
        System.loadLibrary("main");
        
        /**
         * Init extras
         */
        nativeInitExtra();
        System.out.println("Reached here.");
        
        /**
         * Network Init
         */
        pNMs = new NetworkManager[javaGame.MAX_NUM_NM];
        // Counts the slots handed out so far; nothing here decreases it, so slot indices stay
        // stable.
        nmAvailable = 0;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Static callers such as StartImagePicker rely on this reference, so they need onCreate to
        // have run.
        myself = this;
    }
    
    @Override
    protected void onPause()
    {
       super.onPause();

       int i;
       
       /**
        * Hard Code Audio Pause/Resume
        */
       
       // Mark all the tracks not paused...
       for(i = 0; i < 5; i++) {
    	   // Clears every flag first so a flag left from an earlier pause is not resumed by
    	   // mistake.
    	   bMusicPaused[i] = false;
       }
       
       // Pause any tracks that need to be paused..
       for(i = 0; i < 1; i++) {
    	   if(sound_isMusicPlaying(i)) {
    		   sound_pauseMusic(i);
    		   bMusicPaused[i] = true;
    	   }
       }

       return;
    }

    @Override
    protected void onResume()
    {
       super.onResume();

       int i;

       /**
        * Hard Code Audio Pause/Resume
        */
       
       // Resume any tracks that need to be resumed..
       for(i = 0; i < 1; i++) {
    	   // Resumes only what onPause paused here, then clears the flag so a second onResume does
    	   // nothing.
    	   if(bMusicPaused[i]) {
    		   sound_resumeMusic(i);
    		   bMusicPaused[i] = false;
    	   }
       }

       return;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static native void refreshUserPortraitPick();
    
//-- raltavik -------------------------------------------------------------------- - 
//--
//-------------------------------------------------------------------------------- -
//--
    
    private Uri mImageCaptureUri;

    private static final int PICK_FROM_CAMERA = 1;
    private static final int CROP_FROM_CAMERA = 2;
    private static final int PICK_FROM_FILE = 3;
    
    /**
     * Set by StartImagePicker before the dialog opens; it decides the file name of the saved
     * portrait.
     */
    public int imagePickerIndex;
    
    public void startImagePick()
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                // The item index picks the source: 0 is the camera, and any other item is the
                // gallery.
                final String [] items = new String [] {"Take from camera", "Select from gallery"};        
                ArrayAdapter<String> adapter  = new ArrayAdapter<String>(myself, android.R.layout.select_dialog_item,items);
                AlertDialog.Builder builder = new AlertDialog.Builder(myself);

                builder.setTitle("Select Image");
                builder.setAdapter( adapter, new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int item ) { //pick from camera
                        if (item == 0) {
                            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                            // A timestamped name on external storage gives each capture its own
                            // file, and the same URI is later handed to the crop step.
                            mImageCaptureUri = Uri.fromFile(new File(Environment
                                            .getExternalStorageDirectory(), "tmp_avatar_"
                                            + String.valueOf(System.currentTimeMillis())
                                            + ".jpg"));

                            intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
                                            mImageCaptureUri);

                            try {
                                intent.putExtra("return-data", true);

                                startActivityForResult(intent, PICK_FROM_CAMERA);
                            } catch (ActivityNotFoundException e) {
                                e.printStackTrace();
                            }
                        } 
                        else { //pick from file

                            Intent intent = new Intent();

                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);

                            startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
                        }
                    }
                });
        
                AlertDialog dialog = builder.create();
              
                dialog.show();
            }
        });
    }
    
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) 
    {
        // A cancelled or failed activity returns here without changing the URI or any files.
        if ( resultCode != RESULT_OK ) {
            return;
        }
        
        Log.v( "partia", "requestCode: " + requestCode );
        Log.v( "partia", "resultCode: " + resultCode );
        Log.v( "partia", "Intent: " + data );

        switch ( requestCode ) {
	        // For the camera, mImageCaptureUri already points at the capture file set when the
	        // camera was started.
	        case PICK_FROM_CAMERA:
	            doCrop();
	            break;
	        case PICK_FROM_FILE:
	            // The picked image's URI replaces the capture URI so doCrop crops the gallery
	            // image.
	            mImageCaptureUri = data.getData();
	            doCrop();
	            break;
	        case CROP_FROM_CAMERA:
	            // The crop was asked for return-data, so the cropped bitmap arrives in the extras
	            // under "data".
	            Bundle     extras   = data.getExtras();
	            
	            if ( extras != null ) {
	                Bitmap photo = extras.getParcelable( "data" );
	                
                    // Shrinks the bitmap to a 96x96 portrait without filtering.
                    Bitmap scaled = Bitmap.createScaledBitmap(photo, 96, 96, false);
	                
	                // Internal Storage
	                try {
	                FileOutputStream fos;
	                
	                String user_portrait_name = "null";
	                
	                // Pads the index to three digits: 7 gives char_user_007.png, 42 gives
	                // char_user_042.png and 123 gives char_user_123.png.
	                if( imagePickerIndex < 10 ) {
		                user_portrait_name 	= "char_user_00" 
		                + imagePickerIndex + ".png";
	                }
	                else if( imagePickerIndex < 100 ) {
		                user_portrait_name 	= "char_user_0" 
		            	+ imagePickerIndex + ".png";
	                }
	                else {
		                user_portrait_name 	= "char_user_" 
		            	+ imagePickerIndex + ".png";	                	
	                }
	                    
	                // MODE_PRIVATE replaces any earlier portrait saved under the same index.
	                fos = openFileOutput( user_portrait_name, Context.MODE_PRIVATE );
	                    
	                scaled.compress( Bitmap.CompressFormat.PNG, 100, fos );
	                
	                    
	                    fos.close();

	                }
	                catch (Exception e) {
	                Log.e("saveToInternalStorage()", e.getMessage());
	                }
	            }
	            
	            // Removes the source file once cropping is done; the exists check skips URIs whose
	            // path names no file.
	            File cropped_bitmap = new File( mImageCaptureUri.getPath() );
	            
	            if( cropped_bitmap.exists() ) {
	            	cropped_bitmap.delete();
	            }
	            
	            // Lets native code reload the portrait that was just written.
	            refreshUserPortraitPick();
	            break;
        }
    }
    
    /**
     * Asks the package manager for activities that handle the crop action. With none, it shows a
     * toast; with one, it starts that activity directly; with several, it shows a chooser, and
     * each choice ends in onActivityResult as a crop result.
     */
    private void doCrop() 
    {
        runOnUiThread(new Runnable() 
        {
            public void run() 
            {
                final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();

                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setType("image/*");

                List<ResolveInfo> list = getPackageManager().queryIntentActivities( intent, 0 );

                int size = list.size();

                if (size == 0) {
                    Toast.makeText(myself, "Can not find image crop app", Toast.LENGTH_SHORT).show();
                    
                    return;
                } 
                else {
                    intent.setData( mImageCaptureUri );
                    
                    // Requests a square 200x200 crop with the bitmap returned in the result
                    // extras.
                    intent.putExtra( "outputX", 200 );
                    intent.putExtra( "outputY", 200 );
                    intent.putExtra( "aspectX", 1 );
                    intent.putExtra( "aspectY", 1 );
                    intent.putExtra( "scale", true );
                    intent.putExtra( "return-data", true );

                    if (size == 1) {
                        Intent i  = new Intent(intent);
                        ResolveInfo res = list.get(0);

                        // Naming the component explicitly sends the intent to the one activity
                        // found.
                        i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                        startActivityForResult(i, CROP_FROM_CAMERA);
                    } 
                    else {
                        for ( ResolveInfo res : list ) {
                            final CropOption co = new CropOption();

                            co.title     = javaGame.this.getPackageManager().getApplicationLabel(res.activityInfo.applicationInfo);
                            co.icon      = javaGame.this.getPackageManager().getApplicationIcon(res.activityInfo.applicationInfo);
                            // Each option gets its own copy, so setting its component leaves the
                            // shared intent unchanged.
                            co.appIntent = new Intent(intent);

                            co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

                            cropOptions.add(co);
                        }
                        
                        CropOptionAdapter adapter = new CropOptionAdapter(getApplicationContext(), cropOptions);
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(myself);
                        
                        builder.setTitle("Choose Crop App");
                        
                        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                startActivityForResult( cropOptions.get(item).appIntent, CROP_FROM_CAMERA );
                            }
                        });

                        // Cancelling the chooser deletes the source image when its URI path names a
                        // file, as the camera capture file does, and clears the URI.
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mImageCaptureUri != null) {
                                        new File( mImageCaptureUri.getPath() ).delete();
                                        mImageCaptureUri = null;
                                }
                            }
                        });
                        
                        AlertDialog alert = builder.create();
                        
                        alert.show();
                    }
                }
            }
        });
    }
    
    /**
     * Upper bound on network managers; NM_get returns -1 once all of them are handed out.
     */
    public static final int MAX_NUM_NM = 10;
	static int nmAvailable;
    static NetworkManager[] pNMs;
	
	public static boolean sound_init() { 
		// Creates one music player and an effect map sized for 100, so the only valid music id is
		// 0.
		return SSound.Init( javaGame.getContext(), 100, 1 ); 
	}
    
    public static boolean sound_loadMusic( String filename, int sound_id ) {
      // Refreshes the context first because the track is read from that context's assets.
      SSound.SetContext( javaGame.getContext() );
      return SSound.LoadMusicTrack( filename, sound_id );  
    }
    
    public static boolean sound_unloadMusic( int sound_id ) {
      return SSound.UnloadMusicTrack( sound_id );
    }
    
    public static boolean sound_startMusic( int sound_id, float fadeIn, boolean bLoop ) {
      return SSound.StartMusic( sound_id, fadeIn, bLoop );
    }
    
    public static boolean sound_pauseMusic( int sound_id ) {
      return SSound.PauseMusic( sound_id );
    }
    
    public static boolean sound_resumeMusic( int sound_id ) {
      return SSound.ResumeMusic( sound_id );
    }
    
    public static boolean sound_stopMusics( float level ) {
      return SSound.StopMusics( level );
    }
    
    public static boolean sound_stopMusic( int sound_id, float level ) {
      return SSound.StopMusic( sound_id, level );
    }
    
    public static boolean sound_setMusicVolume( int sound_id, float volume ) {
      return SSound.SetMusicVolume( sound_id, volume );
    }
    
    public static boolean sound_areMusicsPlaying( ) {
      return SSound.IsMusicPlaying( );
    }
    
    public static boolean sound_isMusicPlaying( int sound_id ) {
      return SSound.IsMusicPlaying( sound_id );
    }
    
    public static boolean sound_loadEffect( String filename, int sound_id ) {
      SSound.SetContext( javaGame.getContext() );
      return SSound.LoadEffect( filename, sound_id );
    }
    
    public static boolean sound_unloadEffect( int sound_id ) {
      return SSound.UnloadEffect( sound_id );
    }
    
    public static boolean sound_startEffect( int sound_id, float volume ) {
      return SSound.StartEffect( sound_id, volume );
    }
    
//-- NETWORK ---------------------------------------------------------------- - 
//--
//--------------------------------------------------------------------------- -
//--

    // Hands out the next free network manager slot, or -1 when all are taken
    public static int NM_get() {
      int index = nmAvailable;
      // Slots are given out in order; after ten calls nmAvailable is 10, which is greater than 9,
      // so the call returns -1.
      if( index > MAX_NUM_NM - 1 ) {
        return -1;
      }
      pNMs[index] = new NetworkManager( javaGame.getContext() );
      nmAvailable++;
      return index;
    }
    
    public static void NM_init( int index, String url ) {
      // The index must come from NM_get; slots not yet handed out are ignored.
      if( index < nmAvailable ) {
        pNMs[index].init( url );
      }
    }
    
    public static void NM_reset( int index ) {
      if( index < nmAvailable ) {
        pNMs[index].reset();
      }
    }
    
    public static void NM_update( int index ) {
      if( index < nmAvailable ) {
        // Each call moves that manager on by at most one state.
        pNMs[index].update( 1 );
      }
    }
    
    public static int NM_getState( int index ) {
      if( index >= nmAvailable ) {
        // -1 stays distinct from the valid state values 0 to 6.
        return -1;
      }
      return pNMs[index].state;
    }
    
    public static String NM_getContentString( int index ) {
      // A slot not handed out yields a single space rather than null.
      return index >= nmAvailable ? " " : pNMs[index].getContentString();
    }

    static final int USE_AMAZON = 0;
	
	 /**
     * JNI - Native methods
     */
	
    public static native void nativeInitExtra();

//-- ANDROID REVIEW IMPLEMENTATION INSIDE GAME ------------------------------ - 
//--
//--------------------------------------------------------------------------- --

    public static void GotoReview()
    {
        Intent browse=new Intent( Intent.ACTION_VIEW , Uri.parse( "market://details?id=com.raltavik.partia3" ) );
        
        // If no app can open the store link, the exception is printed and nothing opens.
        try {
            mSingleton.startActivity( browse );
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
    
    public static void StartImagePicker( int index ) {
        // The index is stored before the dialog opens so onActivityResult can name the saved file.
        myself.imagePickerIndex = index;
        myself.startImagePick();
    } 
	
	public static String GetAndroidExternalPublicDirectory() {
		// Returns the absolute path of the shared pictures directory.
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ).getAbsolutePath();
	}
    
//-- NATIVE FACEBOOK -------------------------------------------------------- - 
//--
//--------------------------------------------------------------------------- --

    // -- JAVA METHOD CALL below
	
	public static void Facebook_Login() {}

	public static void Facebook_Share() {}
	
	public static boolean Facebook_IsLoggedIn() {
		return false;
	}
	
}
