/*
 * Init copies secondary.jar from the app's assets into a private dex folder once. It then builds a
 * class loader over that copy, which writes optimized output to a second folder and delegates to
 * the game's own loader. SetClassLoaderToCurrentThread installs that loader on the calling thread.
 * The remaining methods are device helpers that mute or unmute five audio streams and check
 * whether any network is connected; each does nothing, or returns false, when no game activity
 * exists.
 */
package racoon.extensions;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.haxe.nme.GameActivity;

public class RexRacoonExtension {

  /**
   * Copy chunk size in bytes; a 20,000-byte jar takes at least three reads (8192, 8192, 3616).
   */
  static final int BUF_SIZE = 8192;
  public static DexClassLoader loader;

    public static void Init(Intent intent) {
        final File localCache = new File( GameActivity.getInstance().getDir("dex", 0), "secondary.jar" );
        // An existing copy is reused, so a later change to the asset is not picked up until this
        // file is removed.
        if( !localCache.exists() ){
            // copy secondary.jar from assets to the local folder
            OutputStream output = null;
            BufferedInputStream input = null;
            try{
                input = new BufferedInputStream( GameActivity.getInstance().getAssets().open( "secondary.jar" ) );
                output = new BufferedOutputStream(new FileOutputStream( localCache ));
                byte[] buf = new byte[BUF_SIZE];
                int read;
                // read returns -1 at the end of the stream, which ends the loop.
                for(;(read = input.read( buf,0,BUF_SIZE )) > 0;){
                    output.write( buf,0,read );
                }
                output.close();
                input.close();
            }catch (IOException iox){
                // A copy that fails partway deletes its partial file, so a later call copies
                // again.
                iox.printStackTrace();
                if( output != null ){
                    try{
                        output.close();
                    }catch (IOException iox2){
                        iox2.printStackTrace();
                    }
                }
                if( input != null ){
                    try{
                        input.close();
                    }catch (IOException iox2){
                        iox2.printStackTrace();
                    }
                }
                localCache.delete();
            }
        }
        final File secDexOut = GameActivity.getInstance().getDir( "outdex", 0 );//ContextWrapper's method

        // The game's class loader is the parent, and the loader is kept in a static field so
        // SetClassLoaderToCurrentThread can install it later.
        RexRacoonExtension.loader = new RexRacoonExtensionClassLoader(localCache.getAbsolutePath() //where we cached it
                    , secDexOut.getAbsolutePath() //where to put odex created from target dex
                    , null // keep original library path
                    , GameActivity.getInstance().getClassLoader() );

    }


    public static void SetClassLoaderToCurrentThread() {
        // Only the calling thread is affected; called before Init, this sets a null context
        // loader.
        Thread.currentThread().setContextClassLoader(loader);
    }

    public static void Mute()
    {
        AudioManager mAudioManager;

        if( GameActivity.getInstance() != null ) {

            // Each of the five streams is muted separately; Unmute reverses exactly the same five.
            mAudioManager = (AudioManager) GameActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setStreamMute( AudioManager.STREAM_NOTIFICATION, true );
            mAudioManager.setStreamMute( AudioManager.STREAM_ALARM, true );
            mAudioManager.setStreamMute( AudioManager.STREAM_MUSIC, true );
            mAudioManager.setStreamMute( AudioManager.STREAM_RING, true );
            mAudioManager.setStreamMute( AudioManager.STREAM_SYSTEM, true );
        }
    }

    public static void Unmute()
    {
        AudioManager mAudioManager;

        if( GameActivity.getInstance() != null ) {

            mAudioManager = (AudioManager) GameActivity.getInstance().getSystemService(Context.AUDIO_SERVICE);
            mAudioManager.setStreamMute( AudioManager.STREAM_NOTIFICATION, false );
            mAudioManager.setStreamMute( AudioManager.STREAM_ALARM, false );
            mAudioManager.setStreamMute( AudioManager.STREAM_MUSIC, false );
            mAudioManager.setStreamMute( AudioManager.STREAM_RING, false );
            mAudioManager.setStreamMute( AudioManager.STREAM_SYSTEM, false );
        }
    }


    public static boolean Reachable()
    {
        if( GameActivity.getInstance() != null ) {

            ConnectivityManager conMan = (ConnectivityManager) GameActivity.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
            if( conMan != null ) {

                // True as soon as any listed network reports CONNECTED; a null list or a missing
                // connectivity service counts as not reachable.
                NetworkInfo[] networkInfoList = conMan.getAllNetworkInfo();
                if (networkInfoList != null) {
                    for (int i = 0; i < networkInfoList.length; i++) {
                        if (networkInfoList[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }
}
