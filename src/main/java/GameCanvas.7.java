import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

  public static int cursorX;
  
  public static int counter;

  public static long startTime = 0L;

  private static boolean running = true;

  public static int gameState = 0;

  public static boolean drawEnabled = true;

  private static Graphics graphics;

  public static DirectGraphics directGraphics = null;

  public static boolean animating;

  public static String[] texts;

  static int[] pixelBuffer;

  private static int[] colorTable;

  private static String shootMessage = "Nice Shoot!";

  public static int targetState = 101;

  private static Image arrowImage;

  private static Image ballImage;

  private static Image cupImage;
  private static Image frameImage;

  private static Image blinkImage;

  private static Image[] iconImages = new Image[4];

  static Graphics hudGraphics;

  static Graphics backGraphics;

  private static Image arrowRightSelectedImage = null;

  private static boolean confirmPressed = false;

  private static boolean fullRedraw = false;

  private static int layoutY = 0;

  private static boolean paused2 = false;

  private static boolean firstRun = true;

  public static int nameIndex = 0;

  private static int[] animStates = new int[20];

  private static Unit[] cells;

  private static int minOffset = -4;

  private static int cursorY2 = 8;

  private static int animTick2;
  public static int camTargetX;

  public static long elapsedMillis;

  private static long lastTickMillis;

  public static int minutes;

  public static int seconds;

  public static int goalsFor;

  public static int goalsAgainst;

  private static boolean blinking;

  private static int debugTimer;

  private static int fieldMinY;

  protected static int anchorX2;

  protected static int anchorY2;

  private static int cameraMode;

  private static boolean dirtyRegion;

  private static Arena aiPlayer;

  private static boolean focusIsSprite;

  private static int foulCount;

  private static int cardCount;

  private static int cornerCount;

  private static int frameOffset;

  private static int easeStep;

  private static int anchorX;

  private static int anchorY;

  private static int aimX;

  private static int aimY;

  private static Image ballImage2;

  private static boolean animate = true;
  public static int minuteCount;
  public static int ballCount;
  public static int awayScore;
  public static boolean isHome;
  public static int gameMode;
  public static int hudX;
  static byte[] layoutData;

  public static byte[] playerSlots;

  public static int ambienceVolume;
  private static int cursorY;
  private static boolean homeFlag;
  private static boolean awayFlag;
  private static byte[] teamSequence;
  private static int bitPos;
  private static int ctxD;
  public static int delayTicks;

  private static void animateRound(int phase) {
    int count = 0;
    int trajectory = 95;
    int[] frames;

    // Built once. Indices 0 to 9 are home players 1 to 10 and indices 10 to 19 are away players 1
    // to 10, so index 0 of each squad is never used here.
    if (cells == null) {
      cells = new Unit[20];
      for (int i = 0; i < 20; i++) {
        if (i < 10) {
          cells[i] = GameEngine.homeTeam.players[i + 1];
        } else {
          cells[i] = GameEngine.awayTeam.players[i + 1 - 10];
        }
        cells[i].drawX = 240 + 20 * (i + 1);
        cells[i].mirrored = true;
        cells[i].drawY = 180 + randomRange(-5, 5);
        cells[i].scripted = true;
        animStates[i] = 0;
      }
    }
    frames = new int[20];

    for (int i = 0; i < 20; i++) {
      if (i < 10) {
        // Seven bytes per player and eleven players per team. For teamId 1 and number 3 this reads
        // byte 77 + 21 + 5 = 103.
        frames[i] = playerSlots[cells[i].team.teamId * 11 * 7 + cells[i].number * 7 + 5];
      }
    }

    frames[10] = 2;

    switch (phase) {
    case 1:
      // Falls through to case 0; phase 1 differs only in using animation 108 or 109 instead of 95
      // or 96.
      trajectory = 108;
    case 0:
      count = 11;
      if (animStates[0] == 0) {
        for (int i = 0; i < 11; i++) {
          cells[i].mirrored = randomRange(0, 1) == 1;
          cells[i].setAnimation(trajectory + randomRange(0, 1), false);
          cells[i].drawX = 20 + 20 * i;
        }
        animStates[0] = 1;
      }
      break;

    case 2:
      count = 11;
      if (animStates[1] == 0) {
        for (int i = 0; i < 11; i++) {
          cells[i].setAnimation(29, true);
          cells[i].animTimer += randomRange(0, 6);
          cells[i].mirrored = true;
          cells[i].drawX = 240 + 30 * (i + 1);
          cells[i].drawX += randomRange(0, 15);
        }
        animStates[1] = 1;
        animStates[11] = randomRange(0, 10);
      } else {
        for (int i = 0; i < 11; i++) {
          if (i != animStates[11]) {
            cells[i].drawX -= 4;
          } else {
            switch (animStates[0]) {
            case 0:
              cells[i].drawX -= 4;
              if (cells[i].drawX < 120) {
                animStates[0] = 1;
              }
              break;
            case 1:
              cells[i].setAnimation(129, false);
              if (cells[i].animFinished) {
                animStates[0] = 2;
              }
              break;
            case 2:
              cells[i].setAnimation(89, false);
              cells[i].drawX -= 6;
            }
          }
          if (cells[10].drawX < -10 && cells[animStates[11]].drawX < -10) {
            animStates[1] = 0;
            animStates[0] = 0;
          }
        }
      }
      break;

    // animStates[11] holds the sub-stage of this sequence
    case 3:
      count = 11;
      if (animStates[11] == 0) {
          // Fans the eleven players out alternately above and below y 180 with shrinking gaps:
          // even indices land at 160, 146, 138, ... and odd ones at 200, 212, 216, ...
          int span1 = 10 + 10;
          int span2 = 10 + 10;
          int spread1 = 0;
          int spread2 = 0;
          for (int i = 0; i < 11; i++) {
            if ((i & 1) == 0) {
              spread1 += span1;
              cells[i].drawY = 180 - spread1;
              span1 -= 6;
            } else {
              spread2 += span2;
              cells[i].drawY = 180 + spread2;
              span2 -= 8;
            }
            cells[i].drawX = 240 + 18 * i;
            cells[i].setAnimation(29, true);
            cells[i].animTimer += randomRange(0, 6);
          }
        animStates[11] = 1;
      } else if (animStates[11] == 1) {
        for (int i = 0; i < 11; i++) {
          // Per-player step: 0 walks in, 1 to 11 repeats the move and counts finished loops, 12
          // walks off. The stage ends once player 9 is more than 40 past the left edge.
          if (animStates[i] == 0) {
            cells[i].drawX -= 4;
            if (cells[i].drawX < 35 + 18 * i) {
              animStates[i] = 1;
            }
          } else if (animStates[i] < 12 && animStates[i] >= 1) {
            int trj = (i & 1) == 0 ? 106 : 107;

            cells[i].setAnimation(trj, false);
            cells[i].mirrored = i < 5;
            if (cells[i].animFinished) {
              cells[i].animFinished = false;
              (animStates[i])++;
            }
            if (animStates[i] > randomRange(9, 11)) {
              animStates[i] = 12;
            }
          } else {
            cells[i].setAnimation(29, false);
            cells[i].mirrored = true;
            cells[i].drawX -= 4;
          }
          if (cells[9].drawX < -40) {
            animStates[11] = 2;
            // Clearing index 10 matters: animStates[10] was player 10's step in stage 1, and from
            // stage 2 on it is the read position in teamSequence.
            for (int j = 0; j < 11; j++) {
              animStates[j] = 0;
            }
          }
        }
      } else if (animStates[11] == 2) {
        byte half;
        // teamSequence is read in pairs, the first entry colouring players 0 to 9 and the next
        // players 10 to 19; -1 ends the list and jumps to the closing sequence.
        if ((half = teamSequence[animStates[10]]) == -1) {
          animStates[11] = 4;
          return;
        }
        count = 20;
        for (int i = 0; i < 20; i++) {
          cells[i].setAnimation(29, true);
          cells[i].animTimer += randomRange(0, 6);
          cells[i].mirrored = true;
          cells[i].drawX = 240 + 40 * (i + 1);
          cells[i].drawY = 140 + randomRange(-25, 25);
          cells[i].scriptState = 0;
          if (i < 10) {
            applySpriteFrame(half, i);
          } else {
            applySpriteFrame(teamSequence[animStates[10] + 1], i);
          }
          frames[i] = 8 + i;
          
          // Any bit above the low nibble marks a player that will stop and perform once it passes
          // a random point.
          if (randomRange(0, 4) < 1) {
            cells[i].scriptState |= 16;
          }
        }
        animStates[10] += 2;
        animStates[11]++;
      } else if (animStates[11] == 3) {
        count = 20;
        for (int i = 0; i < 20; i++) {
          // low nibble: step, upper bits: animation to play
          switch (cells[i].scriptState & 15) {
          case 0:
            cells[i].drawX -= 4;
            if ((cells[i].scriptState & 65520) != 0) {
              if (cells[i].drawX < 20 + randomRange(0, 200)) {
                cells[i].scriptState++;
                cells[i].scriptState &= 15;
                // Keeps only the new step and stores animation 130 to 132 in bits 4 and up, which
                // case 1 reads back.
                cells[i].scriptState |= (130 + randomRange(0, 2)) << 4;
              }
            }
            break;
          case 1:
            cells[i].setAnimation(cells[i].scriptState >> 4, false);
            cells[i].scriptState++;
            break;
          case 2:
            if (cells[i].animFinished) {
              cells[i].scriptState++;
            }
            break;
          case 3:
            cells[i].setAnimation(89, false);
            cells[i].drawX -= 6;
          }
          // A player leaving on the left is recoloured with the next team entry and wrapped 700 to
          // the right. Its step resets but the upper bits stay, so it performs again. Each wrap
          // counts in animStates[0], and every tenth wrap advances the teamSequence position.
          if (cells[i].drawX < -20) {
            applySpriteFrame(teamSequence[animStates[10] + 1], i);
            cells[i].setAnimation(29, false);
            cells[i].scriptState &= 65520;
            cells[i].drawX += 700;
            animStates[0]++;
            if (animStates[0] % 10 == 0) {
              animStates[10]++;
              // Ends the crowd sequence after a fixed number of team advances: when ctxD is even
              // it stops at animStates[10] 31, when odd at 15.
              if (animStates[10] == 31 - ctxD % 2 * 16)
              {
                animStates[0] = 0;
                animStates[11]++;
                return;
              }
            }
          }
          frames[i] = 8 + i;
        }
      } else {
        count = 5;
        frames[0] = 4;
        if (animStates[0] == 0) {
          for (int i = 0; i < 5; i++) {
            cells[i].drawX = 250 + i * 8;
          }
          animStates[0]++;
        } else if (animStates[0] == 1) {
          cells[0].setAnimation(29, false);
          cells[0].drawX -= 4;
          if (cells[0].drawX < 120) {
            animStates[0]++;
          }
        } else if (animStates[0] == 2) {
          cells[0].setAnimation(126, false);
          if (cells[0].animFinished) {
            animStates[0]++;
            cells[0].animFinished = false;
          }
        } else {
          cells[0].setAnimation(89, false);
          cells[0].drawX -= 5;
        }
        if (animStates[0] >= 3) {
          for (int i = 1; i < 5; i++) {
            cells[i].setAnimation(89, false);
            cells[i].drawX -= 5;
            frames[i] = 0;
          }
        }
        // The last of the five walkers leaving the screen ends the round, and the record is saved
        // under a name that includes ctxD.
        if (cells[4].drawX < -10) {
          recordHighScore();
          setState2(125);
          bitPos = 0;
          syncRecordStore(true, "cup_sav" + ctxD);
          return;
        }
      }
      break;

    // Falls through to case 4 with every frame set to 7; the loop at the end of case 4 skips phase
    // 5, so these values stay.
    case 5:
      for (int i = 0; i < 11; i++) {
        frames[i] = 7;
      }
    case 4:
      count = 11;
      if (animStates[0] == 0) {
        for (int i = 0; i < 11; i++) {
          cells[i].mirrored = randomRange(0, 1) == 1;
          {
            int pe;
            if ((pe = randomRange(0, 2)) < 2) {
              cells[i].setAnimation(95 + pe, false);
            } else {
              cells[i].setAnimation(133, false);
            }
          }
          if (i < 8) {
            cells[i].drawX = 50 + i * 20;
            cells[i].drawY = 130 + randomRange(-5, 5);
          } else {
            cells[i].drawX = 120 + 30 * (i - 9);
            cells[i].drawY = 160 + randomRange(-5, 5);
          }
        }
        animStates[0] = 1;
      }
      for (int i = 0; i < 10 && phase != 5; i++) {
        frames[i] = 8 + i;
      }
    }

    // Only the first count cells are stepped and drawn; the rest keep their state.
    for (int i = 0; i < count; i++) { cells[i].stepAnimation();
      cells[i].sprite.draw(graphics, cells[i].drawX, cells[i].drawY, cells[i].mirrored, cells[i].frameSet, cells[i].frame, frames[i]); }
  }

  private static void applySpriteFrame(int row, int slot) {
    // Each row is a 16-byte record starting at byte 49. Bytes 6 to 8 hold the three kit colours,
    // and bytes 13 and 14 hold a short giving the first entry of a 4-byte table at 833. For row 2
    // the record starts at 81.
    int pos = 49 + 16 * row;
    pos += 6;
    byte shirt = layoutData[pos];
    pos++;
    byte shorts = layoutData[pos];
    pos++;
    byte socks = layoutData[pos];
    pos += 5;
    // The entry for a slot is base + slot - 1, and its third byte holds the packed colours.
    int dataPos = 833 + 4 * (readShort(layoutData, pos) + slot - 1);
    dataPos += 2;
    byte packed = layoutData[dataPos];

    // Bits 7-6 give colorA 12 to 15 and bits 5-3 give colorB 15 to 22; a field value of 4 makes
    // colorB copy colorA. For packed binary 10 100 000, both end up 14.
    byte colorA = (byte) ((packed >> 6 & 3) + 12);
    byte colorB;
    colorB = (byte) ((packed >> 3 & 7) + 15);
    if (colorB - 15 == 4) {
      colorB = colorA;
    }
    ImageFlags.setKitColors(8 + slot, 19, shirt, shorts, socks, colorA, colorB);
  }

  private static void resetGame() {
    if (gameMode == 0) {
      // In mode 0 the first call always sets specialMatch; later calls set it by chance.
      if (animTick2 == 0 || randomRange(0, 2) == 0) {
        GameEngine.specialMatch = true;
      }
      animTick2++;
    }
    GameEngine.homeTeam.controller = 0;
    GameEngine.awayTeam.controller = 1;
    if (gameMode == 3 || gameMode == 5) {
      GameEngine.homeTeam.controller = 1;
    } else if (gameMode == 2) {
      GameEngine.homeTeam.offsetX = minOffset;
      GameEngine.homeTeam.offsetY = cursorY2;
    }
    GameEngine.kickoffSide = 0;
    GameEngine.homeTeam.leftToRight = true;
    GameEngine.awayTeam.leftToRight = false;
    GameEngine.homeTeam.goals = 0;
    GameEngine.awayTeam.goals = 0;

    for (int team = 0; team < 2; team++) {
      for (int i = 0; i < 11; i++) {
        GameEngine.teams[team].players[i].reset();
      }
    }

    for (int team = 0; team < 2; team++) {
      GameEngine.teams[team].possessionTime = 0;
      GameEngine.teams[team].energy = 55;
      GameEngine.teams[team].shots = 0;
    }
    GameEngine.stoppage = false;

    if (gameMode == 2 || gameMode == 5) {
      GameEngine.startPlay(2, GameEngine.kickoffSide, 0, 0);
    } else {
      GameEngine.resetPositions();
      GameEngine.playState = -1;
      GameEngine.previousPlayState = GameEngine.playState;
      setDirectionalMode(true, 563, 245, 0, -1);
      updateCamera(true);
      GameEngine.startPlay(101, GameEngine.kickoffSide, 0, 0);
      for (int i = 0; i < 11; i++) {
        Unit sp;
        (sp = GameEngine.homeTeam.players[i]).worldX = -10 * 256;
        sp.worldY = -102656;
        sp.state = 4;
        sp.placeOnPitch(true);
        (sp = GameEngine.awayTeam.players[i]).worldX = 10 * 256;
        sp.worldY = -102656;
        sp.state = 4;
        sp.placeOnPitch(true);
      }
    }
    camTargetX = 0;
    // Moves camTargetX from 0 to 1 and sets the clock and length of the first period.
    incrementPhase();
    drawScoreBox();
    minuteCount = 0;
    ballCount = 0;
    isHome = false;
  }

  public static final void restart() {
    GameEngine.inMatch = false;
    // Assistants are released only together with the referee.
    if (Unit.referee != null) {
      Unit.releaseReferee();
      Unit.releaseAssistants();
    }
    setState(5);
    redrawViewport(anchorX2, anchorY2);
    renderFrame();
    drawScreen(texts[130], false, true, false, false);
    scrollInfoText();
    drawEnabled = true;
  }

  /**
   * camTargetX names the period: 2 ends normal time, 4 ends extra time, 99 is penalties. A level
   * score blocks advancing at 2 when homeFlag is set and at 4 when awayFlag is set; any other
   * period never ends the match.
   */
  public static final boolean canAdvance() {
    boolean ok = false;
    if (camTargetX == 2) {
      ok = !homeFlag || GameEngine.homeTeam.goals != GameEngine.awayTeam.goals;
    } else if (camTargetX == 4) {
      ok = !awayFlag || GameEngine.homeTeam.goals != GameEngine.awayTeam.goals;
    } else if (camTargetX == 99) {
      ok = true;
    }

    return ok;
  }

  public static final void advance() {
    if (canAdvance()) {
      restart();
      targetState = 106;
      // The counter stops at 255.
      if (delayTicks < 255) {
        delayTicks++;
      }
    } else if (camTargetX == 4) {
      camTargetX = 99;
      GameEngine.penaltyCount = 0;
      GameEngine.kickoffSide = 0;
      GameEngine.homeTeam.leftToRight = true;
      GameEngine.awayTeam.leftToRight = false;
      GameEngine.startPlay(8, GameEngine.kickoffSide, 103936, 0);
    } else {
      // Otherwise the next period starts with ends and kick-off swapped.
      GameEngine.kickoffSide = 1 - GameEngine.kickoffSide;
      GameEngine.homeTeam.leftToRight = !GameEngine.homeTeam.leftToRight;
      GameEngine.awayTeam.leftToRight = !GameEngine.awayTeam.leftToRight;
      GameEngine.startPlay(2, GameEngine.kickoffSide, 0, 0);
      incrementPhase();
    }
    // Exceptions from stopTrack are ignored so the period change still completes.
    try {
      stopTrack();
    } catch (Exception ex) {
    }
  }

  private static void incrementPhase() {
    camTargetX++;
    elapsedMillis = 0;
    // Sets the minute the new period starts from, and in goalsAgainst its length: 45 minutes up to
    // camTargetX 2, 15 after that.
    minutes = camTargetX == 2 ? 45 : camTargetX == 4 ? 15 : 0;
    seconds = 0;
    blinking = false;
    goalsAgainst = camTargetX <= 2 ? 45 : 15;
  }

  private static void updateTimer() {
    if (gameState == 1 || GameEngine.playState != 0) {
      // Refreshing the tick while paused or while play is stopped keeps that time out of
      // elapsedMillis.
      lastTickMillis = System.currentTimeMillis();
      return;
    }
    if (gameMode == 2 || gameMode == 5) {
      return;
    } else if (camTargetX == 99) {
      return;
    } else if (!blinking) {
      // cursorY is the real length in ms of 90 match minutes and must not be zero. With cursorY
      // 180000 and 60000 ms elapsed, seconds is 1800, shown as 30:00.
      long currentTimeMillis = System.currentTimeMillis();
      elapsedMillis += currentTimeMillis - lastTickMillis;
      lastTickMillis = currentTimeMillis;

      // scales real time to 90 minutes of match time
      seconds = (int) (90 * 60 * elapsedMillis / cursorY);

      minutes = seconds / 60;
      seconds %= 60;
    }
    // Once the period length is reached the clock holds there, and blinking stops further counting
    // until startPlay(9) is allowed.
    if (minutes >= goalsAgainst) {
      // the period only ends once play allows it
      if (Arena.ballState != 2 && Arena.ballState != 0 && Arena.ballState != 1
          && ((Unit.ballHolder == null ? Unit.lastTouch : Unit.ballHolder).team.leftToRight ? Arena.ball.worldX < 67584 : Arena.ball.worldX > -67584)) {
        GameEngine.startPlay(9, GameEngine.kickoffSide, Arena.ball.worldX, Arena.ball.worldY);
        blinking = false;
      } else {
        blinking = true;
      }
      minutes = goalsAgainst;
      seconds = 0;
    }
    // Adds the period's starting minute so the display continues from 45 or 15.
    if (camTargetX == 2) {
      minutes += 45;
    } else if (camTargetX == 4) {
      minutes += 15;
    }

    // Redraws the score box about every 15 shown seconds or when the second wraps to 0; goalsFor
    // holds the last drawn value.
    if (seconds > goalsFor + 14 || seconds == 0 || seconds + 14 < goalsFor) {
      drawScoreBox();
      goalsFor = seconds;
    }
  }

  private static void updateSprites() {
    Arena sp;
    int i;

    // Sprites of kind 0 move first, and the referee and assistants think before control input is
    // applied.
    for (i = Arena.count - 1; i >= 0; --i) {
      if ((sp = Arena.all[i]).kind == 0) {
        sp.move();
      }
    }

    if (Unit.referee != null) {
      Unit.referee.think();
      for (i = 0; i < Unit.assistantCount; i++) {
        Unit.assistants[i].think();
      }
    }
    Unit.updateControl();

    // While play is frozen only the ball advances; players, referee and tactics are skipped.
    if (GameEngine.isFrozen()) {
      Arena.ball.update();
      return;
    }

    if (Unit.referee != null) {
      Unit.updateReferee();
      if (Unit.referee != null) {
        Unit.referee.update();
      }
      for (i = 0; i < Unit.assistantCount; i++) {
        if (Unit.assistants[i] != null) {
          Unit.assistants[i].update();
        }
      }
    }
    GameEngine.update();

    GameEngine.homeTeam.updateTactics();
    GameEngine.awayTeam.updateTactics();

    for (i = 10; i >= 0; i--) {
      GameEngine.homeTeam.players[i].update();
      // In modes 1, 2 and 5 only the away keeper of the away side is updated, once per frame.
      if (gameMode == 2 || gameMode == 1 || gameMode == 5) {
        if (i == 0) {
          GameEngine.awayTeam.keeper.update();
        }
      } else {
        GameEngine.awayTeam.players[i].update();
      }
    }

    Arena.ball.update();
  }

  public static final void setIdleMode(boolean dirty) {
    cameraMode = 0;
    dirtyRegion = dirty;
  }

  public static final void setTargetMode(boolean dirty, Arena target, boolean focus) {
    cameraMode = 1;
    dirtyRegion = dirty;
    aiPlayer = target;
    focusIsSprite = focus;
  }

  public static final void setDirectionalMode(boolean dirty, int x, int y, int speed, int direction) {
    // Directions 0 to 7 shift the target by 40 horizontally and 20 vertically, going clockwise
    // from up-left; any other value, such as the -1 in resetGame, adds no shift.
    switch (direction) {
    case 0:
      x -= 40;
      y -= 20;
      break;
    case 1:
      y -= 20;
      break;
    case 2:
      x += 40;
      y -= 20;
      break;
    case 3:
      x += 40;
      break;
    case 4:
      x += 40;
      y += 20;
      break;
    case 5:
      y += 20;
      break;
    case 6:
      x -= 40;
      y += 20;
      break;
    case 7:
      x -= 40;
      break;
    default:
      break;
    }

    cameraMode = 2;
    dirtyRegion = dirty;
    // Recomputes only when the target moves, so repeated calls with the same point do not restart
    // the pan.
    if (foulCount != x - 120 || cardCount != y - 160) {
      foulCount = x - 120;
      cardCount = y - 160;

      // The target is the point minus 120 and 160, clamped to 0..debugTimer and 0..fieldMinY.
      foulCount = clamp(foulCount, 0, debugTimer);
      cardCount = clamp(cardCount, 0, fieldMinY);
      final int dx = Math.abs(foulCount - anchorX2);
      final int dy = Math.abs(cardCount - anchorY2);
      // Per-step movement is in 1/256 units: the longer axis moves by speed capped at its
      // distance, and the shorter axis moves proportionally. With dx 100, dy 50 and speed 8, this
      // gives 2048 and 1024.
      if (dx == 0 || dy == 0) {
        cornerCount = clamp(speed, 0, dx) << 8;
        frameOffset = clamp(speed, 0, dy) << 8;
      } else if (dx > dy) {
        cornerCount = clamp(speed, 0, dx) << 8;
        frameOffset = cornerCount * dy / dx;
      } else {
        frameOffset = clamp(speed, 0, dy) << 8;
        cornerCount = frameOffset * dx / dy;
      }

      // The signs point from the current anchor toward the target.
      if (foulCount < anchorX2) {
        cornerCount = -cornerCount;
      }
      if (cardCount < anchorY2) {
        frameOffset = -frameOffset;
      }

      easeStep = 0;
      anchorX = anchorX2;
      anchorY = anchorY2;
    }
  }

}
