package dream;

import com.game.actor.Hero;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.game.script.ScriptEngine;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameCore extends Canvas implements Runnable
{

	public final boolean update()
	{
        
		// Case 0 falls into case 1, and case 1 falls into default, so input is handled on every
		// frame except teardown (faceFrame 2), which returns true.
		switch (faceFrame) 
		{
		case 0:
			if (!screenLocked && !hideCharacters) 
			{
				hideCharacters=true;
				screenLocked=true;
			}
			faceFrame++;
		
		case 1:
		{
			if (gameState != 2 && gameState != 1)
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
			// With the panel at 176x208 on a 240x320 area, its top-left is at (32, 56). The rows
			// sit inside it, indented by the margin entries.
			int left=(240 - panelWidth+cellRects[0][colWidth]*2)/2;
			int top=(320 - panelHeight+cellRects[0][colHeight]*2)/2;
			int innerWidth=panelWidth-cellRects[0][colWidth]*2+10;
			int innerHeight=panelHeight-cellRects[0][colHeight]*2;
			int rowHeight=(innerHeight-cellRects[accessorySlotIndex][colHeight]-1-(rowsPerPage-1 << 1))/3;
			int rowGap;
			if ((gameState==2||gameState==1) && bufferReady) {
				top-=10;
				rowGap=6;
			} else {
				rowGap=2;
			}
			int row;
			int slot;
			int timeX;
			for (row = 0; row < rowsPerPage; row++)
			{
				if (row == selectedItem) {
					if ((gameState==2||gameState==1) && bufferReady) {
						pageIndex = 16777215;
						priceOffset = 10658723;
						pageOffset = 11071991;
						pageSize = 11071991;
						columnCount = 3453643;
						columnWidth = 16777215;
					} else {
						pageIndex = 16774566;
						priceOffset=6890006;
						pageOffset = 16762219;
						pageSize = 16762219;
						columnCount = 15304266;
						columnWidth = 16777215;
					}
				}else{
					if ((gameState==2||gameState==1) && bufferReady) {
						pageIndex = 3453643;
						priceOffset= 10658723;
						pageOffset = 34462;
						pageSize = 34462;
						columnCount = 34462;
						columnWidth = 16777215;
					}else {
						pageIndex = 16764270;
						priceOffset = 6890006;
						pageOffset = 15304266;
						pageSize = 15304266;
						columnCount = 11355975;
						columnWidth = 15304266;
					}
				}
				if ((gameState==2||gameState==1) && row == selectedItem && bufferReady) {
					drawRoundedBox(left + 1-7, top + 1 + (rowHeight + rowGap) * row-2, innerWidth+2, rowHeight+4, 42683);
				} else {
					drawFramedRect(left + 1-4, top + 1 + (rowHeight + rowGap) * row+1, innerWidth-2, rowHeight, priceOffset);
				}
				drawFramedRect(left + 1-5, top + 1 + (rowHeight + rowGap) * row, innerWidth-2, rowHeight, pageIndex);
				drawNumber(row + 1, screenGraphics, left+5, top + 1 + (rowHeight + rowGap) * row+(rowHeight - cellRects[barSprite][colHeight]) / 2, 0, 4);
				screenGraphics.setColor(pageOffset);
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.drawLine(left + 1 + 14, top + 1 + (rowHeight + rowGap) * row + 1, left + 15, top + 1 + (rowHeight + rowGap) * row
						+ rowHeight - 2);
				// Item slots of the saved party
				for (slot = 0; slot < flagCount; slot++) {
					drawFramedRect(left + 1 + 2  + 20 + (slot) * 20 + 1, top + 1 + (rowHeight + rowGap) * row + rowGap + 2, 18, 18, pageSize);
					if(slot < saveStats[row].length){
						if(saveStats[row][slot]!=0)
							drawItemIcon(saveStats[row][slot], 2, left+1+2+20+slot*20, top + 1 + (rowHeight + rowGap) * row + rowGap, false);
					}
				}
				screenGraphics.setColor(16777215);
				drawOutlinedText(left+1+70-10, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, "总游戏时间", 1,
						columnCount, columnWidth);
				// Play time as hours:minutes
				timeX = drawNumberDigits((int)(saveTimes[row] / 1000L / 3600L), screenGraphics, left+1+48+font.stringWidth("总游戏时间:")-30,
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[barSprite][colHeight]) / 2, 0, 4, 2);
				screenGraphics.setColor(16777215);
				drawOutlinedText(timeX + 4, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, ":", 1, columnCount, columnWidth);
				drawNumberDigits((int)((saveTimes[row] / 1000L % 3600L) / 60L), screenGraphics, timeX + 5+font.stringWidth(":"),
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - cellRects[barSprite][colHeight]) / 2, 0, 4, 2);
			}
			if ((gameState==2||gameState==1) && bufferReady) {
				drawTitleButton(screenGraphics, left + 1+5, top + innerHeight +5);
				drawTitleButton2(screenGraphics, left + innerWidth - 1 - 12-5, top + innerHeight +5);
			} else {
				drawMenuItem(screenGraphics, left + 1, (top + innerHeight) - buttonRects[arrowIconIndex][colHeight]+2, GameConfig.bgColorA, slotFlagsB[0]);
				drawMenuItem(screenGraphics, left + innerWidth - 1 - buttonRects[offsetX][colWidth]-4,(top + innerHeight) - buttonRects[offsetX][colHeight]+2, GameConfig.bgColorC, slotFlagsA[0]);
			}
			switch (dialogState)
			{
			// The dialog runs in steps. Step 0 grows it from a dialogSize square to promptWidth x
			// promptHeight, step 1 draws it, step 2 shrinks it back, and step 3 closes it.
			case 1:
				switch (scrollLimit)
				{
				case 0:
					if (stepTween(0, dialogPadding, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight))
						scrollLimit++;
					break;

				case 1:
					drawPanel((240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight);
					screenGraphics.setClip(0, 0, 240, 320);
					screenGraphics.setColor(16777215);
					screenGraphics.drawString(overwritePrompt, (240 - promptWidth) / 2
							+ (promptWidth - font.stringWidth(overwritePrompt)) / 2, (320 - promptHeight) / 2
							+ cellRects[0][colHeight], 20);
					drawMenuItem(screenGraphics, (240 - promptWidth) / 2
							+ cellRects[0][colWidth], (320 - promptHeight) / 2
							+ promptHeight - cellRects[0][colHeight]
							- cellRects[accessorySlotIndex][colHeight], GameConfig.bgColorD,
							slotFlagsB[1]);
					drawMenuItem(screenGraphics, (240 - promptWidth) / 2
							+ promptWidth - cellRects[0][colWidth]
							- cellRects[closeIconIndex2][colWidth],
							(320 - promptHeight) / 2 + promptHeight
									- cellRects[0][colHeight]
									- cellRects[closeIconIndex2][colHeight], GameConfig.bgColorB, slotFlagsA[1]);
					break;

				case 2:
					if (stepTween(0, dialogPadding, (240 - promptWidth) / 2, (320 - promptHeight) / 2, promptWidth, promptHeight, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize))
						scrollLimit++;
					break;

				case 3:
					// Closing puts dialogState back to 0 and resets the step, so the next dialog
					// starts from its opening tween.
					dialogState--;
					scrollLimit = 0;
					break;
				}
				break;
			}
		}
		
		default:
		{
			// Either bit moves the cursor up and the other pair moves it down. Both wrap around
			// the rowsPerPage rows, but only while no dialog is open.
			if ((counterB & 0x404) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem--;
					if (selectedItem < 0)
						selectedItem = rowsPerPage - 1;
				}
				
				setState2(2);
			}
			else if ((counterB & 0x4100) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem++;
					if (selectedItem >= rowsPerPage)
						selectedItem = 0;
				}
				setState2(2);
			}
			else if (keyInput.isPressed(266272))
			{
				markFlagA(dialogState);
				if (busy)
				{
					// An occupied slot asks for confirmation before being overwritten
					if (dialogState == 0 && loadedFlags[selectedItem])
					{
						// The first press on a used slot only opens the confirmation. A second
						// press while it is open reaches the write below.
						dialogState++;
					} else
					{
						try
						{
							int slotIndex = selectedItem;
							ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
							DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
							// The slot row is cleared first, so icons from an earlier save with
							// more party members do not linger.
							for (int index = 0; index < 5; index++)
								saveStats[slotIndex][index] = 0;

							// The field order here is the record layout. Whatever reads a slot
							// back must read the same fields in the same order and with the same
							// widths. Each name is written as a length byte followed by two bytes
							// per char.
							dataoutputstream.writeByte(slotIndex);
							dataoutputstream.writeByte(equippedItems.getSize());
							for (int index = 0; index < equippedItems.getSize(); index++) {
								dataoutputstream.writeInt(((Hero)equippedItems.get(index)).unitId);
								saveStats[slotIndex][index]=((Hero)equippedItems.get(index)).unitId;
							}
							// The stored value is the time elapsed since lastTickMillis. It is
							// also kept in saveTimes so the list can show it without reading
							// the record again.
							saveTimes[slotIndex] = System.currentTimeMillis() - lastTickMillis;
							dataoutputstream.writeLong(saveTimes[slotIndex]);
							dataoutputstream.writeByte(this.lastMapPath.length());
							dataoutputstream.writeChars(this.lastMapPath);
							dataoutputstream.writeByte(this.currentMapPath.length());
							dataoutputstream.writeChars(this.currentMapPath);
							for (int index = 0; index < pendingList.getSize(); index++)
								writeEntry((Hero)pendingList.get(index), dataoutputstream);

							writeList(dataoutputstream);
							writeInventory(dataoutputstream);
							saveEntries(dataoutputstream);
							dataoutputstream.writeChars(versionTag);
							dataoutputstream.writeBoolean(hintShown);
							for (int index = 0; index < heroUnlocked.length; index++)
								dataoutputstream.writeBoolean(heroUnlocked[index]);

							dataoutputstream.writeInt(player.screenX);
							dataoutputstream.writeInt(player.screenY);
							dataoutputstream.writeBoolean(needsRepaint);
							dataoutputstream.close();
							byte data[] = bytearrayoutputstream.toByteArray();
							try
							{
								// A new slot gets a new record, a used one is overwritten
								RecordStore storage = RecordStore.openRecordStore(storeName, true);
								// recordIds holds the record id from addRecord. A used slot is
								// then overwritten in place instead of gaining a second record.
								if (!loadedFlags[slotIndex])
								{
									storage.addRecord(data, 0, data.length);
									recordIds[slotIndex] = storage.getNextRecordID() - 1;
									loadedFlags[slotIndex] = true;
								} else
								{
									storage.setRecord(recordIds[slotIndex], data, 0, data.length);
								}
								storage.closeRecordStore();
							}
							catch (Exception exception1)
							{
								// A storage failure is only printed. saveStates and the dialog
								// reset below still run.
								exception1.printStackTrace();
							}
							// The slot number passed here counts from 1.
							scriptEngine.saveStates(selectedItem + 1);
							// After a confirmed overwrite, this closes the dialog that asked for
							// it.
							if (dialogState == 1)
								dialogState--;
						} catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				} else if (canLoad && loadedFlags[selectedItem])
				{
					// Loading switches to state 1 and drops every menu image reference, so those
					// images can be collected.
					gameState = 1;
					menuBackground = null;
					cursorImage = null;
					shopItems = null;
					shopBackground = null;
					itemIconSheet = null;
					buttonPanel = null;
					listPanel = null;
					infoPanel = null;
					statPanel = null;
					bufferGraphics = null;
				}
			}
			else if (keyInput.isPressed(8192))
			{
				menuBackground = null;
				markFlagB(dialogState);
				selectedItem = 0;
				// In state 2, back clears canLoad and restarts from faceFrame 0. With a dialog
				// open, it jumps to the shrink step. Otherwise faceFrame 2 tears the menu down on
				// the next update.
				if (gameState == 2)
				{
					canLoad = false;
					faceFrame = 0;
				} else
				if (dialogState == 1)
				{
					scrollLimit = 2;
				} else
				{
					faceFrame = 2;
				}
			}
			keyInput.reset();
			return false;
		}
		case 2:
		{
			// Teardown releases the menu resources and ends the intro transition only if this menu
			// started it.
			iconSheet = null;
			selectedItem = 0;
			scriptEngine = null;
			if (hideCharacters&&screenLocked)
			{
				screenLocked = false;
				hideCharacters = false;
			}
			busy = false;
			
			statPanel = null;
			bufferGraphics = null;
			
			return true;
		}
		}
	}

	public final void release()
	{
		// A pending listen() makes the next release show this screen once, before logic runs.
		if (pendingRedraw)
		{
			pendingRedraw = false;
			Display.getDisplay(MainMidlet.instance).setCurrent((Displayable) this);
		}
		tickLogic();
	}
	@Override
	public final void run() {
		while (firstFrame)
		{
			Thread.yield();
			if(shopItems!=null) System.out.println((new StringBuffer()).append("mainmenu_list.select==").append(shopItems.scratch3).toString());
			long startMillis = System.currentTimeMillis();
			// cooldown and frameStart count frames, not milliseconds, because each frame lowers them by
			// one.
			if (cooldown > 0)
			{
				cooldown--;
			}
			if (frameStart > 0L)
			{
				frameStart--;
			}
			keyInput.update();
			
			tickLogic();
			renderScene();
			System.currentTimeMillis();
			// Wait out the rest of an 80 ms frame
			for (; System.currentTimeMillis() - startMillis < (long)80L; Thread.yield());
			frameCounter++;
		}
		// The application quits only after firstFrame turns false and the loop ends.
		MainMidlet.instance.quit(true);
	}
	public final void listen()
	{
		pendingRedraw = true;
	}
}
