package dream;

import com.game.actor.AttributeTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.game.battle.BattleScene;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// Item panel drawing, hero merging, selection and background music control.
public final class GameCore extends Canvas implements Runnable
{
    
    /**
     * Hides the hero or entry whose id is i and refreshes both derived lists. Only the first match
     * is handled, and an id found in neither list changes nothing.
     */
    public final void mergeItem(int i)
    {
      int removedThis = 0;
     
      for (removedThis = 0; removedThis < pendingList.getSize(); removedThis++)
      {
        if (((Hero)pendingList.get(removedThis)).instanceId == i)
        {
          ((Hero)pendingList.get(removedThis)).hidden = true;
          
         
          // Checked before the lists are rebuilt, so it compares against the party as it stood
          // before this hero was hidden.
          if(activeParty.getSize()<visibleRows)
          ((Hero)pendingList.get(removedThis)).stationary = true;
          
          rebuildVisibleList();
          
          
          rebuildActiveParty();
          return;
        }
      }
      // Reached only when no hero in pendingList has the id.
      for (removedThis = 0; removedThis < entries.getSize(); removedThis++)
      {
        if (((BattleUnit)entries.get(removedThis)).instanceId == i) {
          int candidateIndex = -1;
          
          Hero uniqueEntity = (Hero)entries.get(removedThis);
          

          // Special units take over the stats and skills of a fixed roster slot
          switch (uniqueEntity.unitId)
          {
          // Unit ids 1006 and 1007 merge into roster slots 2 and 4; any other unit leaves
          // candidateIndex at -1 and the merge block is skipped.
          case 1006: 
            candidateIndex = 2; break;
          case 1007: 
            candidateIndex = 4; break;
          }
          

          if (candidateIndex > 0)
          {

            BattleUnit defaultEntity = (Hero)pendingList.get(candidateIndex);
            
            // The merged unit keeps the higher of the two ranks.
            if (defaultEntity.rank > uniqueEntity.rank)
              uniqueEntity.rank = defaultEntity.rank;
            int m;
            // Skills match on element [0]. A matching skill whose level [1] is lower takes both
            // [1] and [2] from the roster hero. A skill only the roster hero has is appended as a
            // new array, so later changes to it don't touch the roster hero's copy.
            for (int i1 = 0; i1 < defaultEntity.skills.getSize(); i1++)
            {
              int j1 = 0;
              for (m = 0; m < uniqueEntity.skills.getSize(); m++)
                if (((int[])defaultEntity.skills.get(i1))[0] == 
                  ((int[])uniqueEntity.skills.get(m))[0])
                {
                  if (((int[])defaultEntity.skills.get(i1))[1] > 
                    ((int[])uniqueEntity.skills.get(m))[1])
                  {
                    ((int[])uniqueEntity.skills.get(m))[1] = ((int[])defaultEntity.skills.get(i1))[1];
                    
                    ((int[])uniqueEntity.skills.get(m))[2] = ((int[])defaultEntity.skills.get(i1))[2];
                  }
                  j1 = 1;
                }
              if (j1 != 0) continue;
              int[] k1 = { 
                ((int[])defaultEntity.skills.get(i1))[0], ((int[])defaultEntity.skills.get(i1))[1], ((int[])defaultEntity.skills.get(i1))[2] };
              
              uniqueEntity.skills.add(k1);
            }
            
            if (defaultEntity.skills.getSize() > uniqueEntity.skills.getSize())
            {
              for (int j1 = uniqueEntity.skills.getSize(); j1 < defaultEntity.skills.getSize(); j1++)
              {
                uniqueEntity.skills.add((int[])defaultEntity.skills.get(j1));
              }
            }
            // Replaces the roster hero in place, so code that reads pendingList by index 2 or 4 now
            // gets the merged unit.
            pendingList.removeAt(candidateIndex);
            
            pendingList.insert(candidateIndex, uniqueEntity);
          }
          uniqueEntity.hidden = true;
          
          // The party is rebuilt before the size check so the stationary decision uses the current
          // party count. It is rebuilt again after the visible list changes.
          rebuildActiveParty();
          
          if(activeParty.getSize()<visibleRows){
          ((Hero)entries.get(removedThis)).stationary = true;
            
          }
          
          rebuildVisibleList();
          
          rebuildActiveParty();
          return;
        }
        
      }
    }
    @Override
    public final void hideNotify() {
      // Exceptions from stopping the player are only printed, so key input is always released even
      // if the stop fails.
      ready = true;
      if (musicPlayer != null) {
        try {
          musicPlayer.stop();
        } catch (Exception e1) {
          e1.printStackTrace();
        }
      }
      keyInput.reset();
    }
  
