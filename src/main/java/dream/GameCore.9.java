package dream;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.TextLayout;
import com.game.engine.ui.FontMetrics;
import com.game.engine.ui.GameCanvas;
import com.game.engine.ui.Graphics;
import com.game.engine.ui.Image;
import com.game.engine.ui.MapFile;
import com.game.engine.ui.SpriteLoader;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameCore extends GameCanvas implements Runnable {

   public static Graphics graphics;
   private static Image uiImage;
   public static Image faceImage2;
   public static Image uiImage2;
   public static com.game.actor.SkillTable equipStore;
   public static com.game.actor.AttributeTable dataTable;
   public static com.game.actor.ActionTable itemNames;
   public static com.a.a.image.ObjectList playerItems;
   public static com.a.a.image.ObjectList bagItems;
   public static String[][] heroDescs;
   public static String[][] enemyDescriptions;
   private static String[][] faceNames;
   public static com.game.world.GameMap battleMap;
   public static KeyInput keyInput;
   public static TextLayout textBox;
   private static int savedState;
   private static int previousState;
   public static boolean ready;
   private static int counterA;
   private static int counterC;
   private static int cooldown;
   static String errorMessage;

   public static boolean active = false;
   public static FontMetrics font;
   public static int xIndex;
   public static int heightIndex;
   public static int offsetX;
   private static int PREV_ARROW;
   private static int NEXT_ARROW;
   private static int CLOCK_ICON;
   public static int frameIndex;
   public static int ROW_BASE;
   public static int HEADER_ROW;
   public static int CLOSE_ROW;
   private static boolean[] flags;
   public static int state;
   private int selectedItem;
   private Image background;
   public com.a.a.image.ObjectList equippedItems;
   private int listOffset;
   private int frameCounter;
   public boolean allowSkip;
   private int scrollOffset2;
   private int lastVisibleIndex;
   private int pendingClear;
   public int activeTab;
   private int columnCount;

   static {
      font = FontMetrics.getFont(0, 0, 8);
      xIndex = 2;
      heightIndex = 3;
      offsetX = 14;
      PREV_ARROW = 29;
      NEXT_ARROW = 30;
      CLOCK_ICON = 31;
      frameIndex = 4;
      ROW_BASE = 8;
      HEADER_ROW = 41;
      CLOSE_ROW = 43;
      flags = new boolean[3];
   }

   /**
    * Returns {srcX, srcY, width, height} for one digit cell. drawDigits advances x by the width,
    * so the widths set the digit spacing.
    */
   private static short[] getPartRegion(byte code) {
      short[] region;
      switch (code) {
         case 0:
            region = new short[] { 77, 0, 8, 8 };
            break;
         case 1:
            region = new short[] { 8, 0, 6, 8 };
            break;
         case 2:
            region = new short[] { 14, 0, 7, 8 };
            break;
         default:
            // Shift binds looser than minus, so this is ((code - 3) * 8) + 21. Code 5 gives source
            // x 37. Only codes 1 and 2 are narrower than 8 pixels.
            region = new short[] { (short) ((code - 3 << 3) + 21), 0, 8, 8 };
      }

      return region;
   }

   public static void drawFrame(int x, int y, int width, int height) {
      graphics.setClip(x, y, width, height);
      // Edge bars are drawn only when the box is wider or taller than two corners, so the middle
      // length stays positive.
      if(width > uiRects[frameIndex][xIndex] * 2) {
         graphics.setColor(9518848);
         graphics.fillRect(uiRects[frameIndex][xIndex] + x, y, width - uiRects[frameIndex][xIndex] * 2, 3);
         graphics.setColor(16180872);
         graphics.drawLine(uiRects[frameIndex][xIndex] + x, y + 1, x + width - uiRects[frameIndex][xIndex], y + 1);
         graphics.setColor(9518848);
         graphics.fillRect(uiRects[frameIndex][xIndex] + x, y + height - 2, width - uiRects[frameIndex][xIndex] * 2, 3);
         graphics.setColor(15971935);
         graphics.drawLine(uiRects[frameIndex][xIndex] + x, y + height - 2, x + width - uiRects[frameIndex][xIndex], y + height - 2);
      }

      if(height > uiRects[frameIndex][heightIndex] * 2) {
         graphics.setColor(9518848);
         graphics.fillRect(x, uiRects[frameIndex][heightIndex] + y, 3, height - uiRects[frameIndex][heightIndex] * 2);
         graphics.setColor(16109171);
         graphics.drawLine(x + 1, uiRects[frameIndex][heightIndex] + y, x + 1, y + height - uiRects[frameIndex][heightIndex]);
         graphics.setColor(9518848);
         graphics.fillRect(x + width - 3, uiRects[frameIndex][heightIndex] + y, 3, height - uiRects[frameIndex][heightIndex] * 2);
         graphics.setColor(16109171);
         graphics.drawLine(x + width - 2, uiRects[frameIndex][heightIndex] + y, x + width - 2, y + height - uiRects[frameIndex][heightIndex]);
      }

      graphics.setClip(x, y, width, height);
      // Corners are drawn after the edges so they cover the edge ends.
      GameUtils.drawSprite(graphics, uiImage, x, y, uiRects[frameIndex]);
      GameUtils.drawSprite(graphics, uiImage, x + width - uiRects[frameIndex + 1][xIndex], y, uiRects[frameIndex + 2]);
      GameUtils.drawSprite(graphics, uiImage, x, y + height - uiRects[frameIndex + 2][heightIndex], uiRects[frameIndex + 1]);
      GameUtils.drawSprite(graphics, uiImage, x + width - uiRects[frameIndex + 3][xIndex], y + height - uiRects[frameIndex + 3][heightIndex], uiRects[frameIndex + 3]);
   }

   private void drawFacePanel(int x, int y, int width, int height, int heroIndex) {
      // The three face slots are each a sixth of the sheet width, with the middle one centered and
      // 7-pixel gaps. With x 0, width 120 and a 240-wide sheet, the slots start at -7, 40 and 87.
      int[] slotX = new int[]{width / 2 + x - faceImage2.getWidth() / 12 - 7 - faceImage2.getWidth() / 6, width / 2 + x - faceImage2.getWidth() / 12, width / 2 + x + faceImage2.getWidth() / 12 + 7};

      for(int slot = 0; slot < 3; ++slot) {
         if(slot == this.activeTab) {
            drawFramedRect(slotX[slot] - 2, y + 1, faceImage2.getWidth() / 6 + 4, faceImage2.getHeight() + 4, 16774566);
            drawFramedRect(slotX[slot], y + 3, faceImage2.getWidth() / 6, faceImage2.getHeight() - 2, 16759416);
         } else {
            drawFramedRect(slotX[slot] + 1, y + 3, faceImage2.getWidth() / 6 - 2, faceImage2.getHeight() - 3, 12279846);
         }

         if(this.equippedItems.getSize() > slot) {
            this.drawItemIcon(((BattleUnit)this.equippedItems.get(this.listOffset + slot)).unitId, 2, slotX[slot], y, false);
         }
      }

      int leftArrowX = slotX[0] - 7 - iconRects[PREV_ARROW][xIndex];
      int rightArrowX = slotX[2] + 7 + faceImage2.getWidth() / 6;
      // With more than one entry, both arrows shift one pixel outward on two of every four frames.
      if(this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
         --leftArrowX;
         ++rightArrowX;
      }

      GameUtils.drawSprite(graphics, uiImage2, leftArrowX, y + 5, iconRects[PREV_ARROW]);
      GameUtils.drawSprite(graphics, uiImage2, rightArrowX, y + 5, iconRects[NEXT_ARROW]);
      y += 20;
      height -= 20;
      // Each box is drawn twice, first offset by one pixel in the shadow colour, then in place,
      // for a drop shadow.
      drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
      drawFramedRect(x, y + 22, width, height - 22, 16774566);
      drawFramedRect(x + 1, y + 1, width, height, 7155780);
      drawFramedRect(x, y, width, height, 16774566);
      // This is an inclusive last index, passed to the scroll bar with the page size.
      this.lastVisibleIndex = this.scrollOffset2 + this.columnCount - 1;
      ((Hero)this.equippedItems.get(heroIndex)).skills.scratch3 = this.selectedItem;
      GameUtils.drawGradientLine(graphics, 53226, 12058095, x + 6 + 2, y + 4 + 2, uiRects[ROW_BASE][xIndex] - 4, uiRects[ROW_BASE][xIndex] - 4, uiRects[ROW_BASE][xIndex] - 3, false);
      this.drawItemIcon(((Hero)this.equippedItems.get(heroIndex)).unitId, 1, x + 6 + (uiRects[ROW_BASE][xIndex] - 40) / 2 + 1, y + 4 + 2, false);
      drawFrame(x + 6, y + 4, uiRects[ROW_BASE][xIndex], uiRects[ROW_BASE][xIndex]);
      GameUtils.drawSprite(graphics, uiImage, x + 6, y + 4 + uiRects[ROW_BASE + heroIndex][xIndex] + 3, uiRects[ROW_BASE + ((Hero)this.equippedItems.get(heroIndex)).getBaseHp()]);
      drawFramedRect(x + 6 + uiRects[ROW_BASE][xIndex] + 3, y + 4, width - 12 - uiRects[ROW_BASE][xIndex] - 3, uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 3, 16762219);

      // Screen row r shows list entry scrollOffset2 + r, and the rows stop early when the list is
      // shorter than columnCount.
      for(int row = 0; row < this.columnCount && row < ((Hero)this.equippedItems.get(heroIndex)).skills.getSize(); ++row) {
         graphics.setColor(9597530);
         if(row == this.selectedItem) {
            drawFramedRect(x + 6 + uiRects[ROW_BASE][xIndex] + 2 + 1, y + 4 + font.getHeight() * row, width - 12 - uiRects[ROW_BASE][xIndex] - 3 - 4 - 6, font.getHeight() + 4 - 3, 16739958);
            graphics.setColor(16777215);
         }

         // Skill entries are int[]: [0] is the id named by itemNames, [1] is the number drawn
         // below, and [2] is the level shown at the bottom.
         GameUtils.drawTextBox(graphics, itemNames.getName(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + row))[0]), x + 6 + uiRects[ROW_BASE][xIndex] + 3 + 5, y + 4 + 2 + font.getHeight() * row, 20);
      }

      drawScrollBar(((Hero)this.equippedItems.get(heroIndex)).skills, graphics, x + width - 6 - 6 - 2, y + 4 + 2, 6, uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 3 - 4, this.scrollOffset2, this.lastVisibleIndex, this.columnCount, 11224357, 16774566);
      GameUtils.drawSprite(graphics, uiImage, x + 6, y + 4 + uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 6, uiRects[HEADER_ROW]);
      drawFramedRect(x + 6 + uiRects[HEADER_ROW][xIndex] + 3, y + 4 + uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 6, 23, uiRects[HEADER_ROW][heightIndex], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.activeTab)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.activeTab)).skills.getSize() > 0) {
         this.drawNumber(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[1], graphics, x + 6 + uiRects[HEADER_ROW][xIndex] + 3 + 18, y + 4 + uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 6 + 2, 1, 8);
         // A tier of 1 selects the CLOSE_ROW sprite itself, and higher tiers the ones after it.
         GameUtils.drawSprite(graphics, uiImage, x + width - 6 - uiRects[CLOSE_ROW][xIndex] - 1, y + 4 + uiRects[ROW_BASE][xIndex] + uiRects[ROW_BASE][heightIndex] + 6, uiRects[itemNames.getTier(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[0]) + CLOSE_ROW - 1]);
      }

      drawFramedRect(x + 6, y + 4 + uiRects[ROW_BASE][xIndex] + (uiRects[ROW_BASE][heightIndex] << 1) + 9, width - 12, height - uiRects[ROW_BASE][xIndex] - uiRects[ROW_BASE][heightIndex] * 3 - 12 - 8, 16762219);
      if(textBox.getBreakCount() > 0 && ((Hero)this.equippedItems.get(heroIndex)).skills.getSize() > 0) {
         textBox.setColorEnabled(false);
         drawWidget(textBox, 1, x + 6, y + 4 + uiRects[ROW_BASE][xIndex] + (uiRects[ROW_BASE][heightIndex] << 1) + 9 + 2, 1, 9597530);
      }

      GameUtils.drawSprite(graphics, uiImage2, x + 6, y + height - 4 - iconRects[CLOCK_ICON][heightIndex], iconRects[CLOCK_ICON]);
      drawFramedRect(x + 6 + uiRects[ROW_BASE][xIndex] + 3, y + height - 4 - uiRects[ROW_BASE][heightIndex], width - 12 - 3 - uiRects[ROW_BASE][xIndex], uiRects[ROW_BASE][heightIndex], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.activeTab)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.activeTab)).skills.getSize() > 0) {
         // Skill id 29 shows the pair 0, 0 instead of level and calcPower.
         if(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[0] == 29) {
            this.drawNumberPair(0, 0, graphics, x + width - 12, y + height - 4 - uiRects[ROW_BASE][heightIndex] + 2, 1, 8);
         } else {
            int level = ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[2];
            this.drawNumberPair(level, itemNames.calcPower(this.selectedItem + this.scrollOffset2, ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[0], ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.scrollOffset2 + this.selectedItem))[1]), graphics, x + width - 12, y + height - 4 - uiRects[ROW_BASE][heightIndex] + 2, 1, 8);
         }
      }

      drawMenuItem(graphics, x + width - 6 - iconRects[offsetX][xIndex], y + height + 3, GameConfig.bgColorC, flags[0]);
   }

   /**
    * Format: a signed byte entry count, then per entry a byte name length, that many chars and,
    * for each SkillBar slot, two ints and a boolean. Counts above 127 read as negative and load
    * nothing. The slot count comes from SkillBar, so the data must match it. The list is replaced
    * on every call.
    */
   private static void loadCatalog(DataInputStream stream) throws IOException {
      battleMap.persistentStates = new com.a.a.image.ObjectList();
      byte count = stream.readByte();

      for(int entry = 0; entry < count; ++entry) {
         byte nameLength = stream.readByte();
         String name = "";

         for(int ch = 0; ch < nameLength; ++ch) {
            name = new StringBuffer().append(name).append(stream.readChar()).toString();
         }

         com.game.world.SkillBar bar = new com.game.world.SkillBar(name);

         for(int slot = 0; slot < bar.slots.length; ++slot) {
            bar.slots[slot][0] = stream.readInt();
            bar.slots[slot][1] = stream.readInt();
            bar.flags[slot] = stream.readBoolean();
         }

         battleMap.persistentStates.add(bar);
      }

   }

   private static void drawBorder(int x, int y, int width, int height) {
      drawFramedRect(x, y, width, height, 6890006);
      drawFramedRect(x + 1, y + 1, width - 2, height - 2, 16774566);
   }

   // Draws a signed number from digit sprites: 8 lays it out leftwards from x, 4 rightwards.
   private void drawDigits(int value, int x, int y, int digitSize) {
      // Zero draws nothing, and so does any digitSize other than 8 or 4. Negative values read the
      // cell row 8 pixels lower.
      if(value != 0) {
         ++x;
         byte[] digits = GameUtils.intToDigits(Math.abs(value));
         int rowOffset;
         if(value < 0) {
            rowOffset = 8;
         } else {
            rowOffset = 0;
         }

         short[] region;
         if(digitSize == 8) {
            // In right-aligned mode the last digit is drawn first, moving left. Example: 25 at x
            // 100 steps to 101, then '5' lands at 93, '2' at 86 and the sign cell at 78.
            for(int d = 0; d < digits.length; ++d) {
               region = getPartRegion(digits[digits.length - 1 - d]);
               x -= region[2];
               GameUtils.drawImageClipped(graphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
            }

            x -= 8;
            GameUtils.drawImageClipped(graphics, this.background, x, y, 0, rowOffset, 8, 8);
         } else if(digitSize == 4) {
            GameUtils.drawImageClipped(graphics, this.background, x, y, 0, rowOffset, 8, 8);
            x += 8;

            for(int d = 0; d < digits.length; ++d) {
               region = getPartRegion(digits[d]);
               GameUtils.drawImageClipped(graphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
               x += region[2];
            }
         }
      }

   }

   /**
    * Ids 1001-1999 index heroDescs directly by id - 1001. Ids 0-999 search heroDescs by the number
    * in column 1. Enemy ids 2000-2999 and 3000-3009 always return column 2 and ignore column. Any
    * other id, or an enemy id with no match, gives null. parseInt throws if column 1 is not
    * numeric.
    */
   public static String lookupText(int id, int column) {
      if(id >= 1001 && id <= 1999) {
         return heroDescs[id - 1001][column];
      } else {
         int row;
         if(id >= 0 && id <= 999) {
            for(row = 0; row < heroDescs.length; ++row) {
               if(Integer.parseInt(heroDescs[row][1]) == id) {
                  return heroDescs[row][column];
               }
            }

            row = -1;
            return heroDescs[row][column];
         } else if(id >= 2000 && id <= 2999) {
            for(row = 0; row < enemyDescriptions.length; ++row) {
               if(Integer.parseInt(enemyDescriptions[row][1]) == id) {
                  return enemyDescriptions[row][2];
               }
            }

            return null;
         } else if(id >= 3000 && id <= 3009) {
            for(row = 0; row < enemyDescriptions.length; ++row) {
               if(Integer.parseInt(enemyDescriptions[row][1]) == id) {
                  return enemyDescriptions[row][2];
               }
            }

            return null;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns true only when send completes. Any exception is kept as text in errorMessage and
    * gives false. The connection is closed either way, and a failing close is only printed and
    * never changes the result.
    */
   private static boolean sendSms(String message, String phone) {
      com.game.engine.messaging.MessageConnection conn = null;

      try {
         String address = new StringBuffer().append("sms://").append(phone).toString();
         conn = (com.game.engine.messaging.MessageConnection)com.game.engine.io.Connector.open(address);
         com.game.engine.messaging.TextMessage textMessage = (com.game.engine.messaging.TextMessage)conn.newMessage("text");
         textMessage.setAddress(address);
         textMessage.setPayloadText(message);
         conn.send(textMessage);
         return true;
      } catch (Exception e) {
         errorMessage = e.toString();
         return false;
      } finally {
         if(conn != null) {
            try {
               conn.close();
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Matches the number in column 0. With no match it prints a message and returns null.
    */
   public static String getFaceData2(int faceId, int column) {
      for(int row = 0; row < faceNames.length; ++row) {
         if(Integer.parseInt(faceNames[row][0]) == faceId) {
            return faceNames[row][column];
         }
      }

      System.out.print(new StringBuffer().append("Error in mainCanvas::getFaceData() ! no index = ").append(faceId).append("found in FACE_NAME[][]").toString());
      return null;
   }

   /**
    * Ids 0-99 use equipStore. Negative ids and ids from 100 up use dataTable.
    */
   private static int scaleCost(int id, int factor) {
      return id <= 99 && id >= 0?equipStore.getCategory(id) * factor:dataTable.getCategory(id) * factor;
   }

   /**
    * Pops a two-level history that setState pushes: state takes savedState, savedState takes
    * previousState, and previousState becomes -1. After setState(B) then setState(C) from S0, two
    * restores give B and then S0, and a third one finds -1 and falls back to state 10.
    */
   public static void restoreState() {
      if(savedState == -1) {
         state = 10;
      } else {
         state = savedState;
         savedState = previousState;
         previousState = -1;
      }

   }

   public static void addPoints(int id, int amount) {
      // Only ids -1..200 are accepted, and amounts must be at least 0. A zero amount is accepted
      // only for id -1, so other zero calls change nothing.
      if(amount >= 0 && (amount != 0 || id == -1) && id >= -1 && id <= 200) {
         int[] entry = new int[]{id, amount};
         com.a.a.image.ObjectList items = new com.a.a.image.ObjectList();
         // Ids 1-99 go to playerItems. Every other accepted id, including -1 and 0, goes to
         // bagItems.
         if(id <= 99 && id > 0) {
            items = playerItems;
         } else {
            items = bagItems;
         }

         // An existing entry with the same id accumulates the amount, so each list holds at most
         // one entry per id. A new id is appended as {id, amount}.
         for(int i = 0; i < items.getSize(); ++i) {
            if(((int[])items.get(i))[0] == id) {
               ((int[])items.get(i))[1] += amount;
               return;
            }
         }

         items.add(new int[]{id, amount});
      }
   }

   private static Image loadPng(String name) {
      Image image = null;

      try {
         // Resources are read from the root as "/name.png". Any failure returns null, so callers
         // must check.
         image = Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         // a missing image leaves the result null
      }

      return image;
   }

   /**
    * Default icon 15 covers -1, ids 1-400, 1001-1999 and 501-999, except the ids given their own
    * icon. Ids 18 and 19 and a few 900s have their own. Everything else, including 0, 401-500 and
    * 2000 and up, maps to -1.
    */
   public static short mapIconIndex(int id) {
      int index = 15;
      if(id != -1) {
         if(id == 18) {
            index = 21;
         } else if(id == 19) {
            index = 22;
         } else if((id < 1 || id > 400) && (id < 1001 || id > 1999)) {
            switch(id) {
               case 901:
                  index = 18;
                  break;
               case 902:
                  index = 17;
                  break;
               case 903:
                  index = 13;
                  break;
               case 904:
                  index = 16;
                  break;
               case 905:
                  index = 19;
                  break;
               case 909:
                  index = 20;
                  break;
               default:
                  if(id <= 999 && id >= 501) {
                     break;
                  }
                  index = -1;
                  break;
            }
         }
      }

      return (short) index;
   }

   public static void showMainMenu() {
      MapFile.get(MainMidlet.instance).show((SpriteLoader)null);
   }

   @Override
   public final void keyPressed(int key) {
      // Every press reaches keyInput, but counterC records it only once cooldown has run out. It
      // then holds just this key's bit and replaces any earlier one.
      keyInput.press(keyInput.getKeyMask(key));
      if(cooldown <= 0) {
         counterC = keyBit(key);
      }

   }

   @Override
   public final void keyReleased(int key) {
      keyInput.release(keyInput.getKeyMask(key));
      // The bit is cleared from counterC at once only if counterA holds it. Otherwise the clear is
      // deferred into pendingClear.
      int bit = keyBit(key);
      if((counterA & bit) != 0) {
         counterC = ~bit & counterC;
      } else {
         this.pendingClear = bit | this.pendingClear;
      }

   }

   /**
    * Pushes onto the two-level history that restoreState pops. A third push in a row drops the
    * oldest state. Entering state 32 always clears allowSkip.
    */
   public final void setState(int newState) {
      previousState = savedState;
      savedState = state;
      state = newState;
      if(newState == 32) {
         this.allowSkip = false;
      }

   }

   public final void resetUnit(int slot) {
      int index = indexOfItem(this.equippedItems, slot);
      if(index == -1) {
         System.out.println("Wrong ! i can't find it");
      } else {
         ((Hero)this.equippedItems.get(index)).selected = false;
         ((Hero)this.equippedItems.get(index)).finished = false;
         // Each of the three pending ids is returned with amount 1. addPoints ignores ids outside
         // -1..200.
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(0), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(1), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(2), 1);
         dataTable.applyTo(-1, (Hero)this.equippedItems.get(index));
         dataTable.applyTo(-2, (Hero)this.equippedItems.get(index));
         dataTable.applyTo(-3, (Hero)this.equippedItems.get(index));
         ((Hero)this.equippedItems.get(index)).actionState = 7;
         ((Hero)this.equippedItems.get(index)).initialHp = ((Hero)this.equippedItems.get(index)).maxHp;
         ((Hero)this.equippedItems.get(index)).defenseBonus = ((Hero)this.equippedItems.get(index)).actionCount;
         // The lists are rebuilt only after all the hero fields above have been reset.
         this.rebuildActiveParty();
         this.rebuildVisibleList();
      }
   }
}
