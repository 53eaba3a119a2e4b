package dream;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.TextLayout;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameCore extends Canvas implements Runnable {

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
      screenGraphics.setClip(x, y, width, height);
      // Edge bars are drawn only when the box is wider or taller than two corners, so the middle
      // length stays positive.
      if(width > cellRects[rowB][colWidth] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[rowB][colWidth] + x, y, width - cellRects[rowB][colWidth] * 2, 3);
         screenGraphics.setColor(16180872);
         screenGraphics.drawLine(cellRects[rowB][colWidth] + x, y + 1, x + width - cellRects[rowB][colWidth], y + 1);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(cellRects[rowB][colWidth] + x, y + height - 2, width - cellRects[rowB][colWidth] * 2, 3);
         screenGraphics.setColor(15971935);
         screenGraphics.drawLine(cellRects[rowB][colWidth] + x, y + height - 2, x + width - cellRects[rowB][colWidth], y + height - 2);
      }

      if(height > cellRects[rowB][colHeight] * 2) {
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x, cellRects[rowB][colHeight] + y, 3, height - cellRects[rowB][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + 1, cellRects[rowB][colHeight] + y, x + 1, y + height - cellRects[rowB][colHeight]);
         screenGraphics.setColor(9518848);
         screenGraphics.fillRect(x + width - 3, cellRects[rowB][colHeight] + y, 3, height - cellRects[rowB][colHeight] * 2);
         screenGraphics.setColor(16109171);
         screenGraphics.drawLine(x + width - 2, cellRects[rowB][colHeight] + y, x + width - 2, y + height - cellRects[rowB][colHeight]);
      }

      screenGraphics.setClip(x, y, width, height);
      // Corners are drawn after the edges so they cover the edge ends.
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y, cellRects[rowB]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - cellRects[rowB + 1][colWidth], y, cellRects[rowB + 2]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y + height - cellRects[rowB + 2][colHeight], cellRects[rowB + 1]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - cellRects[rowB + 3][colWidth], y + height - cellRects[rowB + 3][colHeight], cellRects[rowB + 3]);
   }

   private void drawFacePanel(int x, int y, int width, int height, int heroIndex) {
      // The three face slots are each a sixth of the sheet width, with the middle one centered and
      // 7-pixel gaps. With x 0, width 120 and a 240-wide sheet, the slots start at -7, 40 and 87.
      int[] slotX = new int[]{width / 2 + x - iconSheet.getWidth() / 12 - 7 - iconSheet.getWidth() / 6, width / 2 + x - iconSheet.getWidth() / 12, width / 2 + x + iconSheet.getWidth() / 12 + 7};

      for(int slot = 0; slot < 3; ++slot) {
         if(slot == this.viewY) {
            drawFramedRect(slotX[slot] - 2, y + 1, iconSheet.getWidth() / 6 + 4, iconSheet.getHeight() + 4, 16774566);
            drawFramedRect(slotX[slot], y + 3, iconSheet.getWidth() / 6, iconSheet.getHeight() - 2, 16759416);
         } else {
            drawFramedRect(slotX[slot] + 1, y + 3, iconSheet.getWidth() / 6 - 2, iconSheet.getHeight() - 3, 12279846);
         }

         if(this.equippedItems.getSize() > slot) {
            this.drawItemIcon(((BattleUnit)this.equippedItems.get(this.listOffset + slot)).unitId, 2, slotX[slot], y, false);
         }
      }

      int leftArrowX = slotX[0] - 7 - buttonRects[prevArrow][colWidth];
      int rightArrowX = slotX[2] + 7 + iconSheet.getWidth() / 6;
      // With more than one entry, both arrows shift one pixel outward on two of every four frames.
      if(this.equippedItems.getSize() > 1 && this.frameCounter % 4 >= 2) {
         --leftArrowX;
         ++rightArrowX;
      }

      GameUtils.drawImageRect(screenGraphics, titleImage, leftArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, titleImage, rightArrowX, y + 5, buttonRects[nextArrow]);
      y += 20;
      height -= 20;
      // Each box is drawn twice, first offset by one pixel in the shadow colour, then in place,
      // for a drop shadow.
      drawFramedRect(x + 1, y + 23, width, height - 22, 7155780);
      drawFramedRect(x, y + 22, width, height - 22, 16774566);
      drawFramedRect(x + 1, y + 1, width, height, 7155780);
      drawFramedRect(x, y, width, height, 16774566);
      // This is an inclusive last index, passed to the scroll bar with the page size.
      this.subOffset = this.groupSize + this.slotLimit - 1;
      ((Hero)this.equippedItems.get(heroIndex)).skills.scratch3 = this.selectedItem;
      GameUtils.drawGradientLine(screenGraphics, 53226, 12058095, x + 6 + 2, y + 4 + 2, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 4, cellRects[rowBase][colWidth] - 3, false);
      this.drawItemIcon(((Hero)this.equippedItems.get(heroIndex)).unitId, 1, x + 6 + (cellRects[rowBase][colWidth] - 40) / 2 + 1, y + 4 + 2, false);
      drawFrame(x + 6, y + 4, cellRects[rowBase][colWidth], cellRects[rowBase][colWidth]);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, y + 4 + cellRects[rowBase + heroIndex][colWidth] + 3, cellRects[rowBase + ((Hero)this.equippedItems.get(heroIndex)).getBaseHp()]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + 4, width - 12 - cellRects[rowBase][colWidth] - 3, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3, 16762219);

      // Screen row r shows list entry groupSize + r, and the rows stop early when the list is
      // shorter than slotLimit.
      for(int row = 0; row < this.slotLimit && row < ((Hero)this.equippedItems.get(heroIndex)).skills.getSize(); ++row) {
         screenGraphics.setColor(9597530);
         if(row == this.selectedItem) {
            drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 2 + 1, y + 4 + font.getHeight() * row, width - 12 - cellRects[rowBase][colWidth] - 3 - 4 - 6, font.getHeight() + 4 - 3, 16739958);
            screenGraphics.setColor(16777215);
         }

         // Skill entries are int[]: [0] is the id named by actionTable, [1] is the number drawn
         // below, and [2] is the level shown at the bottom.
         GameUtils.drawTextBox(screenGraphics, actionTable.getName(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + row))[0]), x + 6 + cellRects[rowBase][colWidth] + 3 + 5, y + 4 + 2 + font.getHeight() * row, 20);
      }

      drawScrollBar(((Hero)this.equippedItems.get(heroIndex)).skills, screenGraphics, x + width - 6 - 6 - 2, y + 4 + 2, 6, cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 3 - 4, this.groupSize, this.subOffset, this.slotLimit, 11224357, 16774566);
      GameUtils.drawImageRect(screenGraphics, backgroundImage, x + 6, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[headerRow]);
      drawFramedRect(x + 6 + cellRects[headerRow][colWidth] + 3, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, 23, cellRects[headerRow][colHeight], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills.getSize() > 0) {
         this.drawNumber(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[1], screenGraphics, x + 6 + cellRects[headerRow][colWidth] + 3 + 18, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6 + 2, 1, 8);
         // A tier of 1 selects the closeRow sprite itself, and higher tiers the ones after it.
         GameUtils.drawImageRect(screenGraphics, backgroundImage, x + width - 6 - cellRects[closeRow][colWidth] - 1, y + 4 + cellRects[rowBase][colWidth] + cellRects[rowBase][colHeight] + 6, cellRects[actionTable.getTier(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0]) + closeRow - 1]);
      }

      drawFramedRect(x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9, width - 12, height - cellRects[rowBase][colWidth] - cellRects[rowBase][colHeight] * 3 - 12 - 8, 16762219);
      if(textBox.getBreakCount() > 0 && ((Hero)this.equippedItems.get(heroIndex)).skills.getSize() > 0) {
         textBox.setColorEnabled(false);
         drawWidget(textBox, 1, x + 6, y + 4 + cellRects[rowBase][colWidth] + (cellRects[rowBase][colHeight] << 1) + 9 + 2, 1, 9597530);
      }

      GameUtils.drawImageRect(screenGraphics, titleImage, x + 6, y + height - 4 - buttonRects[clockIcon][colHeight], buttonRects[clockIcon]);
      drawFramedRect(x + 6 + cellRects[rowBase][colWidth] + 3, y + height - 4 - cellRects[rowBase][colHeight], width - 12 - 3 - cellRects[rowBase][colWidth], cellRects[rowBase][colHeight], 16762219);
      if(((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills != null && ((Hero)this.equippedItems.get(this.listOffset + this.viewY)).skills.getSize() > 0) {
         // Skill id 29 shows the pair 0, 0 instead of level and calcPower.
         if(((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0] == 29) {
            this.drawNumberPair(0, 0, screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         } else {
            int level = ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[2];
            this.drawNumberPair(level, actionTable.calcPower(this.selectedItem + this.groupSize, ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[0], ((int[])((Hero)this.equippedItems.get(heroIndex)).skills.get(this.groupSize + this.selectedItem))[1]), screenGraphics, x + width - 12, y + height - 4 - cellRects[rowBase][colHeight] + 2, 1, 8);
         }
      }

      drawMenuItem(screenGraphics, x + width - 6 - buttonRects[offsetX][colWidth], y + height + 3, GameConfig.bgColorC, slotFlagsA[0]);
   }

   /**
    * Format: a signed byte entry count, then per entry a byte name length, that many chars and,
    * for each SkillBar slot, two ints and a boolean. Counts above 127 read as negative and load
    * nothing. The slot count comes from SkillBar, so the data must match it. The list is replaced
    * on every call.
    */
   private static void loadCatalog(DataInputStream stream) throws IOException {
      gameMap.chestRecords = new com.a.a.image.ObjectList();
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

         gameMap.chestRecords.add(bar);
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
               GameUtils.drawImageClipped(screenGraphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
            }

            x -= 8;
            GameUtils.drawImageClipped(screenGraphics, this.background, x, y, 0, rowOffset, 8, 8);
         } else if(digitSize == 4) {
            GameUtils.drawImageClipped(screenGraphics, this.background, x, y, 0, rowOffset, 8, 8);
            x += 8;

            for(int d = 0; d < digits.length; ++d) {
               region = getPartRegion(digits[d]);
               GameUtils.drawImageClipped(screenGraphics, this.background, x, y, region[0], region[1] + rowOffset, region[2], region[3]);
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
            for(row = 0; row < enemyDescs.length; ++row) {
               if(Integer.parseInt(enemyDescs[row][1]) == id) {
                  return enemyDescs[row][2];
               }
            }

            return null;
         } else if(id >= 3000 && id <= 3009) {
            for(row = 0; row < enemyDescs.length; ++row) {
               if(Integer.parseInt(enemyDescs[row][1]) == id) {
                  return enemyDescs[row][2];
               }
            }

            return null;
         } else {
            return null;
         }
      }
   }

   /**
    * Returns true only when send completes. Any exception is kept as text in statusLine and
    * gives false. The connection is closed either way, and a failing close is only printed and
    * never changes the result.
    */
   private static boolean sendSms(String message, String phone) {
      javax.wireless.messaging.MessageConnection conn = null;

      try {
         String address = new StringBuffer().append("sms://").append(phone).toString();
         conn = (javax.wireless.messaging.MessageConnection)javax.microedition.io.Connector.open(address);
         javax.wireless.messaging.TextMessage textMessage = (javax.wireless.messaging.TextMessage)conn.newMessage("text");
         textMessage.setAddress(address);
         textMessage.setPayloadText(message);
         conn.send(textMessage);
         return true;
      } catch (Exception e) {
         statusLine = e.toString();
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
    * Ids 0-99 use skillTable. Negative ids and ids from 100 up use attributeTable.
    */
   private static int scaleCost(int id, int factor) {
      return id <= 99 && id >= 0?skillTable.getCategory(id) * factor:attributeTable.getCategory(id) * factor;
   }

   /**
    * Pops a two-level history that setState pushes: state takes savedState, savedState takes
    * previousState, and previousState becomes -1. After setState(B) then setState(C) from S0, two
    * restores give B and then S0, and a third one finds -1 and falls back to state 10.
    */
   public static void restoreState() {
      if(savedState == -1) {
         gameState = 10;
      } else {
         gameState = savedState;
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
      Display.getDisplay(MainMidlet.instance).setCurrent((Displayable)null);
   }

   @Override
   public final void keyPressed(int key) {
      // Every press reaches keyInput, but counterC records it only once cooldown has run out. It
      // then holds just this key's bit and replaces any earlier one.
      keyInput.press(keyInput.getKeyMask(key));
      if(cooldown <= 0) {
         counterC = keyToBit(key);
      }

   }

   @Override
   public final void keyReleased(int key) {
      keyInput.release(keyInput.getKeyMask(key));
      // The bit is cleared from counterC at once only if counterA holds it. Otherwise the clear is
      // deferred into chargeCount.
      int bit = keyToBit(key);
      if((counterA & bit) != 0) {
         counterC = ~bit & counterC;
      } else {
         this.chargeCount = bit | this.chargeCount;
      }

   }

   /**
    * Pushes onto the two-level history that restoreState pops. A third push in a row drops the
    * oldest state. Entering state 32 always clears showStatus.
    */
   public final void setState(int newState) {
      previousState = savedState;
      savedState = gameState;
      gameState = newState;
      if(newState == 32) {
         this.showStatus = false;
      }

   }

   public final void resetUnit(int slot) {
      int index = indexOfItem(this.equippedItems, slot);
      if(index == -1) {
         System.out.println("Wrong ! i can't find it");
      } else {
         ((Hero)this.equippedItems.get(index)).hidden = false;
         ((Hero)this.equippedItems.get(index)).stationary = false;
         // Each of the three pending ids is returned with amount 1. addPoints ignores ids outside
         // -1..200.
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(0), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(1), 1);
         addPoints(((Hero)this.equippedItems.get(index)).getPendingId(2), 1);
         attributeTable.applyTo(-1, (Hero)this.equippedItems.get(index));
         attributeTable.applyTo(-2, (Hero)this.equippedItems.get(index));
         attributeTable.applyTo(-3, (Hero)this.equippedItems.get(index));
         ((Hero)this.equippedItems.get(index)).actionState = 7;
         ((Hero)this.equippedItems.get(index)).initialHp = ((Hero)this.equippedItems.get(index)).maxHp;
         ((Hero)this.equippedItems.get(index)).defenseBonus = ((Hero)this.equippedItems.get(index)).actionCount;
         // The lists are rebuilt only after all the hero fields above have been reset.
         this.rebuildActiveParty();
         this.rebuildVisibleList();
      }
   }
}
