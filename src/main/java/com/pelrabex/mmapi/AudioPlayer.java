package com.pelrabex.mmapi;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Plays background music for the menu, game and win screens.
 */
public final class AudioPlayer {
    
  /**
   * Created eagerly, so all three tunes are loaded and realized when the class is first used.
   */
  private static final AudioPlayer INSTANCE = new AudioPlayer();    
    
  public static final AudioPlayer getInstance() {
    return INSTANCE;
  }  
    
  /** Constants for the sounds. */
  public static final int SOUND_MENU = 0;
  public static final int SOUND_GAME = 1;
  public static final int SOUND_WIN = 2;
  private final Player game;
  private final Player menu;
  private final Player win;

  private AudioPlayer() {
    game = loadSound("/midi/game.mid", "audio/midi");
    menu = loadSound("/midi/menu.mid", "audio/midi");
    win = loadSound("/midi/win.mid", "audio/midi");
  }

  public Exception e;
  
  private Player loadSound(String path, String format) {
    try {
      Player sound = Manager.createPlayer(getClass().getResourceAsStream(path), format );
      sound.realize();
      return sound;
    } catch (Exception e) {
        // A failed load leaves that player null, and e keeps only the latest failure message.
        this.e = new Exception("Unable to load sound: " + path + "\n" + e);
      return null;
    }
  }
  /** The current sound being played. */
  private int sound = -1;
  /** The sound player. */
  private Player player;

  /** Starts the specified sound. */
  public void start( int sound ) {
    // For the same tune again, resume only if it has stopped, leaving a running tune untouched.
    if ( this.sound == sound ) {
      if( player.getState() != player.STARTED ) {
        start();
      }
      return;
    }
    stop();
    switch(sound){
        case SOUND_MENU: player = menu; break;
        case SOUND_GAME: player = game; break;
        case SOUND_WIN:  player = win; break;
    }
    // A tune that failed to load has no player: it stays silent and is not taken as playing.
    if (player != null) {
      this.sound = sound;
      start();
    }
  }
  
  private void start(){
      try {
        player.start();
      } catch( MediaException e ) {
      }
  }
  /** Stops the currently playing sound. */
  public void stop(){
      if(player != null) {
          if(player.getState() == player.STARTED) {
            try{
                player.stop();
            } catch(Exception e) {e.printStackTrace();}
          }
          // The player is not closed, so it stays realized for reuse. Clearing sound makes the
          // next start switch players even for the same tune.
          player = null;
      }
      sound = -1;
  }

  /** Closes the sound player. */
  private void close(){
    if( player != null ) {
      player.close();
      player = null;
    }
  }
}
