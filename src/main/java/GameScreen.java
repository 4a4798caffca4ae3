/*
 * Runs one play session of a five-lane rhythm game. reset rewinds the song and clears note states.
 * update is then called each frame: it counts down 59 frames before starting the music, reads keys
 * and calls render. render turns offsetTime into the song clock timeNow and draws the falling
 * notes from startIndex on. It also judges the note in the held lane as perfect, good or missed
 * and adds score and combo to canvas.keyData. setLane feeds touches into the same laneHeld and
 * targetLane pair that checkKeys fills, and render clears it each frame. loadImages must run
 * before render.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public class GameScreen {

  /**
   * Frame counter of the judgement sprite animation. A hit or miss sets it to 2, and render moves
   * it by stepDir up to 11 and back to 0.
   */
  byte comboStep;
  byte stepDir;
  int comboCount;
  boolean paused = false;
  Image background;
  Image greenButton;
  Image redButton;
  Image character;
  Image hitBar;
  Image lightImage;
  Image lineImage;
  Image numImage1;
  Image numImage2;
  Image pad1;
  Image pad2;
  boolean hasAllKeys = false;
  boolean flashing;
  byte flashTimer;
  byte dodgeFlag;
  byte lane;
  /**
   * Index of the last note found past the miss line; render starts its scan here, so earlier notes
   * are neither drawn nor judged again.
   */
  int startIndex;
  byte targetLane;
  boolean laneHeld;
  GameCanvas canvas;
  byte spare;
  long pauseStart;
  int barHeight;
  int barWidth;
  byte lastKind;
  int endTimer;
  int maxRow;
  long timeNow;
  /**
   * System time of song time zero, set when the countdown ends and again by pauseAudio; render
   * derives timeNow from it.
   */
  long offsetTime;
  int countdown;

  public GameScreen(GameCanvas canvas){
    this.canvas = canvas;
    // Rows visible above the hit line, each fallSpeed pixels and 30 ms tall. For example,
    // bottomY 164 and fallSpeed 6 give 28.
    maxRow = GameConfig.bottomY / GameConfig.fallSpeed + 1;
    // The pause box is one text line plus 16 px wide and four font lines plus 16 px high, sized
    // for the four notice lines drawn by render.
    barWidth = GameConfig.font.stringWidth("返回主菜单是") + 16;
    barHeight = 4 * GameConfig.font.getHeight() + 16;
  }

  public void reset(){
    // With no song loaded nothing is reset, so the previous session state stays.
    if(canvas.song == null){
      System.out.println("vospvf is null");
      return;
    } 
    canvas.song.stop();
    try {
      // The music starts again from the top, together with the notes.
      canvas.song.player.setMediaTime(0);
    } catch(MediaException e) {
    }
    // update decrements before render, so render first sees 58, and countdown / 15 then shows 3, 2
    // and 1.
    countdown = 59;
    endTimer = 0;
    timeNow = -120L;
    flashTimer = 0;
    dodgeFlag = 0;
    flashing = false;
    comboStep = 9;
    stepDir = 0;
    lastKind = -1;
    comboCount = 0;
    startIndex = 0;
    laneHeld = false;
    targetLane = -1;
    offsetTime = 0L;
    // startIndex was just set to 0, so every note goes back to unjudged.
    int size = canvas.song.entries.size();
    for(int i = startIndex; i < size; i++){
      ((Note)canvas.song.entries.elementAt(i)).state = 0;
    }
    canvas.resetKeys();
    paused = false;
    // Number keys act as extra lane keys only when the five lane keys are the default left, up,
    // fire, down, right layout.
    if(Keys.keyCodes[0] == GameCanvas.ACTION_LEFT && Keys.keyCodes[1] == GameCanvas.ACTION_UP && Keys.keyCodes[2] == GameCanvas.ACTION_FIRE
        && Keys.keyCodes[3] == GameCanvas.ACTION_DOWN && Keys.keyCodes[4] == GameCanvas.ACTION_RIGHT)
      hasAllKeys = true;
    else
      hasAllKeys = false;
    canvas.setHints("重新开始", "退出");
  }

  /**
   * Marks the notes after index i that share time and scores each one: 40 as perfect for mark 1,
   * otherwise 20, plus one combo. It stops at the first note with another time. For a three-note
   * perfect chord, the two non-head notes add 80 and two combo.
   */
  private void markRange(int i, int time, byte mark){
    int nextIndex;
    for(nextIndex = i; nextIndex + 1 < canvas.song.entries.size();){
      nextIndex++;
      Note note = (Note)canvas.song.entries.elementAt(nextIndex);
      if(note.time != time)
        break;
      note.state = mark;
      if(mark == 1){
        canvas.keyData.perfectCount++;
        comboCount++;
        canvas.keyData.score += 40;
      } else {
        canvas.keyData.hitCount++;
        comboCount++;
        canvas.keyData.score += 20;
      }
    }
  }

  /**
   * Drops the image references, so loadImages must run again before the next render.
   */
  public void clearImages(){
    greenButton = null;
    background = null;
    lightImage = null;
    pad1 = null;
    pad2 = null;
    lineImage = null;
    character = null;
    numImage1 = null;
    numImage2 = null;
    hitBar = null;
    redButton = null;
  }

  private boolean checkKeys(){
    // The left soft key does nothing while paused. The right one clears the score data before
    // restarting.
    if(canvas.checkKeyState(GameCanvas.KEY_SOFT_LEFT_MASK, true)) {
      if(!paused){
        canvas.song.stop();
        return true;
      }
    } else if(canvas.checkKeyState(GameCanvas.KEY_SOFT_RIGHT_MASK, true)) {
      canvas.keyData.prepareSong();
      reset();
    }
    // laneHeld is cleared once render has judged and drawn it, so it holds only the keys down this
    // frame and a touch (setLane) since the last one. When several lane keys are down, the highest
    // lane index wins.
    for(int i1 = 0; i1 < 5; i1++){
      if(canvas.checkKeyMask(Keys.keyCodes[i1], false)){
        laneHeld = true;
        targetLane = (byte)i1;
      }
    }
    // Only one number key counts, checked in the order 4, 2, 5, 8, 6, and it overrides a lane
    // chosen by the loop above.
    if(hasAllKeys){
      if(canvas.checkKeyMask(GameCanvas.KEY_NUM4, false)){
        laneHeld = true;
        targetLane = 0;
      } else {
        if(canvas.checkKeyMask(GameCanvas.KEY_NUM2, false)){
          laneHeld = true;
          targetLane = 1;
        } else {
          if(canvas.checkKeyMask(GameCanvas.KEY_NUM5, false)){
            laneHeld = true;
            targetLane = 2;
          } else {
            if(canvas.checkKeyMask(GameCanvas.KEY_NUM8, false)){
              laneHeld = true;
              targetLane = 3;
            } else {
              if(canvas.checkKeyMask(GameCanvas.KEY_NUM6, false)){
                laneHeld = true;
                targetLane = 4;
              }
            }
          }
        }
      }
    }
    return false;
  }

  // 根据触点的横坐标选择所在的列
  void setLane(int x, int y){
    // Touches above y 28 release the lane instead. An x outside the screen sets laneHeld but keeps
    // the previous targetLane.
    if(y >= 28) {
      laneHeld = true;
      // A touch exactly on a lane border selects the lane to its right.
      if(x >= 0 && x < GameConfig.screenWidth / 5)
        targetLane = 0;
      else if(x >= GameConfig.screenWidth / 5 && x < 2 * GameConfig.screenWidth / 5)
        targetLane = 1;
      else if(x >= 2 * GameConfig.screenWidth / 5 && x < 3 * GameConfig.screenWidth / 5)
        targetLane = 2;
      else if(x >= 3 * GameConfig.screenWidth / 5 && x < 4 * GameConfig.screenWidth / 5)
        targetLane = 3;
      else if(x >= 4 * GameConfig.screenWidth / 5 && x < GameConfig.screenWidth)
        targetLane = 4;
    } else {
      laneHeld = false;
    }
  }

  /**
   * Draws judgement sprite lane (0 perfect, 2 good, 3 miss, 1 beside the combo count) centred
   * horizontally. padLayout holds five ints per kind: source y, width, height and, at offset 4,
   * destination y.
   */
  private void drawPad(byte lane){
    Draw.drawClipped(canvas.graphics, character, 0, GameConfig.padLayout[5 * lane], (GameConfig.screenWidth - GameConfig.padLayout[5 * lane  + 1]) >> 1 , GameConfig.padLayout[5 * lane + 4], GameConfig.padLayout[5 * lane + 1], GameConfig.padLayout[5 * lane + 2]);
  }

  /**
   * Draws value centered, one 20-pixel cell per digit. For example, 345 starts at (screenWidth -
   * 60) / 2; 0 still draws one digit.
   */
  private void drawScore(int value){
    // Leaves divisor at 10^digits so the loop below takes digits from the left: for 345, divisor
    // goes 1000, 100, 10, 1.
    int digits = 1;
    int divisor = 10;
    while(value / divisor != 0){
      digits++;
      divisor *= 10;
    }
    int left = (GameConfig.screenWidth - digits * 20) / 2;
    for(int digit = 0; digit < digits; digit++){
      divisor /= 10;
      // Each digit is a 20 by 23 cell of numImage2 with a 14 by 17 cell of numImage1 laid 3 pixels
      // in on top.
      Draw.drawClipped(canvas.graphics, numImage2, 20 * (value / divisor), 0, left + 20 * digit, 83, 20, 23);
      Draw.drawClipped(canvas.graphics, numImage1, 14 * (value / divisor), 0, left + 20 * digit + 3, 86, 14, 17);
      value %= divisor;
    }
  }

  /**
   * True only when the next note has the same time, which makes note i a chord head.
   */
  private boolean hasNextAt(int i, int time){
    if(i + 1 >= canvas.song.entries.size())
      return false;
    Note note = (Note)canvas.song.entries.elementAt(i + 1);
    if(note.time != time)
      return false;
    return true;
  }

  /**
   * If a load fails, the images before it stay loaded and the rest keep their old values.
   */
  public void loadImages(){
    try {
      greenButton = Image.createImage("/greenbtn.png");
      background = Image.createImage("/bg.png");
      lightImage = Image.createImage("/light.png");
      pad1 = Image.createImage("/pad1.png");
      pad2 = Image.createImage("/pad2.png");
      lineImage = Image.createImage("/line.png");
      character = Image.createImage("/gameChar.png");
      numImage1 = Image.createImage("/num1.png");
      numImage2 = Image.createImage("/num2.png");
      hitBar = Image.createImage("/hitBar.png");
      redButton = Image.createImage("/redbtn.png");
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public byte render() {
    canvas.graphics.drawImage(background, 0, 0, 20);
    for(int i = 0; i < 6; i++){
      canvas.graphics.drawImage(lineImage, -1 + (i * GameConfig.screenWidth) / 5, 0, 20);
    }
    // flashTimer rises to 3 over three frames while flashing, then counts back down; the light
    // shows while it is above 0.
    if(flashing && flashTimer < 3){
      flashTimer += 1;
      if(flashTimer == 3){
        flashing = false;
      }
    } else if(flashTimer > 0){
      flashTimer -= 1;
    }
    if(flashTimer > 0){
      canvas.graphics.drawImage(lightImage, 1 + lane * (GameConfig.screenWidth) / 5, -65, 20);
    }
    if(!paused) {
      if(countdown > 0){
        // Counts up 30 ms a frame. Countdown 1 gives -150, which meets the -120 shift used once
        // the music plays.
        timeNow = (-countdown * 30) - 120;
      } else if(offsetTime == 0L){
        timeNow -= 120;
      } else {
        timeNow = System.currentTimeMillis() - offsetTime;
        timeNow -= 120L;
      }
      // endTimer counts frames after the end is detected, and the session leaves after 30 of them.
      if(endTimer > 0) {
        endTimer++;
          if(endTimer > 30) {
            endTimer = 0;
            canvas.setHints("", "");
            return GameCanvas.STATE_SCREEN;
          }
      }
      // Integer division makes this 0 anywhere within a second of song.duration, which starts the
      // 30-frame end timer.
      long timeDiff = (canvas.song.duration - timeNow) / 1000L;
      if(timeDiff == 0 && endTimer == 0){
        endTimer = 1;
      }
    }
    int size = canvas.song.entries.size();
    int chordIndex = -1;
    int chordTime = -1;
    // The scan stops at the first note more than maxRow rows away, so entries after it are not
    // drawn or judged this frame.
    for(int i = startIndex; i < size; i++){
      Note note = (Note)canvas.song.entries.elementAt(i);
      // The first of the notes that share a time is the red chord note, and only it is judged.
      if(note.time != chordTime && hasNextAt(i, note.time)){
        chordIndex = i;
        chordTime = note.time;
      }
      // 音符时间与当前时间之差，每 30 毫秒算一行
      long timeDiff = note.time - timeNow + 20;
      int row = (int)(timeDiff / 30L);
      if(row >= -1 && row < maxRow) {
        // 从命中线向上按时间差偏移绘制音符
        canvas.graphics.drawImage(chordIndex == i ? redButton : greenButton, note.lane * (GameConfig.screenWidth / 5) + 1, GameConfig.bottomY - (int)((timeDiff * GameConfig.fallSpeed) / 30L) - 10, 20);
        System.out.println(" Y: " + (GameConfig.bottomY - (int)((timeDiff * GameConfig.fallSpeed) / 30L) - 10) + " temp: " + row);
      } else if(row > maxRow) {
        break;
      }
      // Only a chord head or a note outside the current chord is judged; the other chord notes are
      // scored through markRange.
      if(!paused && (chordIndex == i || note.time != chordTime)){
        // 已越过命中线：未处理的音符记为漏击
        if(row < -4){
          startIndex = i;
          if(note.state == 0) {
            note.state = 4;
            comboStep = 2;
            stepDir = 1;
            lastKind = 3;
            canvas.keyData.missCount++;
            comboCount = 0;
          }
        } else if(row >= -4 && row < 2){
          // 完美判定范围
          if(note.state == 0 && laneHeld && note.lane == targetLane) {
            note.state = 1;
            flashing = true;
            flashTimer = 0;
            lane = targetLane;
            comboStep = 2;
            stepDir = 1;
            lastKind = 0;
            canvas.keyData.perfectCount++;
            comboCount++;
            // A hit that continues a combo gets 10 more: 50 rather than 40 here, and 30 rather
            // than 20 for good.
            if(comboCount > 1) {
              canvas.keyData.score += 50;
            } else {
              canvas.keyData.score += 40;
            }
            if(chordIndex == i)
              markRange(i, note.time, (byte)1);
          }
        // 良好判定范围
        } else if(row >= -4 && row < 3){
          if(note.state == 0 && laneHeld && note.lane == targetLane) {
            note.state = 3;
            flashing = true;
            dodgeFlag = 1;
            lane = targetLane;
            comboStep = 2;
            stepDir = 1;
            lastKind = 2;
            canvas.keyData.hitCount++;
            comboCount++;
            if(comboCount > 1) {
              canvas.keyData.score += 30;
            } else {
              canvas.keyData.score += 20;
            }
            if(chordIndex == i)
              markRange(i, note.time, (byte)3);
          }
        }
      }
    }
    // Repaints the background strip below bottomY, covering notes drawn past it before the hit bar
    // and pads go on top.
    Draw.drawClipped(canvas.graphics, background, 0, GameConfig.bottomY, 0, GameConfig.bottomY, GameConfig.screenWidth, 40);
    canvas.graphics.drawImage(hitBar, 0, GameConfig.bottomY - 10, 20);
    for(int laneIdx = 0; laneIdx < 5; laneIdx++){
      if(laneHeld && laneIdx == targetLane){
        canvas.graphics.drawImage(pad2, laneIdx * GameConfig.screenWidth / 5 + 2, GameConfig.bottomY + 20, 36);
      } else {
        canvas.graphics.drawImage(pad1, laneIdx * GameConfig.screenWidth / 5 + 1, GameConfig.bottomY + 20, 36);
      }
    }
    laneHeld = false;
    if(Keys.showKeys){
      int temp = GameConfig.screenWidth / 5;
      for(int i = 0; i < 5; i++){
        Draw.drawShadowText(canvas.graphics, 0xFFDD00, 0, Draw.keyName(Keys.keyCodes[i]), (i * temp) + (temp / 2), GameConfig.bottomY + 23, 33);
      }
    }
    canvas.graphics.setColor(0xDDDDFF);
    long timeDiv = countdown > 0 ? -120L : timeNow;

    // During the countdown the clock is taken as -120. For example, duration 95000 at timeNow
    // 10000 gives 85 s, shown as 1:25.
    long timeDiffSeconds = ((canvas.song.duration - timeDiv) / 1000L)  % 60L;
    if(timeDiffSeconds < 0L){
      timeDiffSeconds = 0;
    }
    String timeDiffString;
    if(timeDiffSeconds < 10L){
      timeDiffString = "0" + timeDiffSeconds;
    } else {
      timeDiffString = "" + timeDiffSeconds;
    }
    canvas.graphics.drawString( "剩余时间:" + ((canvas.song.duration - timeDiv) / 1000L / 60L) + ":" + timeDiffString, GameConfig.screenWidth >> 1, 10, 17);

    // comboStep runs from 2 up to 11 and back to 0, about 20 frames, and then lastKind is cleared.
    // The -1 set when the countdown ends keeps the sprite hidden until the first judgement.
    if(!paused){
      if(countdown == 0){
        if(comboStep > 0){
          comboStep += stepDir;
          if(comboStep == 11){
            stepDir = -1;
          }
          drawPad(lastKind);
          if(comboCount > 1){
            drawPad((byte)1);
            drawScore(comboCount);
          }
          if(comboStep == 0){
            lastKind = -1;
          }
        }
      }
      if(countdown > 24){
        drawScore(countdown / 15);
      }
    }
    if(paused) {
      canvas.graphics.setColor(0xbbbbbb);
      canvas.graphics.fillRect((GameConfig.screenWidth - barWidth + 2) >> 1, (GameConfig.screenHeight - barHeight + 2) >> 1, barWidth - 2, barHeight - 2);
      canvas.graphics.setColor(0x10FF);
      canvas.graphics.drawRect((GameConfig.screenWidth - barWidth) >> 1, (GameConfig.screenHeight - barHeight) >> 1, barWidth, barHeight);
      canvas.graphics.setColor(0x101060);
      canvas.graphics.drawRect((GameConfig.screenWidth - barWidth + 2) >> 1, (GameConfig.screenHeight - barHeight + 2) >> 1, barWidth - 2, barHeight - 2);
      String[] string2 = { "由于意外中","断，音乐需","要从头开始","播放" };
      canvas.graphics.setColor(0xffffff);
      for(int i = 0; i < string2.length; i++){
        Draw.drawShadowText(canvas.graphics, GameConfig.COLOR_PRIMARY, GameConfig.COLOR_SECONDARY, string2[i], (GameConfig.screenWidth) >> 1, ((((GameConfig.screenHeight - barHeight) >> 1) + ((barHeight - (GameConfig.font.getHeight() * string2.length)) / 2) + (GameConfig.font.getHeight() * i))), 17);
      }
    }
    canvas.drawHints();
    return GameCanvas.STATE_NONE;
  }

  /**
   * getMediaTime is in microseconds. offsetTime is set so that now - offsetTime equals the player
   * position in milliseconds, and render rebuilds timeNow from it.
   */
  public void pauseAudio(){
    pauseStart = System.currentTimeMillis();
    canvas.song.stop();
    timeNow = canvas.song.player.getMediaTime() / 1000L;
    offsetTime = System.currentTimeMillis() - timeNow;
    try {
      canvas.song.player.setMediaTime(timeNow * 1000L);
      canvas.song.play();
    } catch(MediaException e) {
    }
  }

  /**
   * Only the change from running to paused stops the song. Passing false does not clear paused,
   * which only reset does.
   */
  public void setPaused(boolean flag){
    if(flag && !paused){
      paused = true;
      canvas.song.stop();
      pauseStart = System.currentTimeMillis();
    }
    if(paused) {
      canvas.setHints("重新开始", "");
    } else {
      canvas.setHints("重新开始", "退出");
    }
  }

  /**
   * 每帧调用：处理开场倒计时和按键，然后绘制画面。
   * @return 按下返回键时为 STATE_SCREEN，否则为 STATE_NONE
   */
  public byte update() {
    // Any exception is printed and the frame reports STATE_NONE.
    try {
      // The music and offsetTime start in the same frame, so timeNow continues from about -120.
      if(!paused && countdown > 0){
        countdown--;
        if(countdown == 0){
          comboStep = -1;
          canvas.song.play();
          offsetTime = System.currentTimeMillis();
        }
      }
      if(checkKeys()) {
        canvas.setHints("", "");
        return GameCanvas.STATE_SCREEN;
      } else {
        return render();
      }
    }catch (Exception e){
      e.printStackTrace();
    }
    return GameCanvas.STATE_NONE;
  }
}