    /**
     * Exactly one entry, the one at index i, ends up with isDead true. An index outside the list
     * clears the flag on every entry.
     */
    public final void setSelectedIndex(int i)
    {
      for (int i1 = 0; i1 < entries.getSize(); i1++)
        if (i1 == i)
          ((BattleUnit)entries.get(i1)).isDead = true;
        else {
          ((BattleUnit)entries.get(i1)).isDead = false;
        }
    }
    
    @Override
    public final void showNotify() {}
  
    /**
     * Music plays only when both musicEnabled and introDone are set and no map is loading.
     * With no player nothing happens.
     */
    public final void updateMusic()
    {
      if (musicPlayer != null)
        if (!musicEnabled) {
          try {
            musicPlayer.stop();
          } catch (MediaException e1) {
            e1.printStackTrace();
          }
        } else if ((saveRequested) || (!introDone)) {
          try {
            musicPlayer.stop();
          } catch (MediaException e1) {
            e1.printStackTrace();
          }
        } else
          try {
            musicPlayer.start();
          } catch (Exception e1) {
            e1.printStackTrace();
          }
    }
    
    /**
     * Restarts the time base that isTimedOut compares against.
     */
    public final void resetTimer()
    {
      detailScroll = 0;
      startTime = System.currentTimeMillis();
    }
    
  
    /**
     * Draws the tab strip, the scrolling item list, the gold bar and whichever dialog dialogState
     * selects. objects.scratch3 is the highlighted row index, and tabOffset is the first row
     * shown.
     */
    public final void drawItemPanel(int x, int y, int width, int height, int max_lines, ObjectList objects)
    {
      // Tab icons; the current tab gets a highlighted frame, disabled tabs in battle show no icon
      int[] tabX = { width / 2 + x - 8 - 7 - 17, width / 2 + x - 8, width / 2 + x + 8 + 7 };
      for (int tab = 0; tab < 3; tab++)
      {
        if (tab == viewY) {
          drawFramedRect(tabX[tab] - 3, y + 1, 23, 20, 16774566);
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 16759416);
        } else {
          drawFramedRect(tabX[tab] - 1, y + 3, 19, 16, 12279846);
          // A disabled tab still gets its frame; only its icon is left out, and only in battle.
          if (battleActive && !optionFlags[tab])
            continue;
        }
        GameUtils.drawImageRect(screenGraphics, slotSheet, tabX[tab], y + 3, slotIconTable[tab]);
      }
      
      // Arrows beside the tabs wobble when more than one tab can be chosen
      int prevArrowX = tabX[0] - 7 - buttonRects[prevArrow][colWidth];
      int nextArrowX = tabX[2] + 7 + 17;
      // The arrows shift outward by one pixel on two frames out of every four.
      if (frameCounter % 4 >= 2)
      {
        if (battleActive)
        {
          // The count starts at 1 and drops once per enabled tab, so it goes below zero only when
          // at least two tabs are enabled.
          int selectedCount = 1;
          for (boolean enabled:optionFlags)
            if (enabled)
              selectedCount--;
          if (selectedCount < 0) {
            prevArrowX--;
            nextArrowX++;
          }
        }
        else
        {
          prevArrowX--;
          nextArrowX++;
        }
      }
      
