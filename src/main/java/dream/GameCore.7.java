package dream;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCore extends Canvas implements Runnable {
	private static void saveEntries(DataOutputStream dataOutputStream)
			throws IOException {
		// The count and each label length are written as single bytes. The label then takes two
		// bytes per char, so a reader must use the same widths.
		dataOutputStream.writeByte(gameMap.chestRecords.getSize());
		for (int i = 0; i < gameMap.chestRecords.getSize(); i++) {
			com.game.world.SkillBar bar = (com.game.world.SkillBar) gameMap.chestRecords
					.get(i);
			dataOutputStream.writeByte(bar.label.length());
			dataOutputStream.writeChars(bar.label);
			// flags is indexed in step with slots, so it needs at least as many entries.
			for (int slot = 0; slot < bar.slots.length; slot++) {
				dataOutputStream.writeInt(bar.slots[slot][0]);
				dataOutputStream.writeInt(bar.slots[slot][1]);
				dataOutputStream.writeBoolean(bar.flags[slot]);
			}
		}
	}

	// Advances a running slide one step; returns true once no slide is in progress.
	public static boolean stepAnimation(BattleUnit battleObject) {
		boolean isComplete = true;
		if (battleObject.slideLength != -1) {
			battleObject.slideTime++;
			// When chargeOpen is set, the slide jumps straight to its end position.
			if (battleObject.slideTime < battleObject.slideLength
					&& !chargeOpen) {
				// This is linear interpolation from (hp, mp) to (attack, defense), multiplying
				// before dividing to keep integer precision. For example, hp=10, attack=30, time 1
				// of 4 gives 10+20*1/4=15.
				battleObject.screenX = battleObject.hp
						+ (battleObject.attack - battleObject.hp)
						* battleObject.slideTime / battleObject.slideLength;
				battleObject.screenY = battleObject.mp
						+ (battleObject.defense - battleObject.mp)
						* battleObject.slideTime / battleObject.slideLength;
				isComplete = false;
			} else {
				battleObject.screenX = battleObject.attack;
				battleObject.screenY = battleObject.defense;
				// A slideLength of -1 marks the unit as idle, so later calls return true at once.
				battleObject.slideLength = -1;
				if (battleObject.slideKind == 1) {
					battleObject.animation.start(battleObject.moveRange, 0, (byte) 3);
				} else {
					battleObject.onDamaged(0);
				}
			}
		}
		return isComplete;
	}

	// Reads 17 ints, two flags and the skill triples, then registers the hero in its lists.
	private Hero readLayout(DataInputStream dataInputStream) throws IOException {
		int fieldCount = 17;
		int information[] = new int[fieldCount];
		for (int i = 0; i < fieldCount; i++) {
			information[i] = dataInputStream.readInt();
		}

		boolean isHidden = dataInputStream.readBoolean();
		boolean isStationary = dataInputStream.readBoolean();
		// The last of the 17 ints is the skill count. Each skill takes three ints, and a negative
		// count makes the array allocation throw.
		int valueCount = information[information.length - 1] * 3;
		int skillData[] = new int[valueCount];
		for (int i = 0; i < skillData.length; i++) {
			skillData[i] = dataInputStream.readInt();
		}

		Hero c_player = new Hero(information[0], information[1], information[2], 0);
		c_player.rank = information[3];
		c_player.exp2 = information[4];
		c_player.maxHp = information[5];
		c_player.initialHp = information[6];
		c_player.actionCount = information[7];
		c_player.defenseBonus = information[8];
		c_player.speed = information[9];
		c_player.magic = information[10];
		c_player.exp = information[11];
		c_player.actionState = (byte) information[12];
		for (int i = 0; i < 3; i++) {
			c_player.pendingIds[i] = information[i + 13];
		}

		c_player.hidden = isHidden;
		c_player.stationary = isStationary;
		// The skill array length is always a multiple of three, so the +1 never changes the
		// quotient: 6 values give 7 / 3 = 2 skills.
		for (int i = 0; i < (skillData.length + 1) / 3; i++) {
			int skill[] = new int[3];
			for (int k = 0; k < 3; k++) {
				skill[k] = skillData[i * 3 + k];
			}

			c_player.skills.add(skill);
		}

		// Every hero goes into pendingList. A hidden hero also goes into equippedItems, and a
		// stationary one into activeParty, so a hero can sit in all three lists.
		pendingList.add(c_player);
		if (isHidden) {
			equippedItems.add(c_player);
			c_player.loadModel(2);
		}
		if (isStationary) {
			activeParty.add(c_player);
		}
		return c_player;
	}

	private void drawPauseMenu(int xPos, int yPos, int w, int h) {
		int h1 = cellRects[rowB][colHeight] * 2;
		int rightPadding = 4;
		int bottomPadding = 4;
		// The dark copy is drawn one pixel down and right first, leaving it as a shadow behind the
		// face.
		drawFramedRect(xPos + 1, yPos + 1, w, h
				- buttonRects[boxRow][colHeight], 0x692216);
		drawFramedRect(xPos, yPos, w, h
				- buttonRects[boxRow][colHeight], 0xFFF5A6);
		// The << binds after the subtraction, so this is (w-12)*4/7. With w=180 the menu is 96
		// wide and the stats column 72, which together fill the 168 inner width.
		int menuWidth = (w - 2 * rightPadding - bottomPadding << 2) / 7;
		int statsWidth = (w - 2 * rightPadding - bottomPadding) * 3 / 7;
		for (int idx = 0; idx < GameConfig.menuLabels.length; idx++) {
			if (idx == viewX) {
				drawBox(xPos + bottomPadding + 2, yPos + bottomPadding
						+ (h1 + 1) * idx + 2, menuWidth - 3, h1 - 4, 0x5BBAD4);
			} else {
				drawBox(xPos + bottomPadding + 2, yPos + bottomPadding
						+ (h1 + 1) * idx + 2, menuWidth - 3, h1 - 4, 0xFFC56B);
			}
			drawFrame(xPos + bottomPadding, yPos + bottomPadding
					+ (h1 + 1) * idx, menuWidth + 1, h1);
			if (GameConfig.menuLabels[idx].equals("正版激活")
					|| GameConfig.menuLabels[idx].equals("增值套餐")) {
				// These two labels swap their text and outline colours every four frames, so they
				// blink.
				if (frameCounter % 8 >= 4) {
					drawOutlinedText(menuWidth / 2 + (xPos - 1 + rightPadding),
							yPos + bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF0EE3E,
							0xF92525);
				} else {
					drawOutlinedText(menuWidth / 2 + (xPos - 1 + rightPadding),
							yPos + bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
							GameConfig.menuLabels[idx],
							2, 0xF92525,
							0xF0EE3E);
				}
			} else {
				drawText(xPos - 1 + bottomPadding + menuWidth / 2, yPos
						+ bottomPadding + (h1 + 1) * idx + h1 / 2 + 1,
						GameConfig.menuLabels[idx], 2);
			}
		}

		// Status rows 0-3 show charges 2, 3 and 1, then the music setting, and line up with the
		// menu rows at a pitch of h1+1.
		String s = isChargeValid(2) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 0 + 2, statsWidth, h1 - 4, 0xFFC56B);

		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 0 + h1 / 2, s, 2);
		s = isChargeValid(3) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 1 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 1 + h1 / 2, s, 2);
		s = isChargeValid(1) ? "已开启" : "未开启";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 2 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 2 + h1 / 2, s, 2);
		s = musicEnabled ? "已打开" : "已关闭";
		drawFramedRect(xPos + w - rightPadding - statsWidth, yPos
				+ bottomPadding + (h1 + 1) * 3 + 2, statsWidth, h1 - 4, 0xFFC56B);
		drawText(xPos + w - rightPadding - statsWidth / 2, yPos + 0
				+ rightPadding + (h1 + 1) * 3 + h1 / 2, s, 2);
		drawMenuItem(screenGraphics, xPos, yPos + h
				- buttonRects[boxRow][colHeight] + 2, GameConfig.textColorB,
				slotFlagsB[0]);
		drawMenuItem(screenGraphics, xPos + w
				- buttonRects[boxRow][colWidth], yPos + h
				- buttonRects[boxRow][colHeight] + 2, GameConfig.bgColorC,
				slotFlagsA[0]);
	}

	// Fills a box with its corners cut off by two pixels.
	private static void drawRoundedBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		int rgb = color;
		screenGraphics.setColor(rgb);
		screenGraphics.fillRect(x, y + 2, width, height - 4);
		screenGraphics.fillRect(x + 1, y + 1, width - 2,
				height - 2);
		screenGraphics.fillRect(x + 2, y, width - 4, height);
	}

	private static void drawBox(int x, int y, int width, int height, int color) {
		screenGraphics.setClip(x, y, width, height);
		int rgb = color;
		screenGraphics.setColor(rgb);
		screenGraphics.fillRect(x, y, width, height);
	}

	private static void readPoints(DataInputStream dataInputStream)
			throws IOException {
		int count = dataInputStream.readInt();
		// New points are added to playerItems without clearing it. A count of zero or less adds
		// nothing.
		for (int i = 0; i < count; i++) {
			int point[] = new int[2];
			point[0] = dataInputStream.readInt();
			point[1] = dataInputStream.readInt();
			playerItems.add(point);
		}

	}

	private void drawCorners(int x, int y, int w, int h) {

		// The image is loaded only once. The battle renderer's button sheet is used when it has
		// one.
		if (backgroundImage == null) {
			if (renderer.buttonSheet != null) {
				backgroundImage = renderer.buttonSheet;
			} else {
				backgroundImage = GameUtils.loadImage("/UI/ui_2.png");
			}
		}
		screenGraphics.setClip(x, y, w, h);

		GameUtils.drawImageRect(screenGraphics, backgroundImage, x, y, cellRects[0]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage, (x + w) - cellRects[1][colWidth], y, cellRects[1]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage, x, (y + h) - cellRects[2][colHeight], cellRects[2]);
		GameUtils.drawImageRect(screenGraphics, backgroundImage,
				(x + w) - cellRects[3][colWidth],
				(y + h) - cellRects[3][colHeight],
				cellRects[3]);
	}

}
