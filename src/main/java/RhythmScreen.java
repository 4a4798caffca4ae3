/*
 * Runs one play of a five-lane rhythm game: notes from gameCanvas.pvfFile fall toward a hit line,
 * are judged against a millisecond music clock, and feed the score and counts in
 * gameCanvas.saveData. loadImages() and reset() must run before tick(). tick() is called once per
 * frame to count down the lead-in, start the music, read input through handleInput(), and then
 * draw and judge in updateFrame(). Lane presses reach updateFrame() through doubleKeying and
 * barCount, set by handleInput() or by touch via updateLane(). tick() returns 2 when the screen
 * should end and 1 otherwise.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

public class RhythmScreen {

    byte state;
    GameCanvas gameCanvas;
    byte warningTimer;
    long pauseStart;
    byte warningMessage;
    long beatTime;
    int missTimer;
    int comboCount;
    Image beatNoteImage;
    boolean paused = false;
    Image bgImage;
    byte judgeResult;
    boolean zoomDir;
    long gameStartTime;
    boolean doubleKeyMode = false;
    byte barCount;
    byte doubleKeyResult;
    Image evaluationImage;
    Image padImage;
    Image activeBarImage;
    boolean doubleKeying;
    Image pressedPadImage;
    int totalBars;
    int dialogHeight;
    int dialogWidth;
    int currentBarIndex;
    byte goodZoneStart;
    int zoomFactor;
    byte currentBatchLane;
    Image lineImage;
    Image digitImage;
    Image digitBackImage;
    Image hitBarImage;
    Image chordNoteImage;

    public RhythmScreen(GameCanvas gamecanvas) {
        gameCanvas = gamecanvas;
        // number of note rows visible above the hit line
        zoomFactor = AppConfig.screenCenterY / AppConfig.fallSpeed + 1;
        // Sized from a fixed sample string plus 16 px and from four font lines plus 16 px,
        // matching the four-line notice drawn while paused.
        dialogWidth = AppConfig.defaultFont.stringWidth("返回主菜单是") + 16;
        dialogHeight = AppConfig.defaultFont.getHeight() * 4 + 16;
    }

    public void reset()
    {
        if(gameCanvas.pvfFile == null)
        {
            System.out.println("vospvf is null");
            return;
        }
        gameCanvas.pvfFile.stop();
        // Lead-in frames before the music starts; updateFrame() sets beatTime to -totalBars * 30 -
        // 120, which is -4290 at 139, so notes advance 30 ms per frame until tick() brings this to
        // 0.
        totalBars = 139;
        missTimer = 0;
        beatTime = -120L;
        goodZoneStart = 0;
        doubleKeyResult = 0;
        zoomDir = false;
        state = 0;
        // Only read once the lead-in ends, when tick() sets it to -1 so that no judgement sprite
        // shows before the first judged note.
        state = 9;
        warningTimer = 0;
        judgeResult = -1;
        comboCount = 0;
        currentBarIndex = 0;
        doubleKeying = false;
        barCount = -1;
        gameStartTime = 0L;
        int noteCount = gameCanvas.pvfFile.notes.size();
        for(int index = currentBarIndex; index < noteCount; index++)
            ((Note)gameCanvas.pvfFile.notes.elementAt(index)).state = 0;

        gameCanvas.clearInput();
        paused = false;
        // doubleKeyMode is on only when the five saved lane keys equal exactly these values in
        // this order; handleInput() then also maps five fixed input codes to lanes 0 to 4.
        if(gameCanvas.saveData.barPress[0] == 2048 && gameCanvas.saveData.barPress[1] == 1024 && gameCanvas.saveData.barPress[2] == 4096 && gameCanvas.saveData.barPress[3] == 16384 && gameCanvas.saveData.barPress[4] == 8192)
            doubleKeyMode = true;
        else
            doubleKeyMode = false;
        gameCanvas.setMessages("重新开始", "退出");
    }

    // marks the following notes that share the same time with the given result
    private void batchMark(int index, int time, byte result)
    {
        int current = index;
        // Notes must be sorted by time so that a chord's notes are adjacent; the scan stops at the
        // first different time. Each partner adds one to the combo and scores 40 for result 1 or
        // 20 otherwise, so a three-note chord hit in the good window gives 40 or 50 for the first
        // note plus 40 for each of the other two.
        while(current + 1 < gameCanvas.pvfFile.notes.size()) 
        {
            current++;
            Note note = (Note)gameCanvas.pvfFile.notes.elementAt(current);
            if(note.time != time)
                break;
            note.state = result;
            if(result == 1)
            {
                gameCanvas.saveData.goodCount++;
                comboCount++;
                gameCanvas.saveData.score += 40;
            } else
            {
                gameCanvas.saveData.fairCount++;
                comboCount++;
                gameCanvas.saveData.score += 20;
            }
        }
    }

    public void releaseImages()
    {
        beatNoteImage = null;
        bgImage = null;
        activeBarImage = null;
        padImage = null;
        pressedPadImage = null;
        lineImage = null;
        evaluationImage = null;
        digitImage = null;
        digitBackImage = null;
        hitBarImage = null;
        chordNoteImage = null;
    }

    private boolean handleInput()
    {
        // doubleKeying is cleared once updateFrame has judged and drawn it, so a lane counts as
        // pressed in a frame where its key is reported or after a touch (updateLane) since the last
        // one. Returns true only for the exit key while not paused, after stopping the music.
        if(gameCanvas.hasKeyPress(0x40000, true))
        {
            if(!paused)
            {
                gameCanvas.pvfFile.stop();
                return true;
            }
        } else
        if(gameCanvas.hasKeyPress(0x20000, true))
        {
            gameCanvas.saveData.clearStats();
            reset();
        }
        // Lanes are checked in order, so if several lane keys are reported together the highest
        // lane wins; the doubleKeyMode codes below are checked afterwards and take precedence.
        for(int lane = 0; lane < 5; lane++)
            if(gameCanvas.hasInput(gameCanvas.saveData.barPress[lane], false))
            {
                doubleKeying = true;
                barCount = (byte)lane;
            }

        if(doubleKeyMode)
        {
            if(gameCanvas.hasInput(16, false))
            {
                doubleKeying = true;
                barCount = 0;
            } else
            if(gameCanvas.hasInput(4, false))
            {
                doubleKeying = true;
                barCount = 1;
            } else
            if(gameCanvas.hasInput(32, false))
            {
                doubleKeying = true;
                barCount = 2;
            } else
            if(gameCanvas.hasInput(256, false))
            {
                doubleKeying = true;
                barCount = 3;
            } else
            if(gameCanvas.hasInput(64, false))
            {
                doubleKeying = true;
                barCount = 4;
            }
        }
        return false;
    }

    void updateLane(int x, int y)
    {
        // Touch input below y 28 selects the lane under x, each screenWidth/5 wide. A point
        // exactly on a boundary, e.g. x = 48 on a 240 px screen, selects the lane to its right.
        if(y >= 28)
        {
            doubleKeying = true;
            if(x >= 0 && x < AppConfig.screenWidth / 5)
                barCount = 0;
            else
            if(x >= AppConfig.screenWidth / 5 && x < (AppConfig.screenWidth * 2) / 5)
                barCount = 1;
            else
            if(x >= (AppConfig.screenWidth * 2) / 5 && x < (AppConfig.screenWidth * 3) / 5)
                barCount = 2;
            else
            if(x >= (AppConfig.screenWidth * 3) / 5 && x < (AppConfig.screenWidth * 4) / 5)
                barCount = 3;
            else
            if(x >= (AppConfig.screenWidth * 4) / 5 && x < AppConfig.screenWidth)
                barCount = 4;
        } else
        {
            doubleKeying = false;
        }
    }

    private void drawEvaluation(byte kind)
    {
        // Kind picks five entries of EFFECT_LAYOUT: entry 0 is the source y in the sheet, entries
        // 1 and 2 the width and height, and entry 4 the screen y. Because >> binds looser than -,
        // x is (screenWidth - width) / 2, which centres the sprite.
        GraphicsUtil.drawClippedImage(gameCanvas.graphics, evaluationImage, 0, AppConfig.EFFECT_LAYOUT[5 * kind], AppConfig.screenWidth - AppConfig.EFFECT_LAYOUT[5 * kind + 1] >> 1, AppConfig.EFFECT_LAYOUT[5 * kind + 4], AppConfig.EFFECT_LAYOUT[5 * kind + 1], AppConfig.EFFECT_LAYOUT[5 * kind + 2]);
    }

    private void drawDigits(int value)
    {
        int digits = 1;
        int divisor;
        // Counts digits by growing divisor until value / divisor is 0; e.g. 305 gives 3 digits and
        // leaves divisor at 1000, which the loop below divides back down to pick 3, 0 and 5, each
        // in a centred 20 px cell.
        for(divisor = 10; value / divisor != 0; divisor *= 10)
            digits++;

        int left = (AppConfig.screenWidth - digits * 20) / 2;
        for(int position = 0; position < digits; position++)
        {
            divisor /= 10;
            GraphicsUtil.drawClippedImage(gameCanvas.graphics, digitBackImage, 20 * (value / divisor), 0, left + 20 * position, 83, 20, 23);
            GraphicsUtil.drawClippedImage(gameCanvas.graphics, digitImage, 14 * (value / divisor), 0, (left + 20 * position) + 3, 86, 14, 17);
            value %= divisor;
        }

    }

    private boolean hasBatchPartners(int index, int time)
    {
        int next = index;
        if(next + 1 >= gameCanvas.pvfFile.notes.size())
        {
            return false;
        } else
        {
            next++;
            if(((Note)gameCanvas.pvfFile.notes.elementAt(next)).time == time)
                return true;
            return false;
        }
    }

    public void loadImages()
    {
        // An IOException stops loading at the failing file: images loaded before it are kept,
        // while it and later ones keep their previous values.
        try
        {
            beatNoteImage = Image.createImage("/greenbtn.png");
            bgImage = Image.createImage("/bg.png");
            activeBarImage = Image.createImage("/light.png");
            padImage = Image.createImage("/pad1.png");
            pressedPadImage = Image.createImage("/pad2.png");
            lineImage = Image.createImage("/line.png");
            evaluationImage = Image.createImage("/gameChar.png");
            digitImage = Image.createImage("/num1.png");
            digitBackImage = Image.createImage("/num2.png");
            hitBarImage = Image.createImage("/hitBar.png");
            chordNoteImage = Image.createImage("/redbtn.png");
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    public byte updateFrame()
    {
        gameCanvas.graphics.drawImage(bgImage, 0, 0, 20);
        for(int line = 0; line < 6; line++)
            gameCanvas.graphics.drawImage(lineImage, -1 + line * AppConfig.screenWidth / 5, 0, 20);

        // flash of the lane light after a hit
        if(zoomDir && goodZoneStart < 3)
        {
            if(++goodZoneStart == 3)
                zoomDir = false;
        } else
        if(goodZoneStart > 0)
            goodZoneStart--;
        // The light is drawn goodZoneStart times over itself, so after a hit it builds over three
        // frames with 1, 2 and 3 layers, then fades with 2, 1 and 0.
        for(int layer = 0; layer < goodZoneStart; layer++)
            gameCanvas.graphics.drawImage(activeBarImage, 1 + currentBatchLane * AppConfig.screenWidth / 5, -20, 20);

        if(!paused)
        {
            // Before the music starts, beatTime follows the lead-in counter; afterwards it is
            // wall-clock time since gameStartTime. Every path keeps it 120 ms behind, e.g. -150 at
            // totalBars 1, then about -120 on the first frame with music, so the clock does not
            // jump.
            if(totalBars > 0)
            {
                beatTime = -totalBars * 30 - 120;
            } else
            if(gameStartTime == 0L)
            {
                beatTime -= 120L;
            } else
            {
                beatTime = System.currentTimeMillis() - gameStartTime;
                beatTime -= 120L;
            }
            if(missTimer > 0)
            {
                missTimer++;
                if(missTimer > 30)
                {
                    missTimer = 0;
                    gameCanvas.setMessages("", "");
                    return 2;
                }
            }
            // Fires once less than a second of song remains (the division gives 0 for -999 to 999
            // ms); missTimer then counts 30 more frames before this method returns 2.
            if((gameCanvas.pvfFile.songLength - beatTime) / 1000L == 0L && missTimer == 0)
            {
                missTimer = 1;
            }
        }
        int noteCount = gameCanvas.pvfFile.notes.size();
        int batchTime = -1;
        int batchIndex = -1;
        for(int index = currentBarIndex; index < noteCount; index++)
        {
            Note note = (Note)gameCanvas.pvfFile.notes.elementAt(index);
            // Distance ahead of the hit line in ms; each 30 ms is one row of fallSpeed pixels.
            // Division truncates toward zero, so row 0 covers distance -29..29 and row 1 covers
            // 30..59.
            long distance = note.time - beatTime + 10L;
            int row = (int)(distance / 30L);
            // Rows -1 to zoomFactor - 1 are drawn; the loop stops at the first note more than
            // zoomFactor rows ahead, so later notes are not visited this frame.
            if(-1 <= row && row < zoomFactor)
            {
                // The first note of a same-time group uses the chord image and is recorded in
                // batchIndex and batchTime; its partners get the plain image. y uses the same -10
                // offset as the hit bar, so a note at distance 0 is drawn on the bar.
                if(note.time != batchTime && hasBatchPartners(index, note.time))
                {
                    gameCanvas.graphics.drawImage(chordNoteImage, note.lane * (AppConfig.screenWidth / 5) + 1, AppConfig.screenCenterY - (int)(distance * AppConfig.fallSpeed / 30L) - 10, 20);
                    batchIndex = index;
                    batchTime = note.time;
                } else
                {
                    gameCanvas.graphics.drawImage(beatNoteImage, note.lane * (AppConfig.screenWidth / 5) + 1, AppConfig.screenCenterY - (int)(distance * AppConfig.fallSpeed / 30L) - 10, 20);
                    System.out.println(" Y: " + (AppConfig.screenCenterY - (int)(distance * AppConfig.fallSpeed / 30L) - 10));
                }
            } else
            if(row > zoomFactor)
                break;
            // Only a chord's first note and notes outside a chord are judged; partners take the
            // first note's result through batchMark() on a hit.
            if(!paused && (batchIndex == index || note.time != batchTime))
                if(row < 0)
                {
                    currentBarIndex = index;
                    if(note.state == 0)
                    {
                        note.state = 4;
                        state = 2;
                        warningTimer = 1;
                        judgeResult = 3;
                        gameCanvas.saveData.missCount++;
                        comboCount = 0;
                    }
                } else
                if(row > 0 && row < 2)
                {
                    if(note.state == 0 && doubleKeying && note.lane == barCount)
                    {
                        note.state = 1;
                        zoomDir = true;
                        goodZoneStart = 0;
                        currentBatchLane = barCount;
                        state = 2;
                        warningTimer = 1;
                        judgeResult = 0;
                        gameCanvas.saveData.goodCount++;
                        comboCount++;
                        if(comboCount > 1)
                            gameCanvas.saveData.score += 50;
                        else
                            gameCanvas.saveData.score += 40;
                        if(batchIndex == index)
                            batchMark(index, note.time, (byte)1);
                    }
                } else
                if(row >= 0 && row < 3)
                {
                    if(note.state == 0 && doubleKeying && note.lane == barCount)
                    {
                        note.state = 3;
                        zoomDir = true;
                        doubleKeyResult = 1;
                        currentBatchLane = barCount;
                        state = 2;
                        warningTimer = 1;
                        judgeResult = 2;
                        gameCanvas.saveData.fairCount++;
                        comboCount++;
                        if(comboCount > 1)
                            gameCanvas.saveData.score += 30;
                        else
                            gameCanvas.saveData.score += 20;
                        if(batchIndex == index)
                            batchMark(index, note.time, (byte)3);
                    }
                }
        }

        gameCanvas.graphics.drawImage(hitBarImage, 0, AppConfig.screenCenterY - 10, 20);
        // Repaints 40 px of background from the hit line down, covering notes drawn just below it,
        // before the pads are drawn over that band with anchor 36, bottom and left.
        GraphicsUtil.drawClippedImage(gameCanvas.graphics, bgImage, 0, AppConfig.screenCenterY, 0, AppConfig.screenCenterY, AppConfig.screenWidth, 40);
        for(int lane = 0; lane < 5; lane++)
            if(doubleKeying && lane == barCount)
                gameCanvas.graphics.drawImage(pressedPadImage, (lane * AppConfig.screenWidth) / 5 + 2, AppConfig.screenCenterY + 20, 36);
            else
                gameCanvas.graphics.drawImage(padImage, 1 + (lane * AppConfig.screenWidth) / 5, AppConfig.screenCenterY + 20, 36);
        doubleKeying = false;

        if(gameCanvas.saveData.isLoaded)
        {
            int laneWidth = AppConfig.screenWidth / 5;
            for(int lane = 0; lane < 5; lane++)
                GraphicsUtil.drawShadowString(gameCanvas.graphics, 0xffdd00, 0, GraphicsUtil.keyToText(gameCanvas.saveData.barPress[lane]), lane * laneWidth + laneWidth / 2, AppConfig.screenCenterY + 13, 33);

        }
        gameCanvas.graphics.setColor(0xddddff);
        // During the lead-in the clock counts as -120, so the time left shows the song length plus
        // 120 ms; e.g. songLength 95000 and beatTime 4880 leave 90 s, shown as 1:30.
        long elapsed = totalBars <= 0 ? beatTime : -120L;
        long seconds = ((gameCanvas.pvfFile.songLength - elapsed) / 1000L) % 60L;
        String s = seconds < 10L ? (new StringBuffer()).append("0").append(seconds).toString() : (new StringBuffer()).append("").append(seconds).toString();
        gameCanvas.graphics.drawString((new StringBuffer("剩余时间:")).append(((gameCanvas.pvfFile.songLength - elapsed) / 1000L) / 60L).append(":").append(s).toString(), AppConfig.screenWidth >> 1, 10, 17);
        if(!paused)
        {
            // Judgement sprites animate only after the lead-in: state rises by 1 per frame from 2
            // to 11, then falls to 0, about 20 frames in all, and judgeResult is cleared at 0. A
            // combo above 1 also draws sprite kind 1 and the count.
            if(totalBars == 0 && state > 0)
            {
                state += warningTimer;
                if(state == 11)
                    warningTimer = -1;
                drawEvaluation(judgeResult);
                if(comboCount > 1)
                {
                    drawEvaluation((byte)1);
                    drawDigits(comboCount);
                }
                if(state == 0)
                    judgeResult = -1;
            }
            if(totalBars > 50)
                drawDigits((totalBars - 20) / 30);
        }
        if(paused)
        {
            gameCanvas.graphics.setColor(0xbbbbbb);
            // The >> binds looser than + and -, so the boxes are centred: with width 240 and
            // dialogWidth 100, the outer frame starts at x 70 and the inner fill at 71, 98 px
            // wide.
            gameCanvas.graphics.fillRect(AppConfig.screenWidth - dialogWidth + 2 >> 1, AppConfig.screenHeight - dialogHeight + 2 >> 1, dialogWidth - 2, dialogHeight - 2);
            gameCanvas.graphics.setColor(0x10ff);
            gameCanvas.graphics.drawRect(AppConfig.screenWidth - dialogWidth >> 1, AppConfig.screenHeight - dialogHeight >> 1, dialogWidth, dialogHeight);
            gameCanvas.graphics.setColor(0x101060);
            gameCanvas.graphics.drawRect(AppConfig.screenWidth - dialogWidth + 2 >> 1, AppConfig.screenHeight - dialogHeight + 2 >> 1, dialogWidth - 2, dialogHeight - 2);
            String as[] = {
                "由于意外中", "断，音乐需", "要从头开始", "播放"
            };
            gameCanvas.graphics.setColor(0xffffff);
            for(int line = 0; line < as.length; line++)
                GraphicsUtil.drawShadowString(gameCanvas.graphics, 0xbecbfd, 0x0639f9, as[line], AppConfig.screenWidth >> 1, (AppConfig.screenHeight - dialogHeight >> 1) + (dialogHeight - AppConfig.defaultFont.getHeight() * as.length) / 2 + AppConfig.defaultFont.getHeight() * line, 17);

        }
        gameCanvas.drawMessages();
        return 1;
    }

    public void resumeMusic()
    {
        // Divides the media time by 1000 into beatTime's milliseconds and moves gameStartTime back
        // by that much, so updateFrame()'s now - gameStartTime carries on from the music's
        // position. The music is then set to that same point and restarted. paused is not changed
        // here.
        pauseStart = System.currentTimeMillis();
        gameCanvas.pvfFile.pause();
        beatTime = gameCanvas.pvfFile.sound.getMediaTime() / 1000L;
        gameStartTime = System.currentTimeMillis() - beatTime;
        try
        {
            gameCanvas.pvfFile.sound.setMediaTime(beatTime * 1000L);
            gameCanvas.pvfFile.start();
        }
        catch(MediaException mediaexception) { }
    }

    public void setPaused(boolean flag)
    {
        // Pausing takes effect only on the first request. setPaused(false) just refreshes the
        // labels, because only reset(), which handleInput() calls on input 0x20000, clears paused.
        if(flag && !paused)
        {
            paused = true;
            gameCanvas.pvfFile.pause();
            pauseStart = gameCanvas.pvfFile.sound.getMediaTime();
        }
        if(paused)
            gameCanvas.setMessages("重新开始", "");
        else
            gameCanvas.setMessages("重新开始", "退出");
    }

    public byte tick()
    {
        try
        {
            // The lead-in counts down only while not paused; at 0 the music starts, and
            // gameStartTime anchors the clock that updateFrame() reads from then on.
            if(!paused && totalBars > 0 && --totalBars == 0)
            {
                totalBars = 0;
                state = -1;
                gameCanvas.pvfFile.start();
                gameStartTime = System.currentTimeMillis();
            }
            if(handleInput())
            {
                gameCanvas.setMessages("", "");
                return 2;
            }
            return updateFrame();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            return 1;
        }
    }
}
