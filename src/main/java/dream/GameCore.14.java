package dream;

import com.game.actor.Hero;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.game.script.ScriptEngine;
import com.game.storage.RecordStorage;
import com.game.ui.FontMetrics;
import com.game.ui.GameCanvas;
import com.game.ui.Graphics;
import com.game.ui.Image;
import com.game.ui.MapFile;
import com.game.ui.Screen;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public final class GameCore extends GameCanvas implements Runnable
{
	public static Graphics graphics;
	public static Image faceImage2;
	public static boolean inTransition;
	public static boolean followHero;
	private static long lastTickMillis;
	public static KeyInput keyInput;
	public static ScriptEngine gameData;
	public static boolean ready;
	private static int faceFrame;
	private static int counterB;
	private static int cooldown;
	public static FontMetrics font = FontMetrics.getFont(0, 0, 8);
	private static String storeName = "dream";
	public static int xIndex = 2;
	public static int heightIndex = 3;
	public static int offsetY = 12;
	public static int offsetX = 14;
	public static int arrowIconIndex = 16;
	public static int firstIndex = 0;
	public static int accessorySlotIndex = 15;
	public static int closeIconIndex2 = 17;
	private static int barSprite = 30;
	public static int panelWidth = 176;
	public static int panelHeight = 208;
	private static boolean[] flags = new boolean[3];
	private static boolean[] buttonHeld = new boolean[GameCore.recordCount];
	public static String versionTag = "6";
	public static boolean hintShown = true;
	private static long loadStartTimes[] = new long[3];
	private static int slotItems[][];
	private static boolean slotSaved[];
	private static int slotHandles[];
	public static int state;
	private boolean listening;
	private long timer;
	private int selectedItem;
	private int itemCursor;
	private int dialogState;
	private Image listPanel;
	public Hero player;
	private ObjectList allHeroes;
	public ObjectList equippedItems;
	private int frameCounter;
	private boolean busy;
	private boolean canLoad;
	private Image cardPanel;
	private Image bannerImage;
	private Image footerPanel;
	private Image buttonImage;
	private Image arrowImage;
	private ObjectList cardSelector;
	private Image overlayPanel;
	private Graphics cachedImage;
	private boolean compactMode;
	private Image cachedPic;
	private Image closeButtonImage;
	private int dialogStep2;
	private int rowBackground;
	private int rowBorder;
	private int slotBorder;
	private int textColor;
	private int highlightText;
	private int frameColor;
	private boolean introStarted;
	private boolean helpEnabled = true;
	
	/**
	 * Fields are initialised in declaration order, so this must stay above heroUnlocked. Otherwise
	 * that array would be created with length 0.
	 */
	private int slotCount2 = 5;
	public boolean heroUnlocked[] = new boolean[slotCount2];
	public String playerName = GameCore.startScriptPath;
	public String mapName = GameCore.startScriptPath;
	public int fadeLevel2;
	private int itemCount;
	public int dialogSize;
	private int transitionType;
	private String dialogTitle;
	private int dialogWidth;
	private int dialogHeight;

	public final boolean update()
	{
        
		// Case 0 falls into case 1, and case 1 falls into default, so input is handled on every
		// frame except teardown (faceFrame 2), which returns true.
		switch (faceFrame) 
		{
		case 0:
			if (!inTransition && !introStarted) 
			{
				introStarted=true;
				inTransition=true;
			}
			faceFrame++;
		
		case 1:
		{
			if (state != 2 && state != 1)
				drawPanel((240 - panelWidth) / 2, (320 - panelHeight) / 2, panelWidth, panelHeight);
			// With the panel at 176x208 on a 240x320 area, its top-left is at (32, 56). The rows
			// sit inside it, indented by the margin entries.
			int left=(240 - panelWidth+marginTable[0][xIndex]*2)/2;
			int top=(320 - panelHeight+marginTable[0][heightIndex]*2)/2;
			int innerWidth=panelWidth-marginTable[0][xIndex]*2+10;
			int innerHeight=panelHeight-marginTable[0][heightIndex]*2;
			int rowHeight=(innerHeight-marginTable[accessorySlotIndex][heightIndex]-1-(itemCount-1 << 1))/3;
			int rowGap;
			if ((state==2||state==1) && compactMode) {
				top-=10;
				rowGap=6;
			} else {
				rowGap=2;
			}
			int row;
			int slot;
			int timeX;
			for (row = 0; row < itemCount; row++)
			{
				if (row == selectedItem) {
					if ((state==2||state==1) && compactMode) {
						rowBackground = 16777215;
						frameColor = 10658723;
						rowBorder = 11071991;
						slotBorder = 11071991;
						textColor = 3453643;
						highlightText = 16777215;
					} else {
						rowBackground = 16774566;
						frameColor=6890006;
						rowBorder = 16762219;
						slotBorder = 16762219;
						textColor = 15304266;
						highlightText = 16777215;
					}
				}else{
					if ((state==2||state==1) && compactMode) {
						rowBackground = 3453643;
						frameColor= 10658723;
						rowBorder = 34462;
						slotBorder = 34462;
						textColor = 34462;
						highlightText = 16777215;
					}else {
						rowBackground = 16764270;
						frameColor = 6890006;
						rowBorder = 15304266;
						slotBorder = 15304266;
						textColor = 11355975;
						highlightText = 15304266;
					}
				}
				if ((state==2||state==1) && row == selectedItem && compactMode) {
					drawFrame(left + 1-7, top + 1 + (rowHeight + rowGap) * row-2, innerWidth+2, rowHeight+4, 42683);
				} else {
					drawFramedRect(left + 1-4, top + 1 + (rowHeight + rowGap) * row+1, innerWidth-2, rowHeight, frameColor);
				}
				drawFramedRect(left + 1-5, top + 1 + (rowHeight + rowGap) * row, innerWidth-2, rowHeight, rowBackground);
				drawNumber(row + 1, graphics, left+5, top + 1 + (rowHeight + rowGap) * row+(rowHeight - marginTable[barSprite][heightIndex]) / 2, 0, 4);
				graphics.setColor(rowBorder);
				graphics.setClip(0, 0, 240, 320);
				graphics.drawLine(left + 1 + 14, top + 1 + (rowHeight + rowGap) * row + 1, left + 15, top + 1 + (rowHeight + rowGap) * row
						+ rowHeight - 2);
				// Item slots of the saved party
				for (slot = 0; slot < slotCount2; slot++) {
					drawFramedRect(left + 1 + 2  + 20 + (slot) * 20 + 1, top + 1 + (rowHeight + rowGap) * row + rowGap + 2, 18, 18, slotBorder);
					if(slot < slotItems[row].length){
						if(slotItems[row][slot]!=0)
							drawItemIcon(slotItems[row][slot], 2, left+1+2+20+slot*20, top + 1 + (rowHeight + rowGap) * row + rowGap, false);
					}
				}
				graphics.setColor(16777215);
				drawStyledText(left+1+70-10, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, "总游戏时间", 1,
						textColor, highlightText);
				// Play time as hours:minutes
				timeX = drawNumberDigits((int)(loadStartTimes[row] / 1000L / 3600L), graphics, left+1+48+font.stringWidth("总游戏时间:")-30,
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - marginTable[barSprite][heightIndex]) / 2, 0, 4, 2);
				graphics.setColor(16777215);
				drawStyledText(timeX + 4, top + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() / 2 - 2, ":", 1, textColor, highlightText);
				drawNumberDigits((int)((loadStartTimes[row] / 1000L % 3600L) / 60L), graphics, timeX + 5+font.stringWidth(":"),
						(top + 0) + 1 + (rowHeight + rowGap) * row + rowHeight - font.getHeight() - 1 + (font.getHeight() - marginTable[barSprite][heightIndex]) / 2, 0, 4, 2);
			}
			if ((state==2||state==1) && compactMode) {
				drawTitleButton(graphics, left + 1+5, top + innerHeight +5);
				drawTitleButton2(graphics, left + innerWidth - 1 - 12-5, top + innerHeight +5);
			} else {
				drawMenuItem(graphics, left + 1, (top + innerHeight) - sizeTable[arrowIconIndex][heightIndex]+2, GameConfig.bgColorA, buttonHeld[0]);
				drawMenuItem(graphics, left + innerWidth - 1 - sizeTable[offsetX][xIndex]-4,(top + innerHeight) - sizeTable[offsetX][heightIndex]+2, GameConfig.bgColorC, flags[0]);
			}
			switch (dialogState)
			{
			// The dialog runs in steps. Step 0 grows it from a dialogSize square to dialogWidth x
			// dialogHeight, step 1 draws it, step 2 shrinks it back, and step 3 closes it.
			case 1:
				switch (dialogStep2)
				{
				case 0:
					if (stepTween(0, transitionType, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2, dialogWidth, dialogHeight))
						dialogStep2++;
					break;

				case 1:
					drawPanel((240 - dialogWidth) / 2, (320 - dialogHeight) / 2, dialogWidth, dialogHeight);
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.drawString(dialogTitle, (240 - dialogWidth) / 2
							+ (dialogWidth - font.stringWidth(dialogTitle)) / 2, (320 - dialogHeight) / 2
							+ marginTable[0][heightIndex], 20);
					drawMenuItem(graphics, (240 - dialogWidth) / 2
							+ marginTable[0][xIndex], (320 - dialogHeight) / 2
							+ dialogHeight - marginTable[0][heightIndex]
							- marginTable[accessorySlotIndex][heightIndex], GameConfig.bgColorD,
							buttonHeld[1]);
					drawMenuItem(graphics, (240 - dialogWidth) / 2
							+ dialogWidth - marginTable[0][xIndex]
							- marginTable[closeIconIndex2][xIndex],
							(320 - dialogHeight) / 2 + dialogHeight
									- marginTable[0][heightIndex]
									- marginTable[closeIconIndex2][heightIndex], GameConfig.bgColorB, flags[1]);
					break;

				case 2:
					if (stepTween(0, transitionType, (240 - dialogWidth) / 2, (320 - dialogHeight) / 2, dialogWidth, dialogHeight, (240 - dialogSize) / 2, (320 - dialogSize) / 2, dialogSize, dialogSize))
						dialogStep2++;
					break;

				case 3:
					// Closing puts dialogState back to 0 and resets the step, so the next dialog
					// starts from its opening tween.
					dialogState--;
					dialogStep2 = 0;
					break;
				}
				break;
			}
		}
		
		default:
		{
			// Either bit moves the cursor up and the other pair moves it down. Both wrap around
			// the itemCount rows, but only while no dialog is open.
			if ((counterB & 0x404) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem--;
					if (selectedItem < 0)
						selectedItem = itemCount - 1;
				}
				
				setState2(2);
			}
			else if ((counterB & 0x4100) != 0)
			{
				if (dialogState == 0)
				{
					selectedItem++;
					if (selectedItem >= itemCount)
						selectedItem = 0;
				}
				setState2(2);
			}
			else if (keyInput.isPressed(266272))
			{
				clearDialog(dialogState);
				if (busy)
				{
					// An occupied slot asks for confirmation before being overwritten
					if (dialogState == 0 && slotSaved[selectedItem])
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
								slotItems[slotIndex][index] = 0;

							// The field order here is the record layout. Whatever reads a slot
							// back must read the same fields in the same order and with the same
							// widths. Each name is written as a length byte followed by two bytes
							// per char.
							dataoutputstream.writeByte(slotIndex);
							dataoutputstream.writeByte(equippedItems.getSize());
							for (int index = 0; index < equippedItems.getSize(); index++) {
								dataoutputstream.writeInt(((Hero)equippedItems.get(index)).unitId);
								slotItems[slotIndex][index]=((Hero)equippedItems.get(index)).unitId;
							}
							// The stored value is the time elapsed since lastTickMillis. It is
							// also kept in loadStartTimes so the list can show it without reading
							// the record again.
							loadStartTimes[slotIndex] = System.currentTimeMillis() - lastTickMillis;
							dataoutputstream.writeLong(loadStartTimes[slotIndex]);
							dataoutputstream.writeByte(this.playerName.length());
							dataoutputstream.writeChars(this.playerName);
							dataoutputstream.writeByte(this.mapName.length());
							dataoutputstream.writeChars(this.mapName);
							for (int index = 0; index < allHeroes.getSize(); index++)
								writeEntry((Hero)allHeroes.get(index), dataoutputstream);

							writeList(dataoutputstream);
							writeInventory(dataoutputstream);
							saveEntries(dataoutputstream);
							dataoutputstream.writeChars(versionTag);
							dataoutputstream.writeBoolean(hintShown);
							for (int index = 0; index < heroUnlocked.length; index++)
								dataoutputstream.writeBoolean(heroUnlocked[index]);

							dataoutputstream.writeInt(player.screenX);
							dataoutputstream.writeInt(player.screenY);
							dataoutputstream.writeBoolean(followHero);
							dataoutputstream.close();
							byte data[] = bytearrayoutputstream.toByteArray();
							try
							{
								// A new slot gets a new record, a used one is overwritten
								RecordStorage storage = RecordStorage.open(storeName, true);
								// slotHandles holds the record id from addRecord. A used slot is
								// then overwritten in place instead of gaining a second record.
								if (!slotSaved[slotIndex])
								{
									storage.addRecord(data, 0, data.length);
									slotHandles[slotIndex] = storage.getLastRecordId();
									slotSaved[slotIndex] = true;
								} else
								{
									storage.setRecord(slotHandles[slotIndex], data, 0, data.length);
								}
								storage.close();
							}
							catch (Exception exception1)
							{
								// A storage failure is only printed. saveStates and the dialog
								// reset below still run.
								exception1.printStackTrace();
							}
							// The slot number passed here counts from 1.
							gameData.saveStates(selectedItem + 1);
							// After a confirmed overwrite, this closes the dialog that asked for
							// it.
							if (dialogState == 1)
								dialogState--;
						} catch (Exception exception)
						{
							exception.printStackTrace();
						}
					}
				} else if (canLoad && slotSaved[selectedItem])
				{
					// Loading switches to state 1 and drops every menu image reference, so those
					// images can be collected.
					state = 1;
					cardPanel = null;
					bannerImage = null;
					cardSelector = null;
					buttonImage = null;
					arrowImage = null;
					closeButtonImage = null;
					listPanel = null;
					footerPanel = null;
					overlayPanel = null;
					cachedImage = null;
				}
			}
			else if (keyInput.isPressed(8192))
			{
				cardPanel = null;
				clearDialog(dialogState);
				selectedItem = 0;
				// In state 2, back clears canLoad and restarts from faceFrame 0. With a dialog
				// open, it jumps to the shrink step. Otherwise faceFrame 2 tears the menu down on
				// the next update.
				if (state == 2)
				{
					canLoad = false;
					faceFrame = 0;
				} else
				if (dialogState == 1)
				{
					dialogStep2 = 2;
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
			faceImage2 = null;
			selectedItem = 0;
			gameData = null;
			if (introStarted&&inTransition)
			{
				inTransition = false;
				introStarted = false;
			}
			busy = false;
			
			overlayPanel = null;
			cachedImage = null;
			
			return true;
		}
		}
	}

	public final void release()
	{
		// A pending listen() makes the next release show this screen once, before logic runs.
		if (listening)
		{
			listening = false;
			MapFile.get(MainMidlet.instance).show((Screen) this);
		}
		tickLogic();
	}
	@Override
	public final void run() {
		while (helpEnabled)
		{
			Thread.yield();
			if(cardSelector!=null) System.out.println((new StringBuffer()).append("mainmenu_list.select==").append(cardSelector.scratch3).toString());
			long startMillis = System.currentTimeMillis();
			// cooldown and timer count frames, not milliseconds, because each frame lowers them by
			// one.
			if (cooldown > 0)
			{
				cooldown--;
			}
			if (timer > 0L)
			{
				timer--;
			}
			keyInput.update();
			
			tickLogic();
			renderScene();
			System.currentTimeMillis();
			// Wait out the rest of an 80 ms frame
			for (; System.currentTimeMillis() - startMillis < (long)80L; Thread.yield());
			frameCounter++;
		}
		// The application quits only after helpEnabled turns false and the loop ends.
		MainMidlet.instance.quit(true);
	}
	public final void listen()
	{
		listening = true;
	}
}
