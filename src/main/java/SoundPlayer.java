/*
 * Wraps two JSR-135 players: a WAV player made once in the constructor from /mid/sd.wav, and a
 * MIDI player that playMidi replaces for each id. Whenever a player is set up or setVolume is
 * called, the volume is applied to both. startMidi acts only on a player left by playMidi.
 * stopMidi and stopAll keep their players for reuse, while closeMidi and playMidi close the MIDI
 * one and drop it. Media errors are caught and mostly ignored.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 用于播放系统音效
public class SoundPlayer {

  public final static byte SFX_START = 1;
  public final static byte SFX_GOOD = 2;
  public final static byte SFX_PERFECT = 3;
  public final static byte SFX_TAP = 4;
  public final static byte SFX_END = 5;
  public final static byte SFX_MISS = 6;
  public static final byte SFX_FAIL = 7;

  Player wavPlayer; // mid/sd.wav
  Player midPlayer; // mid/<id>.mid
  GameCanvas canvas;

  public SoundPlayer(GameCanvas canvas){
    this.canvas = canvas;
    try {
      // If creation fails, the error is ignored and wavPlayer stays null; the other methods check
      // for null or catch the exception.
      wavPlayer = Manager.createPlayer(getClass().getResourceAsStream("/mid/sd.wav"), "audio/x-wav");
      wavPlayer.setLoopCount(1);
      setVolume(this.canvas.keyData.volume);
    } catch(MediaException e) {
    } catch(IOException e) {
    }
  }

  /**
   * 设置 MIDI 与 WAV 播放器的音量。
   * @param vol
   */
  public void setVolume(byte vol){
    // 先更新 MIDI 播放器音量
    if(midPlayer != null) {
      try {
        // setLevel takes 0 to 100. A player without a VolumeControl is skipped.
        VolumeControl volCtrl = (VolumeControl)midPlayer.getControl("VolumeControl");
        if(volCtrl != null) volCtrl.setLevel(vol);
      } catch(Exception e){}
    }

    // 再更新 WAV 播放器音量
    if(wavPlayer != null) {
      try {
        VolumeControl volCtrl = (VolumeControl)wavPlayer.getControl("VolumeControl");
        if(volCtrl != null) volCtrl.setLevel(vol);
      } catch(Exception e){}
    }
  }

  public void stopAll(){
    try {
      if(midPlayer != null) {
          midPlayer.stop();
          midPlayer.deallocate();
      }
      // Players are deallocated but kept, so they can be started again.
      if(wavPlayer != null) {
          wavPlayer.stop();
          wavPlayer.deallocate();
      }
    } catch(MediaException e) {
    }
  }

  public void closeMidi(){
    try {
      if(midPlayer != null) {
          midPlayer.stop();
          midPlayer.deallocate();
          midPlayer.close();
          midPlayer = null;
      }
    } catch(Exception e) {
      // A jingle that has ended may already be closed, and stop() then throws IllegalStateException.
    }
  }

  public boolean isWavPlaying(){
    try {
      // Any exception, such as from a null player, gives false.
      return canvas.sound.wavPlayer.getState() != Player.STARTED;
    } catch (Exception e){}
    return false;
  }

  public boolean isMidiPlaying(){
    try {
      return canvas.sound.midPlayer.getState() != Player.STARTED;
    } catch (Exception e){}
    return false;
  }

  /**
   * 关闭当前的 MIDI 播放器，并为指定 ID 创建新的播放器。
   * @param id 音乐文件的ID（对应 /mid/<id>.mid）
   * @param loopCount 循环播放次数，-1 表示无限循环
   */
  public void playMidi(byte id, int loopCount){
    // The old MIDI player is closed before a new one is made, and errors while closing are
    // ignored.
    if(midPlayer != null) {
      try {
          midPlayer.stop();
          midPlayer.deallocate();
          midPlayer.close();
      } catch(Exception e) {}
      midPlayer = null;
    }
    try
    {
      midPlayer = Manager.createPlayer(getClass().getResourceAsStream("/mid/" + id + ".mid"), "audio/midi");
      midPlayer.prefetch();
      midPlayer.realize();
      midPlayer.setLoopCount(loopCount);
      // A new player starts at its default level, so the stored volume is applied again.
      setVolume(this.canvas.keyData.volume);
    } catch(MediaException e) {
      e.printStackTrace();
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  public void rewind(){
  }

  public void startMidi(){
    try {
      // playMidi leaves midPlayer null when the player could not be made.
      if(midPlayer != null) {
          // stop() keeps the media position, so start() continues from it.
          midPlayer.stop();
          midPlayer.start();
      }
    } catch(MediaException e) {
    }
  }

  public void stopMidi(){
    try {
      if(midPlayer != null) {
          midPlayer.stop();
          midPlayer.deallocate();
      }
    } catch(MediaException e) {
    }
  }
}
