import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable
{
  private static int pageCount = 4;
  private static int softKeyBarHeight = 15;
  private static int tuningValue = 35;
  private static int tuningOffset = 0;
  private static int tuningStep = 0;
  private static int tuningMode = 0;
  private static String[] textTable;
  private static int hintId;
  private static int hintParam;
  private static int hintMode;
  private static short[] tableData;
  private static short[] indexData;
  static int screenState;
  private static int transitionType;
  private static int previousState;
  private static int progress;
  static boolean redraw;
  static Graphics gfx;
  private static Sprite font;
  static Sprite2 hud;
  private static Sprite2 promptIcon;
  private static Sprite titleImage;
  private static boolean suspended;
  private static boolean toggleFlag;
  private static volatile boolean painting;
  static int tick;
  private static byte[] resourceBytes;
  private static byte[][] resourceChunks;
  public static int[] settings;
  public static boolean optionEnabled;
  public static int inputState;
  public static int inputPressed;
  public static int inputReleased;
  static int levelNumber;
  private static Sprite2[] actors;
  private static int actorCount;
  private static int storyIndex;
  private static int listCount;
  static int heroIndex;
  static int score;
  private static short[] menuItems;
  private static int selection;
  private static int yesNoSelection;
  private static short[] subMenuItems;
  private static int letterboxHeight;
  private static int letterboxMode;
  private static int letterboxTarget;
  static int blackFrames;
  private static int rightSoftKey;
  private static int leftSoftKey;
  static int hudFlags;
  private static boolean extrasUnlocked;
  public static int viewMode;
  private static Sprite2 logoAnimation;
  static int waveIndex;
  private static int storyAnimation;
  private static Sprite2 storySprite;
  private static boolean hintVisible;
  private static int hintTimer;
  static int areaIndex;
  static int dialogProgress;
  private static int dialogLength;
  static int dialogState;
  private static int titleTextY;
  private static int highlightAlpha;
  private static boolean fullRedraw;
  private static int lockedItemIndex;
  static int damageFlash;
  static Sprite2 speaker;
  private static int fadeRadius;
  private static int playSeconds;
  private static int bonusValue;
  private static int totalValue;
  private static int resultsTimer;
  private static boolean resultsDone;
  private static int alertTimer;
  public static int stageCount;
  private static int puzzleSeconds;
  private static boolean resultShown;
  private static boolean puzzleSolved;
  private static int puzzleState;
  private static Sprite2 cellEffect;
  private static Sprite2 cursorSprite;
  private static Sprite2 clearEffect;
  private static Sprite2 finishEffect;
  private static int messageTextId;
  private static byte[] board;
  private static int cursorRow;
  private static int cursorCol;
  private static int previousRow;
  private static int previousCol;
  private static int[] bubbles;
  private static int boardColumns;
  private static int boardRows;
  private static int boardX;
  private static int boardY;
  private static int effectCol;
  private static int effectRow;
  private static int effectStep;
  private static boolean effectReady;
  private static int effectFrameBase;
  private static boolean clearDone;
  private static int wavePhase;
  private static int waveOffset;
  private static int waveDecay;
  private static int waterLevel;
  private static boolean waterFilled;
  private static int bubbleDelay;
  private static int bubbleTime;
  private static String scrollText;
  private static int scrollTextHeight;
  private static int scrollOffset;
  private static int scrollSpeed;
  public static int globalFlags;

  /**
   * Draws one frame for the current screenState. Nothing is drawn while suspended, and a paint
   * that arrives while another is running is dropped.
   */
  public final void paint(Graphics g)
  {
    if (suspended) {
      return;
    }

    if (painting) {
      return;
    }

    painting = true;
    // The Graphics from the first paint is kept and reused. Later arguments are ignored.
    if (gfx == null) {
      gfx = g;
    }
    // Every state starts from a full-screen clip, because the previous frame may have left a
    // narrow one.
    gfx.setClip(0, 0, 320, 240);
    switch (screenState) {
    case 0:
      gfx.setColor(16777215);
      gfx.fillRect(0, 0, 320, 240);
      if (logoAnimation != null) {
        logoAnimation.draw(gfx);
        logoAnimation.update();
        if (logoAnimation.isAnimationDone()) {
          // When the logo animation finishes, redraw is cleared and animation 0 is set.
          redraw = false;
          logoAnimation.setAnimation(0);
        }
      }
      break;
    case 1:
    {
      int percent;
      // progress is clamped to 0..100 before it drives any drawing.
      if ((percent = progress) > 100)
        percent = 100;
      else if (percent < 0) {
        percent = 0;
      }
      gfx.setClip(0, 0, 320, 240);
      fillWithColor(0, 0, 0, 320, 240);
      if (transitionType == 5 && percent > 2 && percent < 100) {
        drawSprite(gfx, storySprite, storyAnimation, 160, 89);
        gfx.setClip(0, 110, 320, 83);
        // long story pages scroll upwards as the progress advances
        if (font.wrappedHeight(getText(1045 + storyIndex), 294) > 77) {
          // Past 20 percent, long text moves up one pixel per percent. For example, 60 percent
          // gives y = 114 - 40 = 74 inside the 110..193 clip.
          font.drawWrapped(gfx, getText(1045 + storyIndex), 160, 114 - ((percent > 20 ? percent - 20 : 0) << 1) / 2, 294, 17);
        } else {
          font.drawWrapped(gfx, getText(1045 + storyIndex), 160, 114, 294, 17);
        }
        gfx.setClip(0, 0, 320, 240);
        // A finished odd-numbered story animation advances storyAnimation.
        if ((storySprite.animation % 2 == 1) && 
          (storySprite.isAnimationDone()))
          storyAnimation++;
        if ((percent >= 20) && (percent <= 50))
        {
          storySprite.update();
        }
        // The frame index is percent / 3, drawn only while it is inside the sheet's frame count of
        // animation 0.
        if (percent / 3 <= storySprite.sheet.frameCount(0) - 1)
        {
          storySprite.sheet.drawAnimation(gfx, 0, percent / 3, 160, 110, 0, 0, 0);
        }
        break;
      }
      if (transitionType == 9) {
        gfx.setColor(16777215);
        fillWithColor(1613039, 0, 168, 320, 1);
        fillWithColor(1613039, 0, 173, 320, 1);

        fillWithColor(16776960, 0, 170, percent * 320 / 3, 2);
        font.drawString(gfx, getText(1029), 160, 161, 3);
      }
      break;
    }
    case 2:
      fillWithColor(16777215, 0, 0, 320, 240);

      font.setStyle(5);

      font.drawString(gfx, getText(1033), 160, 96, 33);

      highlightAlpha = pulse(highlightAlpha, 55, 20);

      for (int i = 0; i < 2; i++) {
        fillTranslucent(gfx, 0, 108 + i * 16 - 7, 320, 14, 16777215, 20);

        if (i == yesNoSelection) {
          fillTranslucent(gfx, 0, 108 + i * 16 - 7, 320, 14, 16411947, highlightAlpha);
        }
        font.drawString(gfx, getText(i + 1031), 160, 108 + i * 16, 3);
      }
      break;
    case 3:
      gfx.setColor(0);
      gfx.fillRect(0, 0, 320, 240);
      gfx.setClip(0, 0, 320, 240);
      titleImage.drawAnimation(gfx, 0, 0, 160, 118, 0, 0, 0);
      // Shown for 5 ticks out of every 10.
      if (tick % 10 < 5) {
        font.drawString(gfx, getText(1021), 160, titleTextY, 17);
      }
      break;
    case 5:
    case 7:
    case 8:
      // While blackFrames is positive, each paint shows plain black and uses up one frame. The
      // level is neither drawn nor updated.
      if (blackFrames > 0) {
        fillWithColor(0, 0, 0, 320, 240);
        blackFrames--;
        break;
      }
      // Coming from state 9 into state 8, the level is skipped and only the fade below is drawn.
      if (screenState != 8 || previousState != 9) {
        drawLevel();
        gfx.setClip(0, 0, 320, 240);
        for (int i = 0; i < actorCount; i++) {
          Sprite2 actor;
          // Type 60 actors are still updated but never drawn.
          if ((actor = actors[i]).type != 60) {
            actor.draw(gfx);
          }
        }
        // Actors are drawn before they update, so each frame shows the state left by the previous
        // update.
        if (!isPaused(0)) {
          for (int i = 0; i < actorCount; i++) {
            actors[i].update();
          }
        }
        // alertTimer at -1 means off. Counting from 0, the text shows on frames 1-3, 8-11 and 16,
        // after which it switches off.
        if (alertTimer >= 0) {
          if (++alertTimer % 8 < 4) {
            int style = font.getStyle();
            font.setStyle(3);
            font.drawWrapped(gfx, getText(1020), 314, 18, 320, 24);
            font.setStyle(style);
          }
          if (alertTimer >= 16) {
            alertTimer = -1;
          }
        }
        Sprite2.player.drawStatus(gfx);
        if (hintVisible) {
          // Mode 0 shows the hint until it is changed. Mode 1 shows it for 11 frames and then sets
          // mode -1. Mode 2 shows a text box.
          if (hintMode == 0) {
            hintTimer++;
            drawHint(hintId, hintParam);
          } else if (hintMode == 1) {
            if (hintTimer < 11) {
              hintTimer++;
              drawHint(hintId, hintParam);
            } else {
              hintTimer = 0;
              hintMode = -1;
            }
          } else if (hintMode == 2) {
            drawTextBox(getText(hintId), 5, 5, 240, 320, 50);
          }
        }
        // hero health bar and portrait
        if ((hudFlags & 0xf0000) != 0) {
          gfx.setClip(0, 0, 320, 240);
          int barWidth;
          // Health of 0 or 1 draws an empty bar. Otherwise the width scales to this hero's bar
          // width. For example, health 50 of 100 with width 60 gives 30 px.
          if ((barWidth = (Sprite2.player.health <= 1 ? 0 : Sprite2.player.health) * GameTables.barWidths[heroIndex] / GameStats.maxHealth) <= 0) {
            barWidth = 0;
          }
          // While damageFlash counts down, odd values draw the filled part in translucent white.
          if (damageFlash > 0 && (damageFlash & 1) != 0 && barWidth > 0) {
            fillTranslucent(gfx, 19, 234, barWidth, 8, 16777215, 70);
          } else {
            gfx.setColor(15745862);
            gfx.fillRect(19, 234, barWidth, 8);
          }
          gfx.setColor(5777201);
          gfx.fillRect(barWidth + 19, 234, GameTables.barWidths[heroIndex] - barWidth, 8);
          if (damageFlash > 0) {
            damageFlash--;
          }
          gfx.setClip(0, 0, 320, 240);
          // damageFlash of -1 is never counted down. It plays its portrait animation to the end
          // and then becomes 0.
          if (damageFlash == -1) {
            hud.animation = 5 + (heroIndex << 1) - 1;
            hud.sheet.drawAnimation(gfx, hud.animation, hud.frame, 40, 240, 0, 0, 0);
            if (hud.isAnimationDone()) {
              damageFlash = 0;
            }
          } else if (isHeroHurt()) {
            hud.animation = 25 + (heroIndex << 1);
            hud.sheet.drawAnimation(gfx, 25 + (heroIndex << 1), hud.frame, 40, 240, 0, 0, 0);
          } else {
            hud.animation = 5 + (heroIndex << 1);
            hud.sheet.drawAnimation(gfx, 5 + (heroIndex << 1), hud.frame, 40, 240, 0, 0, 0);
          }
          hud.update();
        }
        // boss health bar
        if ((hudFlags & 0xf000000) != 0) {
          int barWidth;
          // The boss bar is 90 px wide. For example, health 40 of 120 gives 30 px.
          if ((barWidth = Sprite2.boss.health * 90 / Sprite2.boss.attributes[8]) <= 0) {
            barWidth = 0;
          }
          gfx.setColor(1613039);
          gfx.fillRect(115, 12, barWidth, 11);
          gfx.setColor(5777201);
          gfx.fillRect(barWidth + 115, 12, 90 - barWidth, 11);
          hud.setAnimation(12);
          hud.sheet.drawAnimation(gfx, 12, hud.frame, 160, 23, 0, 0, 0);
          hud.update();
        }
        // score and item counter digits
        if ((hudFlags & 0x80000) != 0) {
          // Digits 0-9 are modules 3-12. Each digit is placed after the previous digit's module
          // width. For example, score 254 draws 2, 5, 4.
          int hundreds = score / 100;
          int tens = (score - hundreds * 100) / 10;
          int ones = score % 10;
          hud.sheet.drawModule(gfx, hundreds + 3, 72, 217, 0);
          int hundredsWidth = hud.sheet.moduleWidth(hundreds + 3);
          hud.sheet.drawModule(gfx, tens + 3, hundredsWidth + 72, 217, 0);
          hud.sheet.drawModule(gfx, ones + 3, hundredsWidth + 72 + hud.sheet.moduleWidth(tens + 3), 217, 0);
          int itemTens = Sprite2.player.attributes[20] / 10;
          int itemOnes = Sprite2.player.attributes[20] % 10;
          hud.sheet.drawAnimation(gfx, 13, 0, 270, 237, 0, 0, 0);
          hud.sheet.drawModule(gfx, itemTens + 3, 296, 237, 0);
          int itemTensWidth = hud.sheet.moduleWidth(itemTens + 3);
          hud.sheet.drawModule(gfx, itemOnes + 3, itemTensWidth + 296, 237, 0);
        }
        // dialog with speaker portrait
        if ((hudFlags & 0xf0) != 0) {
          gfx.setClip(0, 0, 320, 240);
          gfx.setColor(0);
          gfx.fillRect(0, 0, 320, 50);
          gfx.fillRect(0, 190, 320, 50);
          speaker.sheet.drawModule(gfx, speaker.animation + 91, 0, 240, 0);
          speaker.sheet.drawModule(gfx, 94, 320, 237, 0);
          drawTextBox(getText(speaker.attributes[6]), 86, 195, 167, 174, 37);
          // The prompt icon shows once the dialog text is fully revealed, or whenever dialogState
          // is 0, which uses animation 4.
          if (dialogProgress >= dialogLength || dialogState == 0) {
            if (dialogState == 0) {
              promptIcon.setAnimation(4);
            } else {
              promptIcon.setAnimation(3);
            }
            promptIcon.sheet.drawAnimation(gfx, promptIcon.animation, promptIcon.frame, 300, 240, 0, 0, 0);
            promptIcon.update();
          }
        }
        if ((hudFlags & 0xf00000) != 0) {
          int charge;
          // A charge of 0..200 maps to 90 px, and any nonzero charge gets at least 1 px. For
          // example, 150 gives 67. Going above 200 clears this meter's flag.
          if ((charge = Sprite2.player.attributes[35] * 90 / 200) == 0 && Sprite2.player.attributes[35] >= 1) {
            charge = 1;
          }
          gfx.setColor(1613039);
          gfx.fillRect(300, 131 - charge + 2, 8, charge - 2);
          hud.sheet.drawModule(gfx, 0, 300, 37, 0);
          gfx.setClip(0, 0, 320, 240);
          if (Sprite2.player.attributes[35] > 200) {
            hudFlags &= ~0xf00000;
          }
        }
        if ((hudFlags & 0xf00) != 0) {
          hud.sheet.drawAnimation(gfx, 23, tick % hud.sheet.frameCount(23), 280, 86, 0, 0, 0);
          // The second marker moves from y 198 at level 0 up to y 86 at level 100.
          hud.sheet.drawAnimation(gfx, 24, tick % hud.sheet.frameCount(24), 280, 86 + 112 * (100 - GameStats.level) / 100, 0, 0, 0);
        }
        // cinematic letterbox bars
        switch (letterboxMode) {
        case 1:
        case 4:
          gfx.setColor(0);
          gfx.setClip(0, 0, 320, 240);
          gfx.fillRect(0, 0, 320, letterboxTarget);
          gfx.fillRect(0, 240 - letterboxTarget, 320, letterboxTarget);
          break;
        case 2:
        case 5:
          if (letterboxHeight > 0) {
            letterboxHeight--;
          } else {
            letterboxMode = 0;
          }
          gfx.setColor(0);
          gfx.setClip(0, 0, 320, 240);
          gfx.fillRect(0, 0, 320, letterboxHeight);
          gfx.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
          break;
        case 3:
        case 6:
          if (letterboxHeight < letterboxTarget) {
            letterboxHeight++;
          } else {
            letterboxMode = 1;
          }
          gfx.setColor(0);
          gfx.setClip(0, 0, 320, 240);
          gfx.fillRect(0, 0, 320, letterboxHeight);
          gfx.fillRect(0, 240 - letterboxHeight, 320, letterboxHeight);
          break;
        default:
          break;
        }
      }
      if (screenState == 8) {
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 320, 240);
        // The fade grows 25 px per frame up to 160. The box height is scaled by 240/320, so radius
        // 100 gives 200x150. The text appears only at full size.
        if ((fadeRadius += 25) > 160) {
          fadeRadius = 160;
        }
        gfx.setColor(0);
        gfx.setClip(0, 0, 320, 240);
        gfx.fillRect(160 - fadeRadius, 120 - fadeRadius * 240 / 320, fadeRadius << 1, (fadeRadius << 1) * 240 / 320);
        if (fadeRadius >= 160) {
          font.drawWrapped(gfx, getText(1082), 160, 120, 320, 17);
        }
      }
      break;
    case 6:
    {
      highlightAlpha = pulse(highlightAlpha, 55, 20);
      // Rows are 16 px apart but centred using 14. For example, 4 items give a top of 99.
      int top = 120 - (menuItems.length - 1) * 14 / 2;

      // The whole list is painted only when redraw is set. Every other frame repaints just the
      // selected row so the highlight can pulse.
      if (redraw) {
        gfx.setClip(0, 0, 320, 240);
        if (fullRedraw)
          drawMenuBackground();
        for (int i = 0; i < menuItems.length; i++)
        {
          font.setStyle(0);
          // lockedItemIndex ends up holding the last row with one of these ids.
          if ((menuItems[i] == 1027) || (menuItems[i] == 1087) || (menuItems[i] == 1088))
            lockedItemIndex = i;
          if (i == selection)
          {
            fillTranslucent(gfx, 0, top + i * 16 - 7, 320, 14, 16411947, highlightAlpha);
          }
          else {
            fillTranslucent(gfx, 0, top + i * 16 - 7, 320, 14, 0, 20);
          }
          if ((menuItems[i] == 1027) && (!extrasUnlocked))
          {
            drawDisabledText(gfx, getText(menuItems[i]), 160, top + i * 16, 3);
          }
          else font.drawString(gfx, getText(menuItems[i]), 160, top + i * 16, 3);
        }

        redraw = false;
        fullRedraw = false;
      }

      gfx.setClip(0, top + 16 * selection - 7, 320, 14);
      drawMenuBackground();
      fillTranslucent(gfx, 0, top + 16 * selection - 7, 320, 14, 16411947, highlightAlpha);

      if (menuItems[selection] != 1027 && menuItems[selection] != 1087 && menuItems[selection] != 1088 || extrasUnlocked) {
        if (menuItems[selection] != 1027 && menuItems[selection] != 1087 && menuItems[selection] != 1088) {
          font.drawString(gfx, getText(menuItems[selection]), 160, top + 16 * selection, 3);
        } else {
          // In the selected row these labels drop their first two characters.
          font.drawString(gfx, getText(menuItems[selection]).substring(2), 160, top + 16 * selection, 3);
        }
      }
      else {
        drawDisabledText(gfx, getText(menuItems[selection]).substring(2), 160, top + 16 * selection, 3);
      }
      // The lock icon blinks 5 ticks out of every 10. An item at index 0 never gets the icon.
      if ((!extrasUnlocked) && (lockedItemIndex > 0)) {
        if (selection != lockedItemIndex) {
          // Only the 30 px strip at the right of the locked row is repainted, to erase the
          // previous blink.
          gfx.setClip(290, top + 16 * lockedItemIndex - 7, 30, 14);
          drawMenuBackground();
          fillTranslucent(gfx, 0, top + 16 * lockedItemIndex - 7, 320, 14, 0, 20);
        }

        if (tick % 10 < 5) {
          hud.sheet.drawAnimation(gfx, 16, 0, 318, top + 16 * lockedItemIndex + 5, 0, 0, 0);
        }
      }
      break;
    }
    case 9:
      switch (puzzleState) {
      case 0:
        drawPuzzleBackground();
        drawPuzzleBoard();
        drawPieces(false);
        drawPuzzleMessage();
        break;
      case 1:
        drawPuzzleBackground();
        drawPuzzleBoard();
        drawPieces(false);
        // When the cursor moves, the cell it left is redrawn once. previousRow/previousCol always
        // hold the last drawn cursor cell.
        if (previousCol != cursorCol || previousRow != cursorRow) {
          drawCell(previousRow, previousCol);
          previousCol = cursorCol;
          previousRow = cursorRow;
        }
        drawCell(cursorRow, cursorCol);
        drawSprite(gfx, cursorSprite, 24, boardX + cursorCol * 26, boardY + cursorRow * 26);
        cursorSprite.update();
        break;
      case 2:
        drawPuzzleBackground();
        drawPuzzleBoard();
        drawPieces(false);
        redraw = false;
        break;
      case 3:
      {
        if (redraw) {
          drawPuzzleBackground();
          drawPuzzleBoard();
          redraw = false;
        }
        // A solved puzzle plays clearEffect once, then one cellEffect per cell until advanceEffect
        // returns false, then finishEffect, then moves to state 4.
        if (puzzleSolved) {
          if (!clearDone) {
            drawSprite(gfx, clearEffect, 51, boardX + 79, boardY + 20);
            clearEffect.update();
            if (clearEffect.isAnimationDone()) {
              clearDone = true;
            } else {
              break;
            }
          }
          boolean effectsFinished = false;
          if (effectReady) {
            if (!advanceEffect()) {
              effectsFinished = true;
            } else {
              effectFrameBase = pickEffectFrame(effectCol, effectRow, effectStep);
              effectReady = false;
            }
          }
          if (!effectsFinished) {
            // The board is stored row-major, so cell (row, col) sits at row * boardColumns + col.
            // Cells are 26 px squares from boardX, boardY.
            drawSprite(gfx, cellEffect, cellFrame(board[effectRow * boardColumns + effectCol]) + effectFrameBase,
                boardX + effectCol * 26, boardY + effectRow * 26);
            cellEffect.update();
            if (cellEffect.isAnimationDone()) {
              effectReady = true;
              cellEffect.setAnimation(0);
            }
          } else {
            drawSprite(gfx, finishEffect, 53, boardX + boardColumns * 26 - 77, boardY + boardRows * 26 - 84);
            finishEffect.update();
            if (finishEffect.isAnimationDone()) {
              setPuzzleState(4);
              clearDone = false;
            }
          }
          break;
        }
        // rising water with a damped wave on its surface
        int amplitude = sin(90 - waveDecay) * 6 >> 8;
        gfx.setClip(0, 0, 320, 240);
        if (!waterFilled) {
          waveDecay += 5;
          wavePhase = waveOffset;
          // Water is drawn in 5 px columns with a white surface line and random foam circles on
          // each.
          for (int x = 0; x < 320; x++) {
            if (x % 5 == 0) {
              int wave = sin(wavePhase) * amplitude >> 8;
              fillRegion(x, waterLevel + wave, 5, 240 - (waterLevel + wave), 4554741);
              gfx.setColor(16777215);
              gfx.drawLine(x, waterLevel + wave, x + 5, waterLevel + wave);
              // Each time the phase passes 180 it wraps, and the amplitude is damped again.
              if ((wavePhase += 2) > 180) {
                amplitude = sin(90 - ++waveDecay) * 5 + 1 >> 8;
                wavePhase %= 180;
              }
              int foamCount = randomRange(1, 5);
              for (int j = 0; j < foamCount; j++) {
                int size = randomRange(4, 8);
                fillArc(randomRange(x - size, x + 5 - size), waterLevel + wave + j * 3, size, size, 0, 360, 16777215);
              }
            }
          }
          waveOffset = (waveOffset += 10) % 256;
          // The water rises 10 px per frame. Once the level goes below 0 it counts as filled, and
          // later frames fill the whole screen.
          if ((waterLevel -= 10) < 0) {
            waterFilled = true;
          }
        } else {
          fillRegion(0, 0, 320, 240, 4554741);
        }
        // Spawns at most one bubble per interval of randomRange(13, 20) times 100 ms, into the
        // first free slot. If every slot is busy, nothing spawns.
        if ((int) System.currentTimeMillis() - bubbleTime > bubbleDelay) {
          bubbleDelay = randomRange(13, 20) * 100;
          bubbleTime = (int) System.currentTimeMillis();
          for (int i = 0; i < bubbles.length; i++) {
            if (bubbles[i] == 0) {
              // A bubble packs its column into bits 24 to 31, its sway phase into bits 16 to 23,
              // its height into bits 8 to 15 (starting at 0) and its size into bits 0 to 7. A zero
              // int marks a free slot.
              bubbles[i] = (randomRange(0, 11) & 0xff) << 24 | (randomRange(0, 256) & 0xff) << 16 | randomRange(0, 5) & 0xff;
              break;
            }
          }
        }
        gfx.setClip(0, 0, 320, 240);
        // each bubble packs column, phase, height and size into one int
        for (int i = 0; i < bubbles.length; i++) {
          if (bubbles[i] != 0) {
            // The unsigned shift keeps the column non-negative even when bit 31 is set.
            int column = bubbles[i] >>> 24;
            int phase = bubbles[i] >> 16 & 0xff;
            int height = bubbles[i] >> 8 & 0xff;
            int size = bubbles[i] & 0xff;
            // The column spreads across the width at 32 px each, and the sine of the phase sways
            // the bubble sideways. Height 0 to 100 maps to y 240 to 0. For example, size 2 gives a
            // diameter of 8 and rises 6 height units per frame.
            fillArc(column * 320 / 10 + (sin(90 - phase) * (size + 5) >> 8), 240 - height * 240 / 100, 4 + size * 2,
                4 + size * 2, 0, 360, 16777215);
            int newHeight = height + (4 + size);
            int newPhase = (phase + 30) % 256;
            // A bubble past height 100 frees its slot. Otherwise it is repacked with its new
            // height and phase, with size and column unchanged.
            if (newHeight > 100) {
              bubbles[i] = 0;
            } else {
              bubbles[i] = (column & 0xff) << 24 | (newPhase & 0xff) << 16 | (newHeight & 0xff) << 8 | size & 0xff;
            }
          }
        }
        // A filled screen ends the sequence with the result state 4.
        if (waterFilled) {
          setPuzzleState(4);
        }
        break;
      }
      case 4:
        drawPuzzleBackground();
        drawPuzzleBoard();
        if (!resultShown) {
          if (puzzleSolved) {
            messageTextId = 2011;
          } else {
            messageTextId = 2012;
          }
          drawPuzzleMessage();
        }
        break;
      case 6:
        drawPuzzleBackground();
        drawPuzzleBoard();
        drawMessageBox(getText(2014));
        break;
      case 7:
        drawPuzzleBackground();
        drawPuzzleBoard();
        drawMessageBox(getText(2013));
        break;
      case 8:
        drawPuzzleBackground();
        drawPuzzleBoard();
        // Time is shown as mm:ss with leading zeros. For example, 125 s shows 02:05.
        drawMessageBox(getText(2015) + "\n" + (puzzleSeconds / 60 < 10 ? "0" : "") + puzzleSeconds / 60 + ":"
            + (puzzleSeconds % 60 < 10 ? "0" : "") + puzzleSeconds % 60);
        break;
      default:
        break;
      }
      break;
    case 11:
    case 18:
    {
      highlightAlpha = pulse(highlightAlpha, 55, 20);

      int top = 120 - (subMenuItems.length - 1) * 14 / 2;
      gfx.clipRect(0, 0, 320, 240);

      drawSubMenuBackground();
      for (int i = 0; i < subMenuItems.length; i++)
      {
        if (i == selection) {
          fillTranslucent(gfx, 0, top + i * 16 - 7, 320, 14, 16411947, highlightAlpha);
        }
        else {
          fillTranslucent(gfx, 0, top + i * 16 - 7, 320, 14, 0, 20);
        }
        font.drawString(gfx, getText(subMenuItems[i]), 160, top + i * 16, 3);
      }
      break;
    }
    case 12:
      highlightAlpha = pulse(highlightAlpha, 55, 20);

      if (redraw) {
        gfx.setClip(0, 0, 320, 240);
        if (fullRedraw)
          drawMenuBackground();
        for (int i = 0; i < listCount; i++)
        {
          gfx.setClip(0, 48 + 15 * selection - 7, 320, 14);
          drawMenuBackground();
          gfx.setClip(0, 0, 320, 240);

          if (i == selection) {
            fillTranslucent(gfx, 0, 48 + i * 15 - 7, 320, 14, 16411947, highlightAlpha);
          }
          else {
            fillTranslucent(gfx, 0, 48 + i * 15 - 7, 320, 14, 0, 20);
          }
          gfx.setClip(32, 0, 256, 240);
          font.setStyle(0);
          font.drawString(gfx, getText(menuItems[i]), 32, 48 + i * 15, 6);
        }

        redraw = false;
        fullRedraw = false;
      }

      gfx.setClip(0, 48 + 15 * selection - 7, 320, 14);
      drawMenuBackground();
      gfx.setClip(0, 0, 320, 240);
      fillTranslucent(gfx, 0, 48 + 15 * selection - 7, 320, 14, 16411947, highlightAlpha);
      drawDisabledText(gfx, getText(menuItems[selection]), 32, 48 + 15 * selection, 6);
      break;
    case 13:
      drawMenuBackground();
      gfx.setColor(16777215);
      gfx.setClip(0, 0, 320, 240);
      font.setStyle(0);
      font.drawWrapped(gfx, scrollText, 160, 240 - scrollOffset, 320, 17);

      // The text restarts at the bottom once it has fully left the top.
      if ((scrollOffset += scrollSpeed) - 240 >= scrollTextHeight)
      {
        scrollOffset = 0;
      }
      break;
    case 14:
      paintMenuPage();
      break;
    case 15:
      if (redraw)
      {
        drawMenuBackground();
        font.drawString(gfx, getText(1017), 160, 15, 17);
        // resultsTimer reveals one more row at each of 0, 5, 10, 15 and 20.
        if (resultsTimer >= 0) {
          gfx.setColor(-1);

          gfx.drawRect(20, 56, 278, 68);
          drawPanel(280, 61, 2630944);
          font.drawString(gfx, getText(1040), 26, 60, 20);
          font.drawString(gfx, (playSeconds / 60 < 10 ? "0" : "") + playSeconds / 60 + ":"
              + (playSeconds % 60 < 10 ? "0" : "") + playSeconds % 60, 294, 60, 24);

          if (resultsTimer >= 5) {
            font.drawString(gfx, getText(1041), 26, 75, 20);
            font.drawString(gfx, formatValue(Sprite2.player.attributes[45]), 294, 75, 24);

            if (resultsTimer >= 10) {
              font.drawString(gfx, getText(1077), 26, 90, 20);
              font.drawString(gfx, formatValue(Sprite2.player.attributes[44]), 294, 90, 24);

              if (resultsTimer >= 15) {
                font.drawString(gfx, getText(1083), 26, 105, 20);
                font.drawString(gfx, formatValue(bonusValue), 294, 105, 24);

                if (resultsTimer >= 20) {
                  gfx.setColor(-1);

                  gfx.drawRect(20, 146, 278, 17);
                  drawPanel(276, 15, 1193046);
                  font.drawString(gfx, getText(1043), 26, 150, 20);
                  font.drawString(gfx, formatValue(totalValue), 294, 150, 24);
                }

                if ((resultsDone) && (resultsTimer % 10 < 5)) {
                  font.drawString(gfx, getText(1044), 160, 180, 17);
                }
              }
            }
          }
        }
      }
      break;
    case 16:
      paintDetailPage();
      break;
    case 17:
      paintListPage();
      break;
    case 19:
      if (redraw) {
        drawMenuBackground();
        font.setStyle(0);
        font.drawString(gfx, getText(1080), 160, 102, 33);
      }
      break;
    case 20:
      paintPromptPage();
      break;
    case 21:
      paintOptionPage();
      break;
    case 22:
      if (redraw)
      {
        // The background depends on the screen this page was entered from.
        if (previousState == 6) drawMenuBackground();
        else {
          gfx.setClip(0, 0, 320, 240);
          fillWithColor(0, 0, 0, 320, 240);
        }
        font.drawWrapped(gfx, getText(1072 + selection), 160, 120, 256, 3);
        font.drawString(gfx, (selection + 1) + "   " + pageCount, 160, 10, 3);

        font.drawModule(gfx, 47, 160 - (font.moduleData[190] & 0xFF) / 2, Sprite.lastTextY, 0);
        hud.sheet.drawAnimation(gfx, 14, tick % hud.sheet.frameCount(14), 160, 10, 0, 0, 0);
      }
      break;
    case 23:
      if (redraw) {
        gfx.setClip(0, 0, 320, 240);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 320, 240);
        font.setStyle(3);
        font.drawWrapped(gfx, getText(1069), 160, 80, 320, 17);
      }
      break;
    case 24:
      try {
        DeviceSupport.draw(gfx);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
      break;
    case 25:
      if (redraw) {
        gfx.setColor(0);
        gfx.fillRect(0, 0, 320, 240);
        int style = font.getStyle();
        font.setStyle(3);
        font.drawWrapped(gfx, getText(1070), 160, 80, 320, 17);
        font.setStyle(style);
      }
      break;
    case 26:
      gfx.setClip(0, 0, 320, 240);
      fillWithColor(16777215, 0, 0, 320, 240);

      if (logoAnimation != null) {
        logoAnimation.setAnimation(2);
        logoAnimation.draw(gfx);
        logoAnimation.update();
      }
      break;
    case 27:
      if (redraw) {
        redraw = false;
        gfx.setClip(0, 0, 320, 240);
        fillWithColor(16777215, 0, 0, 320, 240);
        font.setStyle(5);
        font.drawWrapped(gfx, getText(1085), 160, 120, 320, 3);
        font.setStyle(0);
      }
      break;
    default:
      break;
    }
    // soft key bar
    if (screenState != 1) {
      gfx.setClip(0, 0, 320, 240);
      if (14 == screenState || 13 == screenState || 15 == screenState || 21 == screenState || 22 == screenState
          || 20 == screenState || 12 == screenState || 6 == screenState || 16 == screenState || 17 == screenState
          || 19 == screenState) {
        fillWithColor(0, 0, 240 - softKeyBarHeight, 320, softKeyBarHeight);
      }
      if (font != null) {
        font.setStyle(0);
      }
      if (leftSoftKey >= 0) {
        if (leftSoftKey == 1019) {
          hud.sheet.drawModule(gfx, 2, 2, 239, 36);
        } else {
          font.drawString(gfx, getText(leftSoftKey), 2, 239, 36);
        }
      }
      if (rightSoftKey >= 0) {
        font.drawString(gfx, getText(rightSoftKey), 318, 239, 40);
      }
    }
    // painting is cleared only here, after finishPaint.
    finishPaint();
    painting = false;
  }
}