      GameUtils.drawImageRect(screenGraphics, titleImage, 
        prevArrowX, y + 5, buttonRects[prevArrow]);
      GameUtils.drawImageRect(screenGraphics, titleImage, 
        nextArrowX, y + 5, buttonRects[nextArrow]);
      
     
      // The list box starts 20 pixels down, below the tab strip, and loses the same 20 pixels of
      // height.
      y += 20;
      height -= 20;
      // The shadow is drawn one pixel down and right first, so the main frame covers it.
      drawFramedRect(x + 1, y + 1, width, height, 6890006);
      drawFramedRect(x, y, width, height, 16774566);
      
      
      // Rows are one icon plus 4 pixels tall and sit rowHeight + 1 apart.
      int rowHeight = slotIconTable[currentIconRow][colHeight] + 4;
      
      int end = tabOffset + max_lines;
      
      // Both bounds are checked so a short last page stops at the list end. An empty list draws no
      // rows.
      for (int i = tabOffset; (i < end) && (i < objects.getSize()); i++)
      {
        if (objects.scratch3 == i) {
          drawFramedRect(x + 8, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            rowHeight, rowHeight, 16739958);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16739958);
       
          screenGraphics.setColor(16777215);
          // Records the id of the highlighted row while it is being drawn.
          this.dialogWidth = ((int[])objects.get(i))[0];
        } else {
          drawFramedRect(x + 8, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            rowHeight, rowHeight, 16762219);
          drawFramedRect(x + 8 + rowHeight + 1, y + 8 + (i - tabOffset) * (rowHeight + 1), 
            width - 16 - 16 - 14, rowHeight, 16762219);

          screenGraphics.setColor(9597530);
        }
        int id = ((int[])objects.get(i))[0];
        int ix = x + 8 + 2;
        int iy = y + 8 + (i - tabOffset) * (rowHeight + 1) + 2;
        // Ids below 100 all share the icon in row 0. Larger ids pick an icon by target kind and
        // then by type, and an unlisted type draws no icon.
        if (id < 100) {
          GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[0]);
        }
        else {
          switch (attributeTable.getTargetKind(id)) {
          case 0:
            switch (attributeTable.getType(id)) {
            case 1:
              // These three weapon ids use the alternate weapon icon.
              if ((id == 105) || (id == 111) || (id == 112)) {
                GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[altWeaponIcon]);
              }
              else {
                GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[weaponIcon]);
              }
            
              break;
            case 5:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[potionIconRow]);
              break;
            case 3:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[scrollIconRow]);
              break;
            case 2:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[coinIconRow]);
              break;
           
            case 4:
              GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[gemIconRow]);
              break;
            }
            
            break;
          case 1:
            GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[typeIcon1]);
            
            break;
          case 2:
            GameUtils.drawImageRect(screenGraphics, slotSheet, ix, iy, slotIconTable[typeIcon2]);
            
          }
          
          
        }
        
       
        // Names on tab 0 come from SkillTable. On tabs 1 and 2 they come from attributeTable, tinted
        // when getMaxValue is 1 or 2.
        switch (viewY)
        {
        case 0: 
          GameUtils.drawTextBox(screenGraphics, 
            SkillTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
            y + 0 + 8 + (i - tabOffset) * (rowHeight + 1) + 1, 20);
          
          break;
        case 1: 
        case 2: 
          switch (attributeTable.getMaxValue(((int[])objects.get(i))[0])) {
          case 1:
          
            drawLabel(2536048, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1);
            
            break;
          case 2:
          
            drawLabel(10289325, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1);
            
            break;
          default:
            GameUtils.drawTextBox(screenGraphics, attributeTable.getName(((int[])objects.get(i))[0]), x + 8 + rowHeight + 2 + 2, 
              y + 1 + 8 + (i - tabOffset) * (rowHeight + 1) + 1, 20);
          }
          
          break;
        }
        // In battle each row shows the price from scaleCost. Otherwise it shows the held count
        // from element [1].
        if (battleActive) {
          int price = scaleCost(
            ((int[])objects.get(i))[0], 1);
          
          drawNumber(price, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - tabOffset) * (rowHeight + 1) + (rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 8);
        } else {
          int count = ((int[])objects.get(i))[1];
          drawNumber(count, screenGraphics, x + width - 16 - 2, 
            y + 8 + (i - tabOffset) * (rowHeight + 1) + (rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 8);
        }
      }
     
      // This is the index of the last visible row. With tabOffset 3, max_lines 5 and 6 items, 7
      // is clamped to 5; an empty list gives -1.
      int visible = tabOffset + max_lines - 1;
      if (visible >= objects.getSize()) {
        visible = objects.getSize() - 1;
      }
      drawScrollBar(
        objects, screenGraphics, x + width - 8 - 7, 
        y + 8, 8, max_lines * (rowHeight + 1) - 1, tabOffset, 
        visible, max_lines, 11224357, 16762219);
      
   
      // Bottom bar: gold amount and back key
      GameUtils.drawImageRect(screenGraphics, titleImage, x + 0 + 8, y + height + 5, buttonRects[bottomLeftIcon]);
      
      // The gold box is seven barRow frame widths wide.
      drawFramedRect(x + 8 + buttonRects[bottomLeftIcon][colWidth] + 5, y + height + 5, cellRects[barRow][colWidth] * 7, buttonRects[bottomLeftIcon][colHeight], 11224357);
      
     
      drawNumber(getGoldAmount(), screenGraphics, buttonRects[bottomLeftIcon][colWidth] + 48 + 5 + cellRects[barRow][colWidth] * 7 - 3, y + height + 5 + 1, 1, 8);
     

      drawMenuItem(screenGraphics, x + width - 8 - buttonRects[offsetX][colWidth], y + height + 5, GameConfig.backButton, slotFlagsA[0]);
      
      
      // The tip appears only once isTimedOut holds, with no dialog open, and the list not empty.
      // Its last argument is false on tab 0 and true on the other tabs.
      if ((isTimedOut()) && (dialogState == 0) && (objects != null) && (objects.getSize() != 0)) {
        int tempId;
        if (viewY == 0) {
          tempId = ((int[])objects.get(objects.scratch3))[0];
          drawEquipCard(tempId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, false);
        } else {
          tempId = ((int[])objects.get(objects.scratch3))[0];
          drawEquipCard(tempId, x + 8 + 10, y + 8 + selectedItem * (rowHeight + 1) + 15, 115, true);
        }
      }
      
     
      if (dialogState == 1) {
        if (battleActive) {
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])objects.get(objects.scratch3))[0];
          // The dialog is centred on a 240 by 320 area.
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          drawPriceDialog(dialogX, dialogY, dialogWidth, dialogHeight, id, false);
        } else {
          // Outside battle, dialog 1 is a two-line action menu placed beside the selected row.
          // listCursor picks the highlighted line.
          int dialogX = x + 8 + 20;
          int dialogY = y + 8 + selectedItem * (rowHeight + 1) + 10;
         
          String actionLabel;
          if (viewY == 0)
          {
            actionLabel = "\u4f7f\u7528";
          }
          else
          {
            actionLabel = "\u88c5\u5907";
          }
          drawBorder(dialogX, dialogY, font.stringWidth(actionLabel) << 1, (font.getHeight() << 1) + 8);
          drawFramedRect(dialogX + 3, dialogY + 3 + (font.getHeight() + 2) * listCursor, font.stringWidth(actionLabel) * 3 / 2, font.getHeight(), 16739958);
          
          if (listCursor == 0) {
            screenGraphics.setColor(16777215);
            // The white highlight colour is overridden with red for tab-0 items whose ids fall in
            // 16 to 25.
            if ((viewY == 0) && (visibleItems.get(visibleItems.scratch3) != null) && 
              (((int[])visibleItems.get(visibleItems.scratch3))[0] >= 16) && (((int[])visibleItems.get(visibleItems.scratch3))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 3 + 1, 20);
            screenGraphics.setColor(9597530);
            // The second line turns red when the item's category is below zero.
            if ((viewY == 0)) {
              if ((visibleItems.get(visibleItems.scratch3) != null) && 
                (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.scratch3) != null) && 
              (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 4), 20);
          } else {
            screenGraphics.setColor(9597530);
            if ((viewY == 0) && (visibleItems.get(visibleItems.scratch3) != null) && 
              (((int[])visibleItems.get(visibleItems.scratch3))[0] >= 16) && (((int[])visibleItems.get(visibleItems.scratch3))[0] <= 25))
            {
              screenGraphics.setColor(16711680);
            }
            GameUtils.drawTextBox(screenGraphics, actionLabel, dialogX + 3 + 2, dialogY + 2, 20);
            screenGraphics.setColor(16777215);
            if ((viewY == 0)) {
              if ((visibleItems.get(visibleItems.scratch3) != null) && 
                (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
              {
                screenGraphics.setColor(16711680);
              }
            }
            else if ((visibleItems.get(visibleItems.scratch3) != null) && 
              (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) < 0))
            {
              screenGraphics.setColor(16711680);
            }
            
            GameUtils.drawTextBox(screenGraphics, "\u5356\u51fa", dialogX + 3 + 2, dialogY + 2 + (font.getHeight() + 2), 20);
          }
        }
      }
     
      if (dialogState == 2) {
        // When the second line is chosen and the category is positive, this frame draws the
        // quantity dialog and sets paintedOnce. Any other case clears it.
        if (((viewY == 0) && (listCursor == 1) && 
          (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) || ((viewY != 0) && 
          (listCursor == 1) && 
          (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)))
        {
          paintedOnce = true;
          int dialogWidth = (cellRects[0][colWidth] << 1) + (buttonRects[boxRow][colWidth] << 1) + 5;
          int dialogHeight = (cellRects[0][colHeight] << 1) + (font.getHeight() << 2) + 10;
          int id = ((int[])visibleItems.get(visibleItems.scratch3))[0];
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          drawPriceDialog(dialogX, dialogY, dialogWidth, dialogHeight, id, true);
        }
        else
        {
          paintedOnce = false;
          
          // The width is both border frames plus six widths of one sample glyph.
          int dialogWidth = (cellRects[0][colWidth] << 1) + font.stringWidth("\u554a") * 6;
          int dialogHeight = 
            (font.getHeight() + 2) * equippedItems.getSize() + 
            candidates.getSize() * 2 + (cellRects[0][colHeight] << 1) + cellRects[accessorySlotIndex][colHeight] + font.getHeight() + 2;
          
          int dialogX = (240 - dialogWidth) / 2;
          int dialogY = (320 - dialogHeight) / 2;
          int lineHeight = font.getHeight() + 2;
         
          int i;
          // The dialog is drawn from the third frame on; the fourth closes it
          switch (cursorItem)
          {
          case 0: 
            cursorItem += 1;
            
            break; 
          case 1: 
            cursorItem += 1;
            
            break; 
          case 2: 
            drawPanel(dialogX, dialogY, dialogWidth, dialogHeight);
            
            if (listCursor == 1) {
              if ((viewY != 0) && 
                (attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) {
                drawLabel(16777215, "\u786e\u5b9a\u5356\u51fa\uff1f", 
                  dialogX + dialogWidth / 2 - font.stringWidth("\u786e\u5b9a\u5356\u51fa\uff1f") / 2, 
                  dialogY + cellRects[0][colHeight]);
               
                drawLabel(16777215, 
                  "\u5356\u4ef7" + 
                  attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) / 10, dialogX + dialogWidth / 2 - 
                  font.stringWidth("\u5356\u4ef7" + attributeTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) / 10) / 2, dialogY + 
                  cellRects[0][colHeight] + font.getHeight() + 1);
              }
              
            }
            else {
              for (i = 0; i < candidates.getSize(); i++)
              {
                if (itemCursor == i)
                {
                  drawFramedRect(dialogX + 
                    cellRects[0][colWidth], dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i, dialogWidth - 
                    cellRects[0][colWidth] * 2, font.getHeight() + 2, 
                    16774566);
                  screenGraphics.setColor(13139535);
                  // A hero whose rank is below the item's slot value is listed in red.
                  if (((Hero)candidates.get(i)).rank < 
                    attributeTable.getSlot(((int[])visibleItems.get(visibleItems.scratch3))[0]))
                    screenGraphics.setColor(16711680); int k;
                  // For item 27 the name turns red when the hero has no skills, or when every
                  // skill except id 29 is already at level 10 or more.
                  if (((int[])visibleItems.get(visibleItems.scratch3))[0] == 27)
                  {
                    boolean flag = true;
                    for (k = 0; k < ((Hero)candidates.get(i)).skills.getSize(); k++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        k))[1] < 10) && 
                        (((int[])((Hero)candidates.get(itemCursor)).skills.get(
                        k))[0] != 29))
                        flag = false;
                    }
                    if (flag)
                      screenGraphics.setColor(16711680);
                    if (((Hero)candidates.get(i)).skills.getSize() == 0)
                      screenGraphics.setColor(16711680);
                  }
                  GameUtils.drawTextBox(screenGraphics, 
                    ((Hero)candidates.get(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero)candidates.get(i)).getName()) / 2, 
                    dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i + 1, 20);
                }
                else
                {
                  drawFramedRect(dialogX + 
                    cellRects[0][colWidth], dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i, dialogWidth - 
                    cellRects[0][colWidth] * 2, font.getHeight() + 2, 
                    16762219);
                  screenGraphics.setColor(9597530);
                  if (((Hero)candidates.get(i)).rank < 
                    attributeTable.getSlot(((int[])visibleItems.get(visibleItems.scratch3))[0]))
                    screenGraphics.setColor(16711680); int j;
                  if (((int[])visibleItems.get(visibleItems.scratch3))[0] == 27)
                  {
                    boolean flag = true;
                    for (j = 0; j < ((Hero)candidates.get(i)).skills.getSize(); j++)
                    {
                      if ((((int[])((Hero)candidates.get(i)).skills.get(
                        j))[1] < 10) && 
                        (((int[])((Hero)candidates.get(i)).skills.get(
                        j))[0] != 29))
                        flag = false;
                    }
                    if (flag)
                      screenGraphics.setColor(16711680);
                    if (((Hero)candidates.get(i)).skills.getSize() == 0)
                      screenGraphics.setColor(16711680);
                  }
                  GameUtils.drawTextBox(screenGraphics, 
                    ((Hero)candidates.get(i)).getName(), dialogX + dialogWidth / 2 - font.stringWidth(((Hero)candidates.get(i)).getName()) / 2, 
                    dialogY + 
                    cellRects[0][colHeight] + (lineHeight + 1) * i + 1, 20);
                }
                
                // Blinking status icon for heroes in action state 2
                if (((Hero)candidates.get(i)).actionState == 2) {
                  // The status image is loaded on first use and kept in BattleScene.backImage for
                  // later frames.
                  if (BattleScene.backImage == null)
                    BattleScene.backImage = GameUtils.loadImage("/estate.png");
                  // The icon shows on 6 frames out of every 12.
                  if (frameCounter % 12 > 5)
                    GameUtils.drawImageClipped(screenGraphics, BattleScene.backImage, dialogX + 15, 
                      dialogY + cellRects[0][colHeight] + (lineHeight + 1) * i, 0, 0, 15, 15);
                }
                
              }
              
            }
            
            if ((viewY == 0) && (listCursor == 1) && 
              (skillTable.getCategory(((int[])visibleItems.get(visibleItems.scratch3))[0]) > 0)) {
              break;
            }
            drawMenuItem(screenGraphics, dialogX + 
              cellRects[0][colWidth], dialogY + dialogHeight - 
              cellRects[0][colHeight] - 
              cellRects[accessorySlotIndex][colHeight], GameConfig.okButton, 
              slotFlagsB[2]);
            
            drawMenuItem(screenGraphics, dialogX + dialogWidth - 
              cellRects[0][colWidth] - 
              cellRects[closeIconIndex2][colWidth], dialogY + 
              dialogHeight - cellRects[0][colHeight] - 
              cellRects[closeIconIndex2][colHeight], GameConfig.cancelButton, 
              slotFlagsA[2]);

            break;
          case 3: 
            // Step 3 restarts the sequence and moves dialogState back one level. A confirmed
            // choice closes every dialog instead.
            cursorItem = 0;
            dialogState -= 1;
            if (flashing) {
              dialogState = 0;
            }
            
            break;
          }
          
        }
      }
    }
}
