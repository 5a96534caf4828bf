/*
 * Provides one lazily created shared factory that picks an IMediaPlayer implementation by
 * MediaType. SoundLevelListener carries volume levels from a player to the UI.
 */
package com.cytato.livecore.wrapper;

import android.widget.FrameLayout;

import com.cytato.livecore.context.WCRSDKContext;

public class MediaFactory<T> {
  public enum MediaType {
    TAL,
    TM,
    RTC,
    ZEGO,
    AGORA
  }
  private MediaFactory() {
  }

  private static MediaFactory sInstance;

  public static MediaFactory getInstance() {
    // The second null check, inside the lock, stops two threads that both saw null from creating
    // two instances.
    if (sInstance == null) {
      synchronized (MediaFactory.class) {
        if (sInstance == null) {
          sInstance = new MediaFactory();
        }
      }
    }
    return sInstance;
  }


  public interface SoundLevelListener {
    /**
     * AgoraMediaPlayer calls this for remote speakers and onCaptureSoundLevelUpdate for the local
     * mic, each with a level from 0 to 4.
     */
    void onSoundLevelUpdate(int soundLevel);
    void onCaptureSoundLevelUpdate(int  soundLevel) ;

  }

  public IMediaPlayer createMediaPlayer(WCRSDKContext wcrsdkContext, MediaType mediaType, FrameLayout recorderLayout, FrameLayout playerLayout, IMediaCallback callback) {
    // TAL and TM have no case and return null. Each AGORA call builds a new player that creates an
    // engine and joins the channel.
    switch (mediaType) {
      case RTC:
        return new TmMediaPlayer<>(wcrsdkContext, recorderLayout,playerLayout,callback);
      case ZEGO:
        return new ZegoMediaPlayer<>(wcrsdkContext, recorderLayout,playerLayout,callback);
      case AGORA:
        return new AgoraMediaPlayer<>(wcrsdkContext, recorderLayout,playerLayout,callback);
      default:
        return null;
    }
  }
}
