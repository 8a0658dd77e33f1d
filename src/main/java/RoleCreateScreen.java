/*
 * Runs a two-page character creation screen on a MIDP canvas. The first page picks one of six
 * previews, each a fixed pair of faction and sex. The second page picks a hairstyle, a personal
 * color and, when enabled, a nickname. draw is called once per frame: it renders the page,
 * advances every animation, applies pointer taps and then clears the pointer. handleKey changes
 * the same selection state and returns 0 when creation is confirmed, 1 when the first page is
 * backed out of, and -1 otherwise. Nickname entry swaps the display to an LCDUI Form, and
 * onCommand handles that form's commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class RoleCreateScreen {
   private GameView game;
   /**
    * False shows the faction page; true shows the hairstyle, color and name page.
    */
   private boolean detailPage = false;
   /**
    * On the detail page this is the focused row: 0 is hairstyle, 1 is the color slider, and 2 is
    * the nickname, which is reachable only when hasNameStep is set.
    */
   private byte cursor;
   /**
    * Index into factionTable, sexTable, menuPos and previewSlots, kept in 0..5 by handleKey.
    */
   private byte factionIndex;
   /**
    * faction and sex are copied from the tables for factionIndex only when the detail page is
    * entered. The detail page reads these copies, not the tables.
    */
   private byte faction;
   private byte sex;
   /**
    * Index into GameView.personalColors; its bounds are enforced by the scrolling code, by the
    * slider tap and by the defaults set in handleKey.
    */
   private byte colorIndex;
   private byte hairstyle;
   public String nickname;
   /**
    * These four sets of five-int animation states are filled in the constructor; the drawing code
    * reads previewSlots, previewFrames, overlaySlots and extraSlot instead.
    */
   private int[][] headFrames;
   private int[][] hairFrames;
   private int[][] bodyFrames;
   private int[][] faceFrames;
   Form form;
   private TextField nameField;
   private Command okCommand;
   private Command backCommand;
   /**
    * Action ids played in turn by the selected preview. Positions 5 to 7 hold 0, 1 and 2, which
    * are used as indices into PlayerCharacter.frameTable and also trigger the effect animation.
    */
   private static byte[] frameSeq = new byte[]{1, 14, 14, 14, 14, 0, 1, 2};
   private int tick = 0;
   private int scrollX = 0;
   private boolean hasNameStep;
   /**
    * Parallel to factionTable: preview i shows sex sexTable[i] of faction factionTable[i]. For
    * example, preview 1 is sex 1 of faction 3.
    */
   private static byte[] sexTable = new byte[]{0, 1, 1, 1, 0, 0};
   private static byte[] factionTable = new byte[]{0, 3, 1, 2, 2, 1};
   /**
    * Static, but rebuilt by each constructor call from the current screen size.
    */
   private static int[][] menuPos = null;
   /**
    * Two colors per sex, passed to drawCharacter for the first-page previews.
    */
   private static int[][] colorPairs = new int[][]{{1814269, 19900}, {16731465, 11796737}};
   /**
    * Idle animation state for each preview, loaded from its faction's bank.
    */
   private int[][] previewSlots = null;
   /**
    * Action animation state for each sex, stepping through frameSeq. The selected preview, or the
    * detail-page previews, use this instead of the idle state.
    */
   private int[][] previewFrames = new int[2][5];
   /**
    * Position in frameSeq for each sex.
    */
   private byte[] frameIdx = new byte[2];
   /**
    * One overlay animation per faction, drawn over the selected preview whenever its current
    * animation id (slot 1) is 14 or 35.
    */
   private int[][] overlaySlots = new int[4][5];
   /**
    * Effect animation for the action positions 5 to 7. Setting slot 1 to -1 marks the effect as
    * finished, so it is not drawn again until it is reloaded.
    */
   private int[] extraSlot = new int[5];
   /**
    * Nine ints per sex and faction, indexed [sex][faction] and passed to drawCharacter.
    */
   private static int[][][] statTable = new int[][][]{{{16, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {13, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {14, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {7, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}}, {{16, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {5, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {18, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}, {7, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000}}};
   /**
    * Set by the left or right key on the color row and cleared only by stopScroll, resetSlider, or
    * entering the detail page.
    */
   private boolean scrolling = false;
   private byte scrollDir = 0;
   /**
    * Becomes true when a tap lands on the currently selected color cell. After that, any tap on
    * the bar moves the color until resetSlider clears it.
    */
   private boolean sliderDrag = false;

   public RoleCreateScreen(GameView game, boolean hasNameStep) {
      this.game = game;
      this.hasNameStep = hasNameStep;
      this.detailPage = false;
      this.headFrames = new int[2][5];

      byte index;
      for(index = 0; index < 2; ++index) {
         this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex((byte)1, (byte)1, index), 0, this.headFrames[index]);
      }

      this.hairFrames = new int[2][5];
      this.game.slotBank.loadAnimation(23, 0, this.hairFrames[0]);
      this.game.slotBank.loadAnimation(25, 0, this.hairFrames[1]);
      this.faceFrames = new int[2][5];

      for(index = 0; index < 2; ++index) {
         this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex((byte)1, (byte)1, index), 0, this.faceFrames[index]);
      }

      this.bodyFrames = new int[4][5];

      // Slot bank animations 22 to 25 are loaded, one for each of the four slots.
      for(int slot = 0; slot < 4; ++slot) {
         this.game.slotBank.loadAnimation(slot + 22, 0, this.bodyFrames[slot]);
      }

      this.factionIndex = 0;
      this.cursor = 0;
      this.previewSlots = new int[factionTable.length][5];

      // Each preview's idle sprite is taken from its own faction's bank, with the sprite chosen by
      // the preview's sex.
      for(index = 0; index < this.previewSlots.length; ++index) {
         this.game.attrBank[factionTable[index]].loadAnimation(PlayerCharacter.adjustSpriteIndex((byte)1, (byte)1, sexTable[index]), 0, this.previewSlots[index]);
      }

      // screen positions of the six faction previews
      menuPos = new int[factionTable.length][2];
      int colWidth;
      // The six previews form a ring: 0 top-left, 1 top-right, 2 right-middle, 3 bottom-right, 4
      // bottom-left and 5 left-middle. For a width of 240, colWidth is 55, so the x positions are
      // 65, 135 and 175, and preview 5 sits at 20.
      int leftX = (colWidth = (GameView.screenWidth - 20) / 4) + 10;
      menuPos[0][0] = leftX;
      menuPos[1][0] = menuPos[0][0] + colWidth + 10 + 5;
      menuPos[2][0] = GameView.screenWidth - 10 - colWidth;
      menuPos[3][0] = menuPos[1][0];
      menuPos[4][0] = menuPos[0][0];
      menuPos[5][0] = 20;
      // Screen type 2 adds 20 px above the top row and half a frame height to the lower rows.
      menuPos[0][1] = 5 + GameView.fontHeight + (GameView.screenType == 2 ? 20 : 0);
      menuPos[1][1] = menuPos[0][1];
      menuPos[2][1] = menuPos[0][1] + PlayerCharacter.frameHeight + (GameView.screenType == 2 ? PlayerCharacter.frameHeight / 2 : 0);
      // On other screen types the bottom row is pulled up 15 px instead.
      menuPos[3][1] = menuPos[0][1] + 2 * PlayerCharacter.frameHeight + (GameView.screenType == 2 ? PlayerCharacter.frameHeight / 2 : -15);
      menuPos[4][1] = menuPos[3][1];
      menuPos[5][1] = menuPos[2][1];
      this.frameIdx = new byte[2];

      // Both sex animations start at frameSeq[0].
      for(index = 0; index < 2; ++index) {
         this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex(frameSeq[this.frameIdx[index]], (byte)1, index), 0, this.previewFrames[index]);
      }

      this.overlaySlots = new int[4][5];

      for(index = 0; index < this.overlaySlots.length; ++index) {
         this.game.slotBank.loadAnimation(index + 22, 0, this.overlaySlots[index]);
      }

      this.extraSlot = new int[5];
      // An empty nickname means confirming on the detail page opens the name form when hasNameStep
      // is set.
      this.nickname = "";
   }

   public final void draw() {
      this.game.drawBox((byte)15, 0, 0, GameView.screenWidth, GameView.screenHeight, true);
      if (!this.detailPage) {
         // cursor is always 0 on this page, so the title is drawn in the highlight color.
         this.game.graphics.setColor(GameView.colorTable[this.cursor == 0 ? 2 : 0][0]);
         String title = "选择门派";
         this.game.graphics.drawString(title, 8, 8, 0);
         this.game.graphics.drawLine(8, 8 + GameView.fontHeight, 8 + GameView.smallFont.stringWidth(title), 8 + GameView.fontHeight);

         for(byte index = 0; index < factionTable.length; ++index) {
            int x = menuPos[index][0];
            int y = menuPos[index][1];
            // The highlight box extends 15 px left of the sprite and 5 px above it, and is 40 px
            // wider and 20 px taller than a frame.
            if (this.factionIndex == index) {
               this.game.drawBox((byte)16, x - 15, y - 5, PlayerCharacter.frameWidth + 40, PlayerCharacter.frameHeight + 20, true);
            }

            // A tap inside another preview's box selects it and restarts the action sequence. The
            // inequality check stops an already-selected preview from restarting on every frame.
            if (GameView.pointerEnabled && GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, x - 15, y - 5, PlayerCharacter.frameWidth + 40, PlayerCharacter.frameHeight + 20) && this.factionIndex != index) {
               this.factionIndex = index;
               this.resetFrames();
            }

            int[] frames = this.previewSlots[index];
            if (index == this.factionIndex) {
               frames = this.previewFrames[sexTable[index]];
            }

            this.game.drawCharacter(x, y, factionTable[index], (byte)0, (byte)1, frames, this.tick, sexTable[index], factionTable[index], statTable[sexTable[index]][factionTable[index]], new byte[9], false, new int[5], false, colorPairs[sexTable[index]][0], colorPairs[sexTable[index]][1], (byte)0);
            // The idle state is advanced even for the selected preview, so switching away shows it
            // mid-cycle rather than restarting it.
            this.game.attrBank[factionTable[index]].nextFrame(this.previewSlots[index]);
            if (index == this.factionIndex) {
               // Animation ids 14 and 35 get the faction overlay. Any other id shows the effect
               // only while the sequence is at position 5 or later and the effect has not
               // finished. When slot 4 reaches 0 after a step, the effect marks itself finished.
               if (frames[1] != 14 && frames[1] != 35) {
                  if (this.frameIdx[sexTable[this.factionIndex]] >= 5 && this.extraSlot[1] != -1) {
                     this.game.slotBank.drawAnimation(x, y, this.game.tileSheet, this.extraSlot, 0);
                     this.game.slotBank.nextFrame(this.extraSlot);
                     if (this.extraSlot[4] == 0) {
                        this.extraSlot[1] = -1;
                     }
                  }
               } else {
                  this.game.slotBank.drawAnimation(x, y, this.game.tileSheet, this.overlaySlots[factionTable[index]], 0);
               }
            }

            // On screen type 2 every preview is labeled under its sprite. Otherwise only the
            // selected faction's name is drawn, centered below the top row.
            if (GameView.screenType == 2) {
               this.game.graphics.setColor(GameView.colorTable[index == this.factionIndex ? 2 : 0][0]);
               this.game.graphics.drawString(PlayerCharacter.factionNames[factionTable[index]], x + PlayerCharacter.frameWidth / 2, y + PlayerCharacter.frameHeight + 15, 17);
            } else if (index == this.factionIndex) {
               this.game.graphics.setColor(GameView.colorTable[0][0]);
               this.game.graphics.drawString(PlayerCharacter.factionNames[factionTable[index]], GameView.screenWidth / 2, menuPos[0][1] + PlayerCharacter.frameHeight + GameView.fontHeight, 17);
            }
         }

         // Both sex animations advance each frame, even the one not shown. When slot 4 reaches 0,
         // a cycle has ended and the sequence moves on, wrapping from position 7 back to 0.
         for(byte index = 0; index < this.previewFrames.length; ++index) {
            this.game.attrBank[0].nextFrame(this.previewFrames[index]);
            if (this.previewFrames[index][4] == 0) {
               ++this.frameIdx[index];
               if (this.frameIdx[index] > frameSeq.length - 1) {
                  this.frameIdx[index] = 0;
               }

               // The effect is loaded only for the selected preview's sex and only at positions 5
               // to 7.
               if (sexTable[this.factionIndex] == index && this.frameIdx[index] >= 5) {
                  this.extraSlot[1] = 0;
                  byte effectFrame = frameSeq[this.frameIdx[index]];
                  this.game.slotBank.loadAnimation(PlayerCharacter.getFrameIndex(factionTable[this.factionIndex], sexTable[this.factionIndex], (byte)1, effectFrame), 0, this.extraSlot);
               }

               this.previewFrames[index][1] = -1;
               byte frame = frameSeq[this.frameIdx[index]];
               if (this.frameIdx[index] >= 5) {
                  // At positions 5 to 7 the id comes from the high byte of frameTable for the
                  // selected sex and faction. For example, position 6 gives frameSeq[6] = 1, so
                  // the id becomes frameTable[sex][faction][1] >> 8.
                  frame = (byte)(PlayerCharacter.frameTable[sexTable[this.factionIndex]][factionTable[this.factionIndex]][frame] >> 8);
               }

               this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex(frame, (byte)1, index), 0, this.previewFrames[index]);
            }
         }

         for(byte index = 0; index < this.overlaySlots.length; ++index) {
            this.game.slotBank.nextFrame(this.overlaySlots[index]);
         }

         int boxWidth = GameView.screenWidth - 8;
         int boxHeight = 2 * GameView.fontHeight + 12;
         // The description box sits above the 42 px help strip, leaving one font height for its
         // heading.
         int boxY = GameView.screenHeight - 43 - boxHeight - GameView.fontHeight;
         // In landscape, faction 2 moves the box to just under the title.
         if (GameView.screenWidth > GameView.screenHeight && factionTable[this.factionIndex] == 2) {
            boxY = GameView.fontHeight + 10;
         }

         this.game.graphics.setColor(GameView.colorTable[2][0]);
         this.game.graphics.drawString("门派简介", 8, boxY, 0);
         this.game.drawBox((byte)15, 4, boxY + GameView.fontHeight, boxWidth, boxHeight, true);
         // The clip keeps the wrapped description inside the box; it is reset to the full screen
         // right after drawing.
         this.game.graphics.setClip(8, boxY + GameView.fontHeight + 6, boxWidth - 8, boxHeight - 12);
         this.game.graphics.setColor(GameView.colorTable[2][0]);
         String[] lines = this.game.splitLines(PlayerCharacter.factionDescriptions[factionTable[this.factionIndex]], GameView.screenWidth - 24, true);
         this.game.drawLines(lines, 0, 12, boxY + GameView.fontHeight + 6, GameView.fontHeight + 1, 6, true, 20);
         this.game.graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
      } else {
         // holding left/right moves the color slider every frame
         if (this.scrolling) {
            // scrollDir 3 is left and decreases the index; anything else increases it. Both are
            // clamped to personalColors' range, not wrapped.
            if (this.scrollDir == 3) {
               --this.colorIndex;
               if (this.colorIndex < 0) {
                  this.colorIndex = 0;
               }
            } else {
               ++this.colorIndex;
               if (this.colorIndex > GameView.personalColors.length - 1) {
                  this.colorIndex = (byte)(GameView.personalColors.length - 1);
               }
            }
         }

         this.game.graphics.setColor(GameView.colorTable[this.cursor == 0 ? 2 : 0][0]);
         String title = "选择发型";
         this.game.graphics.drawString(title, 8, 8, 0);
         if (this.cursor == 0) {
            this.game.graphics.drawLine(8, 8 + GameView.fontHeight, 8 + GameView.smallFont.stringWidth(title), 8 + GameView.fontHeight);
         }

         for(byte index = 0; index < 2; ++index) {
            // Two hairstyle previews are spaced with equal gaps. For a width of 240 and a frame
            // width of 40, gap is 53 and the sprites start at x 53 and 146.
            int gap = (GameView.screenWidth - (PlayerCharacter.frameWidth << 1)) / 3;
            int x = gap + index * (gap + PlayerCharacter.frameWidth);
            int y = 8 + GameView.fontHeight + 4;
            if (this.hairstyle == index) {
               this.game.drawBox((byte)16, x - 15, y - 5, PlayerCharacter.frameWidth + 40, PlayerCharacter.frameHeight + 20, true);
            }

            // A tap on a hairstyle box both focuses the hairstyle row and selects that style.
            if (GameView.pointerEnabled && GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, x - 15, y - 5, PlayerCharacter.frameWidth + 40, PlayerCharacter.frameHeight + 20)) {
               this.cursor = 0;
               this.hairstyle = index;
            }

            // While the color row is focused, the previews play the idle loop; otherwise they play
            // the action sequence.
            int[] frames = this.previewSlots[this.factionIndex];
            if (this.cursor != 1) {
               frames = this.previewFrames[this.sex];
            }

            // The last argument is the loop index, so the two previews show hairstyle 0 and
            // hairstyle 1 in the chosen personal color.
            this.game.drawCharacter(x, y, this.faction, (byte)0, (byte)1, frames, this.tick, this.sex, this.faction, statTable[this.sex][this.faction], new byte[9], false, new int[5], false, GameView.personalColors[this.colorIndex][0], GameView.personalColors[this.colorIndex][1], index);
            // Both previews share one idle state, so it is advanced only once per frame, after the
            // second preview.
            if (index == 1) {
               this.game.attrBank[this.faction].nextFrame(this.previewSlots[this.factionIndex]);
            }

            if (this.cursor != 1) {
               if (frames[1] != 14 && frames[1] != 35) {
                  if (this.frameIdx[this.sex] >= 5 && this.extraSlot[1] != -1) {
                     this.game.slotBank.drawAnimation(x, y, this.game.tileSheet, this.extraSlot, 0);
                     this.game.slotBank.nextFrame(this.extraSlot);
                     if (this.extraSlot[4] == 0) {
                        this.extraSlot[1] = -1;
                     }
                  }
               } else {
                  this.game.slotBank.drawAnimation(x, y, this.game.tileSheet, this.overlaySlots[this.faction], 0);
               }
            }

            this.game.graphics.setColor(GameView.colorTable[index == this.hairstyle ? 2 : 0][0]);
            this.game.graphics.drawString("发型" + (index + 1), x + PlayerCharacter.frameWidth / 2, y + PlayerCharacter.frameHeight + 15, 17);
         }

         // This loop matches the first page's sequence stepping but uses the chosen sex and
         // faction instead of the table entries.
         for(byte index = 0; index < this.previewFrames.length; ++index) {
            this.game.attrBank[0].nextFrame(this.previewFrames[index]);
            if (this.previewFrames[index][4] == 0) {
               ++this.frameIdx[index];
               if (this.frameIdx[index] > frameSeq.length - 1) {
                  this.frameIdx[index] = 0;
               }

               if (this.sex == index && this.frameIdx[index] >= 5) {
                  this.extraSlot[1] = 0;
                  byte effectFrame = frameSeq[this.frameIdx[index]];
                  this.game.slotBank.loadAnimation(PlayerCharacter.getFrameIndex(this.faction, this.sex, (byte)1, effectFrame), 0, this.extraSlot);
               }

               this.previewFrames[index][1] = -1;
               byte frame = frameSeq[this.frameIdx[index]];
               if (this.frameIdx[index] >= 5) {
                  frame = (byte)(PlayerCharacter.frameTable[this.sex][this.faction][frame] >> 8);
               }

               this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex(frame, (byte)1, index), 0, this.previewFrames[index]);
            }
         }

         for(byte index = 0; index < this.overlaySlots.length; ++index) {
            this.game.slotBank.nextFrame(this.overlaySlots[index]);
         }

         this.game.graphics.setColor(GameView.colorTable[this.cursor == 1 ? 2 : 0][0]);
         int labelY = 8 + (GameView.fontHeight << 1) + PlayerCharacter.frameHeight + 20;
         String hint = "选择个性色(按住左或右方向键滑动)";
         this.game.graphics.drawString(hint, 8, labelY, 0);
         if (this.cursor == 1) {
            this.game.graphics.drawLine(8, labelY + GameView.fontHeight, 8 + GameView.smallFont.stringWidth(hint), labelY + GameView.fontHeight);
         }

         int barY = labelY + GameView.fontHeight + 4;
         int barWidth = GameView.screenWidth - 20;
         int barHeight = GameView.screenType == 2 ? 22 : 8;
         // Integer division can leave the bar shorter than barWidth. For example, 220 px with 60
         // colors gives 3 px cells, so 180 px are drawn.
         int cellWidth = barWidth / GameView.personalColors.length;

         for(int colorSlot = 0; colorSlot < GameView.personalColors.length; ++colorSlot) {
            this.game.graphics.setColor(GameView.personalColors[colorSlot][0]);
            this.game.graphics.fillRect(10 + colorSlot * cellWidth, barY, cellWidth, barHeight);
         }

         // A tap on the bar while another row is focused only moves focus to the color row. On the
         // color row, a tap on the current cell starts dragging, and later taps set the index from
         // x. For example, x 100 with 3 px cells gives (100 - 10) / 3 = 30, capped at the last
         // color.
         if (GameView.pointerEnabled && GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, 10, barY, barWidth, barHeight)) {
            if (this.cursor == 1) {
               if (this.sliderDrag) {
                  this.colorIndex = (byte)Math.min((byte)((this.game.pointerX - 10) / cellWidth), GameView.personalColors.length - 1);
               } else if (GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, 10 + this.colorIndex * cellWidth, barY, cellWidth + 1, barHeight + 1)) {
                  this.sliderDrag = true;
               }
            } else {
               this.cursor = 1;
            }
         }

         // Two nested outlines, one pixel apart, mark the selected cell.
         this.game.graphics.setColor(2236962);
         this.game.graphics.drawRect(10 + this.colorIndex * cellWidth, barY, cellWidth + 1, barHeight + 1);
         this.game.graphics.setColor(13487565);
         this.game.graphics.drawRect(10 + this.colorIndex * cellWidth, barY, cellWidth, barHeight);
         if (this.hasNameStep) {
            this.game.graphics.setColor(GameView.colorTable[this.cursor == 2 ? 2 : 0][0]);
            int nameY = labelY + GameView.fontHeight + barHeight + 5;
            String nameLabel = "江湖名号";
            this.game.graphics.drawString(nameLabel, 8, nameY, 0);
            if (this.cursor == 2) {
               this.game.graphics.drawLine(8, nameY + GameView.fontHeight, 8 + GameView.smallFont.stringWidth(nameLabel), nameY + GameView.fontHeight);
            }

            this.game.drawBox((byte)16, 8, nameY + GameView.fontHeight + 4, 120, GameView.fontHeight + 8, false);
            // The first tap on the name box focuses it, and a second tap opens the form. The
            // pointer is cleared before the display switches.
            if (GameView.pointerEnabled && GameView.hitTest(this.game.pointerX, this.game.pointerY, 1, 1, 8, nameY + GameView.fontHeight + 4, 120, GameView.fontHeight + 8)) {
               if (this.cursor == 2) {
                  this.game.pointerX = 0;
                  this.game.pointerY = 0;
                  this.showNameForm();
               } else {
                  this.cursor = 2;
               }
            }

            // A nickname that is empty or only spaces is not drawn.
            if (this.nickname.trim().length() > 0) {
               this.game.graphics.setColor(GameView.colorTable[this.cursor == 2 ? 2 : 0][0]);
               this.game.graphics.drawString(this.nickname, 16, nameY + GameView.fontHeight + 5, 0);
            }

            this.game.graphics.setColor(GameView.colorTable[0][0]);
            nameY += (GameView.fontHeight << 1) + 12;
            this.game.drawWrapped("这是最后一个步骤!完成后即可踏上你的江湖之路!", 8, nameY, GameView.screenWidth - 16);
         }
      }

      // scrolling help line above the soft keys
      this.game.fillWithImage(this.game.backgroundImage, 0, GameView.screenHeight - 42, GameView.screenWidth, GameView.fontHeight);
      this.game.graphics.setColor(0);
      this.game.graphics.drawRect(0, GameView.screenHeight - 42, GameView.screenWidth, GameView.fontHeight);
      this.game.graphics.setColor(GameView.colorTable[2][0]);
      this.game.graphics.drawString("导航键-切换选择,左功能键-下一步.", this.scrollX, GameView.screenHeight - 41, 20);
      // The help line scrolls left 2 px per frame. Once it is completely off the left edge, it
      // restarts from the right edge.
      this.scrollX -= 2;
      if (this.scrollX + GameView.smallFont.stringWidth("导航键-切换选择,左功能键-下一步.") <= 0) {
         this.scrollX = GameView.screenWidth;
      }

      // The right-hand label reads differently on the two pages.
      this.game.drawNotice("返回", this.detailPage ? "确定" : "下一步");
      // A tap counts in the frame after it only; left set, it would undo every later key.
      this.game.pointerX = this.game.pointerY = 0;
      // tick is passed to drawCharacter on every preview draw.
      ++this.tick;
   }

   /**
    * Restarts both sex action sequences at their first entry. The effect state is left as it is.
    */
   private void resetFrames() {
      this.frameIdx = new byte[2];

      for(byte index = 0; index < 2; ++index) {
         this.frameIdx[index] = 0;
         this.game.attrBank[0].loadAnimation(PlayerCharacter.adjustSpriteIndex(frameSeq[this.frameIdx[index]], (byte)1, index), 0, this.previewFrames[index]);
      }

   }

   /**
    * Ends held-key color scrolling, but only when the color row of the detail page is focused.
    */
   public final void stopScroll() {
      if (this.detailPage && this.cursor == 1 && this.scrolling) {
         this.scrolling = false;
      }

   }

   /**
    * On the first page, 3 and 4 step around the six-preview ring with wrap-around. Key 1 moves
    * from preview 4 to 0 and from 3 to 1, and key 2 does the reverse; other previews stay where
    * they are. Any move restarts the action sequence.
    */
   public final byte handleKey(int key) {
      if (!this.detailPage) {
         switch(key) {
         case 1:
            if (this.factionIndex == 4) {
               this.factionIndex = 0;
            } else if (this.factionIndex == 3) {
               this.factionIndex = 1;
            }

            this.resetFrames();
            break;
         case 2:
            if (this.factionIndex == 0) {
               this.factionIndex = 4;
            } else if (this.factionIndex == 1) {
               this.factionIndex = 3;
            }

            this.resetFrames();
            break;
         case 3:
            --this.factionIndex;
            if (this.factionIndex < 0) {
               this.factionIndex = (byte)(factionTable.length - 1);
            }

            this.resetFrames();
            break;
         case 4:
            ++this.factionIndex;
            if (this.factionIndex > factionTable.length - 1) {
               this.factionIndex = 0;
            }

            this.resetFrames();
            break;
         case 5:
         case 6:
            this.cursor = 0;
            // Confirming copies the preview's faction and sex and resets hairstyle and scrolling.
            // The color index is set from the sex, so returning to this page and confirming again
            // discards the earlier color choice.
            this.faction = factionTable[this.factionIndex];
            this.sex = sexTable[this.factionIndex];
            this.hairstyle = 0;
            // Default personal color depends on sex: index 38 or 58, which assumes personalColors has
            // at least 59 entries.
            if (this.sex == 0) {
               this.colorIndex = 38;
            } else {
               this.colorIndex = 58;
            }

            this.scrolling = false;
            this.detailPage = true;
            this.resetFrames();
            break;
         case 7:
            return 1;
         }
      } else {
         switch(key) {
         case 1:
            // The cursor is clamped at 0 rather than wrapped.
            --this.cursor;
            if (this.cursor < 0) {
               this.cursor = 0;
            }
            break;
         case 2:
            // Moving down onto the name row opens the form at once. Without a name step, the
            // cursor stops at 1.
            ++this.cursor;
            if (this.hasNameStep) {
               if (this.cursor >= 2) {
                  this.cursor = 2;
                  this.showNameForm();
               }
            } else if (this.cursor > 1) {
               this.cursor = 1;
            }
            break;
         case 3:
            // On the hairstyle row left selects style 0 and right selects style 1. On the color
            // row they start continuous scrolling, which draw applies every frame until stopped.
            if (this.cursor == 0) {
               this.hairstyle = 0;
            } else if (this.cursor == 1) {
               this.scrolling = true;
               this.scrollDir = 3;
            }

            return -1;
         case 4:
            if (this.cursor == 0) {
               this.hairstyle = 1;
            } else if (this.cursor == 1) {
               this.scrolling = true;
               this.scrollDir = 4;
            }
            break;
         case 5:
            // Key 5 cycles focus through the rows with wrap-around, and landing on the name row
            // opens the form.
            ++this.cursor;
            if (this.hasNameStep) {
               if (this.cursor > 2) {
                  this.cursor = 0;
               }
            } else if (this.cursor > 1) {
               this.cursor = 0;
            }

            if (this.cursor == 2) {
               this.showNameForm();
            }
            break;
         case 6:
            // Confirming needs a non-blank nickname only when a name step exists; otherwise the
            // form is shown instead of finishing.
            if (this.hasNameStep) {
               if (this.nickname.trim().length() == 0) {
                  this.showNameForm();
               } else {
                  return 0;
               }
            } else {
               return 0;
            }
            break;
         case 7:
            // Going back keeps factionIndex, so the first page reopens on the same preview.
            this.detailPage = false;
            this.cursor = 0;
            this.hairstyle = 0;
            this.resetFrames();
         }
      }

      return -1;
   }

   /**
    * Clears both drag and held-key scrolling, but only while on the detail page.
    */
   public final void resetSlider() {
      if (this.detailPage) {
         this.sliderDrag = false;
         this.scrolling = false;
      }

   }

   public final byte getSex() {
      return this.sex;
   }

   public final byte getFaction() {
      return this.faction;
   }

   public final byte getColorIndex() {
      return this.colorIndex;
   }

   public final byte getHairstyle() {
      return this.hairstyle;
   }

   public final String getNickname() {
      return this.nickname;
   }

   /**
    * A new Form, text field and commands are built on every call. The field is prefilled with the
    * current nickname, allows at most 8 characters, and uses constraint 0 (ANY). The back command
    * has type 3 (CANCEL).
    */
   private void showNameForm() {
      this.okCommand = new Command("确定", 4, 0);
      this.backCommand = new Command("返回", 3, 1);
      this.form = new Form("江湖名号");
      this.nameField = new TextField("角色昵称:", this.nickname, 8, 0);
      this.form.append(this.nameField);
      this.form.append("注意:支持3-8位字符.建议在昵称中加入特殊符号(如:*#)避免重名");
      this.form.addCommand(this.okCommand);
      this.form.addCommand(this.backCommand);
      // The listener is chosen by hasNameStep, and both are objects held by the game.
      if (this.hasNameStep) {
         this.form.setCommandListener(this.game.nameListener);
      } else {
         this.form.setCommandListener(this.game.frameScreen);
      }

      Display.getDisplay(this.game.midlet).setCurrent(this.form);
   }

   public final void onCommand(Command command, Displayable displayable) {
      // Commands from any other displayable are ignored.
      if (displayable == this.form) {
         if (displayable == this.form) {
            if (command == this.okCommand) {
               // The trimmed text is checked by isValidNickname; only if it passes is it stored and
               // the game canvas shown again. Otherwise an alert is shown and the form stays.
               if (GameView.isValidNickname(this.nameField.getString().trim())) {
                  this.nickname = this.nameField.getString().trim();
                  Display.getDisplay(this.game.midlet).setCurrent(this.game);
               } else {
                  this.game.showErrorAlert("角色昵称长度要求3-8位.");
               }
            } else if (command == this.backCommand) {
               // Backing out keeps the previous nickname but moves focus to the hairstyle row.
               this.cursor = 0;
               Display.getDisplay(this.game.midlet).setCurrent(this.game);
            }
         }

      }
   }
}
