/*
 * Carries out the commands of scripted scenes and cutscenes: a script calls a start method (text
 * box, face dialog, camera pan, floating text effect, wait, pop-up face, unit move, battle step)
 * and then polls the matching tick or is-done method once per frame until it returns true. Most of
 * the work is forwarded to the shared GameCore, its battleScene and the GameMap, so camera
 * position, key input and the unit lists are shared with the rest of the game. Each poll method
 * reads state that its start method created, so the start call has to come first. When
 * GameCore.skipMode is set, most polls report completion at once.
 */
package com.game.script;

import com.game.actor.BattleUnit;
import com.game.battle.BattleScene;
import javax.microedition.lcdui.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import com.a.a.image.TextLayout;
import com.game.world.GameMap;
import dream.GameConfig;
import dream.GameCore;

import java.io.IOException;
import java.util.Random;

public class TalkScreen{
  /**
   * Values used here: -1 idle, 0 load the next text page, 1 reveal the face, 2 show the page and
   * wait for a key, 4 finished; tickDialog resets it to -1 when it ends.
   */
  int dialogState;//当前对话状态
  GameMap mapView;
  /**
   * teachEndWar clears this and nothing in this class sets it to true, so consumePending needs it
   * raised from outside.
   */
  public boolean finishRequested;
  public boolean pendingAction;
  /**
   * Leaves game, mapView, entities and effectSlots null; only the GameCore constructor prepares
   * them.
   */
  public TalkScreen()
  {
      
  }
  public TalkScreen(GameCore game)
  {
    this.entities = new ObjectList();
    this.slotCount = 3;
    this.effectSlots = new TextLayout[this.slotCount];
    // Default text box width is the text area plus one border cell on each side; the open methods
    // overwrite it.
    this.boxWidth = GameCore.textAreaWidth + GameCore.cellRects[0][GameCore.colWidth] * 2;
    this.transitionSteps = 3;
    // Three font lines plus 6 pixels; with a 12-pixel font this gives 42.
    this.headerHeight = GameCore.font.getHeight() * 3 + 6;
    // Widest dialog line: screen width less two border cells and a 10-pixel margin.
    this.maxLineWidth = GameCore.WIDTH - (GameCore.cellRects[0][GameCore.colWidth] << 1) - 10;
    this.panelHeight = (GameCore.cellRects[0][GameCore.colHeight] << 1) + this.headerHeight;
    this.typeTicks = 2;
    this.textColor = 16777215;
    this.game = game;
    // entities is the game's own sceneActors list, not a copy, so removeEntity changes what the
    // game sees.
    this.entities = game.sceneActors;
    Random random = new Random(System.currentTimeMillis());
    this.mapView = GameCore.gameMap;
    
    for (int i = 0; i < this.slotCount; i++)
    {
      // Each slot lays out text with a line height equal to the font height.
      this.effectSlots[i] = new TextLayout(GameCore.font.getHeight());
    }
  }
  // binary search in a sorted array, -32768 if the key is missing
  public static int findIndex(short[] values, int key)
  {
    int i = values.length - 1;
    int j = 0;
    while (j <= i)
    {
      // Midpoint of the current range; + binds tighter than >>. Example: {2, 5, 9} with key 9
      // checks index 1 (5), moves j to 2 and returns 2. The array must be sorted ascending.
      int k = j + i >> 1;
      short s = values[k];
      if (key < s)
        i = k - 1;
      else if (key > s)
        j = k + 1;
      else
        return k;
    }
    return -32768;
  }

  // splits at most limit times (a negative limit splits at every separator) and trims each part
  public static String[] splitTrim(String s, String sep, int limit)
  {
    // A null separator or a limit of 0 returns the whole string, trimmed, as the only element.
    if ((sep != null) && (limit != 0))
    {
      ObjectList parts = new ObjectList();
      int start = 0;
      do
      {
        int index = s.indexOf(sep, start);
        if (index == -1)
          break;
        parts.add(s.substring(start, index).trim());
        // The next part starts one character after the match, so the separator is taken as one
        // character long. Example: splitTrim("a, b,c", ",", 1) yields "a" and "b,c".
        start = index + 1;
      } while (--limit != 0);
      // The remainder is always added, so an empty input yields one empty string.
      parts.add(s.substring(start, s.length()).trim());
      String[] result = new String[parts.getSize()];
      for (int i = 0; i < result.length; i++)
        result[i] = (String) parts.get(i);
      return result;
    }
    return new String[] { s.trim() };
  }

  /**
   * Splits into rows by rowSep, then each row into numbers by sep: "1,2;3" with "," and ";" gives
   * {{1,2},{3}}.
   */
  public static int[][] splitToIntMatrix(String s, String sep, String rowSep)
  {
    String[] rows = splitTrim(s, rowSep, -1);
    int[][] result = new int[rows.length][];
    for (int i = 0; i < result.length; i++)
      result[i] = parseIntList(rows[i], sep);
    return result;
  }

  // little-endian 16-bit value, the high byte keeps its sign
  public static int readShort(byte[] bytes, int offset)
  {
    // Example: bytes 0x34, 0x12 give 0x1234; bytes 0x00, 0xFF give -256 because the byte is
    // sign-extended before the shift.
    return bytes[offset] & 0xff | bytes[offset + 1] << 8;
  }

  public static short[] toShortArray(int[] values)
  {
    short[] result = new short[values.length];
    // The cast keeps only the low 16 bits: 70000 becomes 4464.
    for (int i = 0; i < result.length; i++)
      result[i] = (short) values[i];
    return result;
  }

  public static int[] parseIntList(String s, String sep)
  {
    String[] arr = splitTrim(s, sep, -1);
    int[] res = new int[arr.length];

    for (int i = 0; i < res.length; i++)
    {
      // Only a lowercase "0x" prefix marks hex; the value is parsed as a long and narrowed, so
      // "0xFFFFFFFF" becomes -1. An empty part such as the middle of "1,,2" makes parseInt throw
      // NumberFormatException.
      if (arr[i].startsWith("0x"))
      {
        res[i] = (int)Long.parseLong(arr[i].substring(2).toUpperCase(), 16);
        continue;
      }

      res[i] = Integer.parseInt(arr[i]);
    }

    return res;
  }

 
  public void addGroup(int i){
	  game.addHero(i);
  }
  public void setMapTint(int color){
	    mapView.tinted = true;
	    mapView.color = (color & 0xFFFFFF);
	    // The colour is ARGB. The mask is needed because >> sign-extends: 0x80FF0000 gives
	    // opacity 128 and color 0xFF0000.
	    mapView.opacity = (color >> 24 & 0xFF);

	    // The colour is kept so that addEffect fades effect text to it and isFlushDone can reapply
	    // it.
	    this.textColor = (color & 0xFFFFFF);
	  }
  /**
   * Back to a white tint with opacity 0.
   */
  public void resetMapTint(){
    mapView.tinted = false;
    mapView.color = 16777215;
    mapView.opacity = 0;
  }
  public void removeEntity(int id)

  {
    // Only the first match in entities is removed; mapMonsters is not searched. Returning at once
    // avoids walking a list that just shrank.
    for (int j = 0; j < this.entities.getSize(); j++) {
      if (((BattleUnit)this.entities.get(j)).instanceId == id) {
        BattleUnit unit = (BattleUnit)this.entities.get(j);
        unit.x = 0;
        unit.y = 0;
        unit.instanceId = -1;
        mapView.removeObject(unit);
        unit.animation = null;
        this.entities.remove(unit);
        return;
      }
    }
  }
  /**
   * Forwards to the battle scene; isTeachAttackDone reports when that action has finished.
   */
  public void teachAttack(int id, int pos_x, int pos_y, int x, int y, int scr, int extra)
  {
    this.game.battleScene.startScriptedAction(id, pos_x, pos_y, x, y, scr);
  }

  public void teachBeAttacked(int id, int x, int y, int p)
  {
    this.game.battleScene.playScriptedHit(id, x, p);
  }

  public void teachSelectSkillAction(int id, int x, int y)
  {
    this.game.battleScene.promptSkill(id, x, y);
  }
  public void teachUseItem(int pos_x, int pos_y)
  {
    this.game.battleScene.activateItem(pos_y, pos_x, pos_y);
  }
  public void teachDie(int id) {
	    this.game.battleScene.knockDownUnit(id);
	  }
  public void teachSetObject(int id, int state)
  {
    this.game.battleScene.promptTarget(id, state);
  }
  public void teachSelectItemAction(int id, int x, int y)
  {
    this.game.battleScene.promptItem(id, x, y);
  }
  /**
   * Starts a camera pan that panCameraStep moves one step per frame; speed must be non-zero
   * because panCameraStep divides by it.
   */
  public void startPan(int x, int y, int speed)
  {
    this.game.cameraTarget = null;

    // cameraTarget is cleared even when a running pan makes this call do nothing.
    if (this.scrolling) {
      return;
    }
    this.scrollStep = 0;

    // When the map is smaller than the screen on either axis the target is only offset by half a
    // 240 by 320 view and not clamped, so it can be negative.
    if ((this.mapView.mapPixelWidth < GameCore.WIDTH) || (this.mapView.mapPixelHeight < GameCore.HEIGHT))
    {
      this.targetX = (x - 120);
      this.targetY = (y - 160);
    }
    else
    {
      // Clamps so the view stays inside the map. With a map 800 wide and a 240-wide screen, x 780
      // gives 560, x 100 gives 0 and x 400 gives 280.
      if (x >= this.mapView.mapPixelWidth - 120)
      {
        this.targetX = (this.mapView.mapPixelWidth - GameCore.WIDTH);
      }
      else if (x <= 120)
      {
        this.targetX = 0;
      }
      else {
        this.targetX = (x - 120);
      }

      if (y >= this.mapView.mapPixelHeight - 160)
      {
        this.targetY = (this.mapView.mapPixelHeight - GameCore.HEIGHT);
      }
      else if (y <= 160)
      {
        this.targetY = 0;
      }
      else {
        this.targetY = (y - 160);
      }
    }

    // The pan length is the approximate pixel distance from the current camera. A distance of 0
    // causes no division because panCameraStep first finds the camera already within one step.
    this.scrollDuration = GameUtils.approxDistance(this.targetX, this.targetY, GameMap.cameraX, GameMap.cameraY);
    this.scrollStartX = GameMap.cameraX;
    this.scrollStartY = GameMap.cameraY;
    this.scrolling = true;
    this.scrollSpeed = speed;
  }

  /**
   * Places the camera at once, unlike startPan, and stops it following a unit.
   */
  public void centerCamera(int x, int y){
	    this.game.cameraTarget = null;
	    int left = x - 120;
	    int top = y- 160;
	    // The upper bound is applied before the lower one, so on a map narrower than the screen
	    // the result ends at 0: map width 200 with screen 240 gives -40, then 0.
	    left = left >= this.mapView.mapPixelWidth - GameCore.WIDTH ? this.mapView.mapPixelWidth - GameCore.WIDTH : left;
	    left = left < 0 ? 0 : left;
	    top = top >= this.mapView.mapPixelHeight - GameCore.HEIGHT ? this.mapView.mapPixelHeight - GameCore.HEIGHT : top;
	    top = top >= 0 ? top : 0;
	    GameMap.setCameraX(left);
	    GameMap.setCameraY(top);
	  }
  /**
   * Teleports the unit; entities is searched before mapMonsters and an unknown id changes nothing.
   */
  public void moveEntity(int id, int x, int y)
  {
    for (int i = 0; i < this.entities.getSize(); i++) {
      if (((BattleUnit)this.entities.get(i)).instanceId == id)
      {
        BattleUnit unit = ((BattleUnit)this.entities.get(i));

        unit.setScreenPos(x, y);

        return;
      }
    }
    for (int j = 0; j < this.game.mapMonsters.getSize(); j++)
      if (((BattleUnit)this.game.mapMonsters.get(j)).instanceId == id)
      {
        BattleUnit unit = ((BattleUnit)this.game.mapMonsters.get(j));

        unit.setScreenPos(x, y);

        return;
      }
  }
  /**
   * Starts a walk for the first unit with this id; isEntityReady then steps the same unit each
   * frame until it arrives.
   */
  public void moveNpc(int id, int x, int y, int direction,int frameindex)
  {
    int index;
    for (index = 0; index < this.entities.getSize(); 
      index++) 
    {
         BattleUnit entity = (BattleUnit)this.entities.get(index);
	      if (entity.instanceId == id)
	      {
	        GameCore.startMove(entity, x, y, direction, 1, frameindex);
	
	        return;
	      }
     }
    for (index = 0; index < this.game.mapMonsters.getSize(); index++)
    {
      if (((BattleUnit)this.game.mapMonsters.get(index)).instanceId == id)
      {
    	  BattleUnit entity = (BattleUnit)this.game.mapMonsters.get(index);
        GameCore.startMove(entity, x, y, direction, 1, frameindex);
		return;
      }
     }
  }
  public void removeItem(int x, int y)
  {
    this.game.reduceItemCount(x, y);
  }
  public void createNpc(int npcId, int unitType)
  {
    this.game.addUnit(npcId, unitType);
  }
  public void equipItem(int x, int y) {
    this.game.equipItem(x, y);
  }
  // first slot not used by a running effect, 0 when every slot is taken
  public int findFreeSlot()
  {
	  // With no running effects the first slot is free; this also avoids scanning an empty list.
	  if(activeEffects.getSize()==0)
		  return 0;
    for (int i = 0; i < this.slotCount; i++) {
      boolean used = false;
      for (int j = 0; j < this.activeEffects.getSize(); j++) {
        // Example: effects using slots 0 and 2 make the search return 1.
        if (i == ((int[])this.activeEffects.get(j))[0]) {
          used = true;
        }
      }
      if (!used) {
        return i;
      }
    }
    return 0;
  }

  /**
   * Shows text label effect in a slot, fading it over time frames; tickEffect then moves and draws
   * it. A time of 0 or less does nothing.
   */
  public void addEffect(int effect, int x1, int y1, int x2, int y2, int time)
  {
    if (time > 0)
    {
      // The list is created, and the dialog text source registered, only on the first effect.
      if (this.activeEffects == null)
      {
        this.activeEffects = new ObjectList();
        TextLayout.register(GameCore.dialogTextPath);
      }
      
      int index = findFreeSlot();
      if(index!=-1)
      {
	      // slot, effect, start x, start y, end x, end y, duration, elapsed
	      int[] values = new int[8];
	      values[0] = index;
	      values[1] = effect;
	      values[2] = x1;
	      values[3] = y1;
	      values[4] = x2;
	      values[5] = y2;
	      values[6] = time;
	      values[7] = 0;int[] item = values;
	      this.activeEffects.add(item);
	
	      // Lays the label text out in the chosen slot, bounded by the whole screen.
	      GameCore.drawLabel(GameCore.dialogTextPath, this.effectSlots[item[0]], item[1], GameCore.WIDTH, GameCore.HEIGHT);
	
	      // The fade gets the full duration and a fifth of it as its second length: time 50 gives
	      // 10.
	      this.effectSlots[item[0]].startFade(this.textColor, time,(time<<1)/10);
	      this.effectSlots[item[0]].setColorEnabled(true);
      }
    }
  }

  /**
   * Handles only the first running effect with this id each call, so call it once per frame per
   * effect. It needs addEffect to have created activeEffects, and returns false when no entry
   * matches.
   */
  public boolean tickEffect(int effect)
  {
    boolean result = false;

    for (int i = 0; i < this.activeEffects.getSize(); i++)
    {
      if (((int[])this.activeEffects.get(i))[1] != effect)
        continue;

      int[] item = ((int[])this.activeEffects.get(i));
      int elapsedSlot = 7; item[elapsedSlot] = (item[elapsedSlot] + 1);

      // Elapsed is raised before this test, so a duration of 10 draws on 10 calls, the last at the
      // end point, and the 11th call removes the entry and returns true.
      if ((((int[])this.activeEffects.get(i))[7] > ((int[])this.activeEffects.get(i))[6]) || (GameCore.skipMode))
      {
        this.effectSlots[((int[])this.activeEffects.get(i))[0]].setColorEnabled(false);

        this.activeEffects.removeAt(i);
        result = true;
        break;
      }
      // Position is interpolated linearly from start to end by elapsed over duration. Example:
      // start (0,0), end (100,40), duration 10, elapsed 3 draws at (30,12).
      this.effectSlots[((int[])this.activeEffects.get(i))[0]].paint(GameCore.screenGraphics, 1, ((int[])this.activeEffects.get(i))[2] + (((int[])this.activeEffects.get(i))[4] - ((int[])this.activeEffects.get(i))[2]) * ((int[])this.activeEffects.get(i))[7] / ((int[])this.activeEffects.get(i))[6], ((int[])this.activeEffects.get(i))[3] + (((int[])this.activeEffects.get(i))[5] - ((int[])this.activeEffects.get(i))[3]) * ((int[])this.activeEffects.get(i))[7] / ((int[])this.activeEffects.get(i))[6]);
      break;
    }

    return result;
  }

  public void setDoorOpen(int doorId, int state)
  {
 
    // Door ids start at 1: id 1 sets index 0, and any non-zero state means true.
    this.game.heroUnlocked[(doorId - 1)] = (state != 0 ? true : false);
  }
  /**
   * Ticks whichever box the last open call prepared; labelMode chooses between the layout and the
   * line list.
   */
  public boolean isPopWindowDone()
  {
    return tickTextBox(this.labelMode);
  }
  /**
   * Queues a looping face animation above a unit for duration frames; tickPopFaces draws it.
   */
  public void setNpcPopFace(int npcId, int face, int duration)
  {
   // The list is rebuilt whenever either part is missing, and the sprite is loaded only once.
   if ((this.popFaces == null) || (this.popFaceAnim == null))
  {
    this.popFaces = new ObjectList();
    if (this.popFaceAnim == null)
    {
      this.popFaceAnim = new AnimationPlayer(new Sprite("/npc/phiz.j10"));
    }
    this.popFaceAnim.setPlayMode((byte) 0);
  }
    
   // id, animation, duration, frame, unit index, 1 if the unit is in the npc list
   int[] item = new int[6];
   item[0] = npcId;
   item[1] = face;
   item[2] = duration;
   // The index from findEntryIndex is later used on entities, with item[5] left 0. If the unit is not
   // found there, the last matching npc is used instead. If neither matches, nothing is queued.
   item[4] = game.findEntryIndex(npcId);
   if (item[4] == -1)
   {
     for (int i = 0; i < game.mapMonsters.getSize(); i++)
    {
       if (((BattleUnit)game.mapMonsters.get(i)).instanceId == npcId)
       {
         item[4] = i;
         item[5] = 1;
       }
    }
    if (item[4] == -1)
    {
      return;
    }
   }
    this.popFaces.add(item);
  }
  /**
   * Draws every queued face with this id and returns true when one of them runs out. Empty list or
   * skip mode returns true; an id that is not queued while others are returns false. setNpcPopFace
   * must have run first so popFaces exists.
   */
  public boolean tickPopFaces(int id)
  {
    boolean result = false;
    if ((this.popFaces.getSize() == 0) || (GameCore.skipMode))
    {
      result = true;
    }
    else
    {
      for (int j = 0; j < this.popFaces.getSize(); j++)
      {
        if (((int[])this.popFaces.get(j))[0] != id) {
          continue;
        }
        int[] item = ((int[])this.popFaces.get(j));
        int x;
        int y;
        // item[5] picks the list that item[4] indexes: 0 for entities, 1 for mapMonsters.
        if (item[5] == 0)
        {
          // The face sits to the right of the unit by its own width less 2 pixels, and above it by
          // the height of the unit's current frame.
          x = ((BattleUnit)this.entities.get(item[4])).x + this.popFaceAnim.getFrameWidth(item[1]) - 2;
          y = ((BattleUnit)this.entities.get(item[4])).y - ((BattleUnit)this.entities.get(item[4])).animation.getFrameHeight(((BattleUnit)this.entities.get(item[4])).sequence);
        }
        else
        {
          x = ((BattleUnit)this.game.mapMonsters.get(item[4])).x + this.popFaceAnim.getFrameWidth(item[1]) - 2;
          y = ((BattleUnit)this.game.mapMonsters.get(item[4])).y - ((BattleUnit)this.game.mapMonsters.get(item[4])).animation.getFrameHeight(((BattleUnit)this.game.mapMonsters.get(item[4])).sequence);
        }
        // The frame index wraps: with last frame index 3, tick 5 shows frame 1. Map coordinates
        // become screen ones by subtracting the camera.
        this.popFaceAnim.drawFrame(GameCore.screenGraphics, x - GameMap.cameraX, y - GameMap.cameraY, item[1] , item[3] % (this.popFaceAnim.getLastFrameIndex(item[1]) + 1));
        item[3] = item[3] + 1;

        // Example: duration 20 draws 20 times, and the 20th call removes the item and returns
        // true.
        if (item[3] >= item[2]) {
          item[3] = 0;
          this.popFaces.removeAt(j);
          return true;
        }
      }
    }

    return result;
  }
  /**
   * Centres the map on the unit and makes the camera follow it; an id found in neither list
   * changes nothing.
   */
  public void selectEntity(int id)
  {
    int i = this.game.findEntryIndex(id);
    if (i < 0)
    {
      for (int j = 0; j < this.game.mapMonsters.getSize(); j++)
      {
        if (((BattleUnit)this.game.mapMonsters.get(j)).instanceId == id)
        {
        	mapView.centerOn((BattleUnit)game.mapMonsters.get(j));
          this.game.cameraTarget = ((BattleUnit)this.game.mapMonsters.get(j));
          break;
        }
      }
    }
    else
    {
    	mapView.centerOn((BattleUnit)entities.get(i));
      this.game.cameraTarget = ((BattleUnit)this.entities.get(i));
    }
  }
  public void setDisplayMode(int mode) {
    // drawInfoPanel passes this value on to the game.
    GameCore.chargeIndex = mode;
  }
  /**
   * Draws the open box for one frame and returns false while it is showing. It returns true when
   * no box is open, or at once in skip mode, which leaves boxOpen and transitionState unchanged.
   */
  public boolean tickTextBox(boolean labelMode){
	  
	    boolean result = true;
	    if ((this.boxOpen ) && 
	      (!GameCore.skipMode)) {
	    	// A list box opened without lines reports done straight away.
	    	if(lines == null&&labelMode==false)
	    		return result;
	      int width;
	      switch (this.transitionState)
	      {
	      case 0:
	        // the box grows to its full size over transitionSteps frames
	        width = GameCore.cellRects[0][GameCore.colWidth] * 3 + this.transitionFrame * (this.boxWidth - GameCore.cellRects[0][GameCore.colWidth] * 3) / this.transitionSteps;
	        int height = GameCore.cellRects[0][GameCore.colHeight] * 3 + this.transitionFrame * (this.boxHeight - GameCore.cellRects[0][GameCore.colHeight] * 3) / this.transitionSteps;
	        this.game.drawPanel((GameCore.WIDTH - width) / 2, (GameCore.HEIGHT - height) / 2, width, height);
	        // The state only moves on after the full-size frame has been drawn.
	        if (this.transitionFrame == this.transitionSteps)
	        {
	          this.transitionState = this.transitionState + 1;
	        }
	        this.transitionFrame += 1;
	        this.holdFrames = 0;
	        break;
	      case 1:
	        game.drawPanel((GameCore.WIDTH - this.boxWidth) / 2, (GameCore.HEIGHT - this.boxHeight) / 2, this.boxWidth, this.boxHeight);
	        if (labelMode)
	        {
	          GameCore.drawLayout(GameCore.textBox, 1, (GameCore.WIDTH - this.boxWidth) / 2 + GameCore.cellRects[0][GameCore.colWidth], (GameCore.HEIGHT - this.boxHeight) / 2 + GameCore.cellRects[0][GameCore.colHeight], 4, 16777215);
	        }
	        else {
	          for (int i = 0; i < this.lines.getSize(); i++) {
	        	  GameCore.screenGraphics.setColor(16777215);
	            GameUtils.drawTextBox(GameCore.screenGraphics,(String) this.lines.get(i), (GameCore.WIDTH - this.boxWidth) / 2 + GameCore.cellRects[0][GameCore.colWidth], (GameCore.HEIGHT - this.boxHeight) / 2 + GameCore.cellRects[0][GameCore.colHeight] + (GameCore.font.getHeight() + 1) * i,20);
	          }

	        }
	        
	        // Example: time 60 moves to closing after 60 full-size frames. A time of 0 or less is
	        // already past 0 here and never equals it, so only a key can end that box.
	        this.displayTicks -= 1;

	        if (this.displayTicks == 0)
	        {
	          this.transitionState = this.transitionState + 1;
	        }
	        this.holdFrames += 1;
	        break;
	      // Closing draws nothing and resets the box, so the next open call starts growing from
	      // frame 0 again.
	      case 2:
	        this.transitionFrame = 0;
	        this.displayTicks = 0;
	        this.transitionState = 0;
	        lines = null;
	        this.boxOpen = false;
	        return true;
	      default:
	    	  
	        break;
	      }

	      // Keys close the box only when autoClose is 0 and at least five full-size frames have
	      // been drawn.
	      if ((this.autoClose == 0) && (this.transitionState == 1) && (this.holdFrames > 4))
	      {
	        if ((GameCore.keyInput.isPressed(32)) || (GameCore.keyInput.isPressed(4096)) || (GameCore.keyInput.isPressed(8192)))
	        {
	          this.transitionState = 2;
	        }
	      }
	      // Input is cleared on every frame the box is drawn, so presses are consumed by it.
	      GameCore.keyInput.reset();
	      result = false;
	    }

	    return result;
	  }

  /**
   * The list must hold at least one line, as the width is measured from the first line only.
   */
  public void openTextBox(ObjectList objectList, int time, int autoClose)
  {
	    this.lines = objectList;
	    // Each line takes one font height plus one pixel of gap, and a border cell is added above
	    // and below. Example: 3 lines, font 12, cell 8 gives 36 + 2 + 16 = 54; the minimum is
	    // three cells.
	    this.boxHeight = GameCore.font.getHeight() * objectList.getSize() + (objectList.getSize() - 1) + GameCore.cellRects[0][GameCore.colHeight] * 2;

	    this.boxWidth = (GameCore.font.stringWidth((String)objectList.get(0)) + GameCore.cellRects[0][GameCore.colWidth] * 2);

	    if (this.boxHeight < GameCore.cellRects[0][GameCore.colHeight] * 3)
	    {
	      this.boxHeight = (GameCore.cellRects[0][GameCore.colHeight] * 3);
	    }

	    this.displayTicks = time;
	    this.autoClose = autoClose;

	    // false makes tickTextBox draw the lines of this list.
	    this.labelMode = false;
	    this.boxOpen = true;
  }

  public void openPopWindow(int textId, int time, int autoClose)
  {
    // Height comes from measuring text textId in the dialog source, with the same three-cell
    // minimum as openTextBox.
    this.boxHeight = GameCore.measureText(GameCore.dialogTextPath, textId) + GameCore.cellRects[0][GameCore.colHeight] * 2;
    if (this.boxHeight < GameCore.cellRects[0][GameCore.colHeight] * 3)
    {
      this.boxHeight = (GameCore.cellRects[0][GameCore.colHeight] * 3);
    }
    this.boxWidth = GameCore.textAreaWidth + GameCore.cellRects[0][GameCore.colWidth] * 2;
    this.displayTicks = time;
    this.autoClose = autoClose;
    GameCore.textBox.setColorEnabled(false);
    // true makes tickTextBox draw GameCore.textBox instead of a line list.
    this.labelMode = true;
    this.boxOpen = true;
  }

  public void openSingleLine(String s, int time, boolean autoClose)
  {

    ObjectList objectList = new ObjectList();
    
    objectList.add(s);
 

    // The box is opened with autoClose 0, so a key can close it after the hold frames.
    openTextBox(objectList, time, 0);
  }
  
  /**
   * Each row is {face id, kind, text id}. Kinds 1 and 3 place the face on the left. Kinds 0 and 1
   * start a new text page while 2 and 3 keep the current text and only change face and name. A
   * first row of kind 2 or 3 leaves dialogState at -1, so tickDialog does nothing until skip mode.
   */
  public void setFaceTable(int[][] table)
  {
    this.faceTable = table;
    if ((table[0][1] == 3) || (table[0][1] == 2) )
    {
      this.dialogState = -1;
      this.faceIndex = 0;
    }
    else if ((table[0][1] == 1) || (table[0][1] == 0))
    {
      this.dialogState = 0;
      this.faceIndex = 0;
      this.lastFaceIndex = 0;
    }
    this.faceLabel = GameCore.getFaceData(table[0][0], 1);
    updateTextX();
    // Slot 2 holds the dialog text from here on.
    this.effectSlots[1].setColorEnabled(false);
    this.effectSlots[2].setColorEnabled(false);
    this.buttonAnim = new AnimationPlayer(new Sprite("/UI/buttom.j10"));
  }
  
  public void updateTextX()
  {
    if ((this.faceTable[this.faceIndex][1] == 3) || (this.faceTable[this.faceIndex][1] == 1))
      this.textX = (GameCore.cellRects[0][GameCore.colWidth]);
    else
      this.textX = (GameCore.cellRects[0][GameCore.colWidth] );
  }
  public boolean isInteractable(){
	  return this.interactable;
  }
  /**
   * Runs one frame of the face dialog set by setFaceTable and returns true only when it ends or
   * skip mode is on; that final call clears the dialog state and drops the loaded images.
   */
  public boolean tickDialog()
  {
    if ((this.dialogState == 4) || (GameCore.skipMode))
    {
      this.dialogState = -1;
      this.faceIndex = 0;
      this.lastFaceIndex = 0;
      this.faceReady = false;
      this.faceImage = null;
      this.buttonAnim = null;
      return true;
    }

    switch (this.dialogState)
    {
    case 0:
      if (this.faceReady)
      {
        this.dialogState = 2;
      }
      else
      {
        this.charIndex = 0;
        this.dialogState = 1;
      }
      // Text comes from the row in lastFaceIndex, the latest page-starting row. The returned count
      // bounds frame, the page shown, which starts at 1.
      this.totalFrames = GameCore.drawLabel(GameCore.dialogTextPath, this.effectSlots[2], this.faceTable[this.lastFaceIndex][2], this.maxLineWidth, this.headerHeight);

      this.frame = 1;

      // A face name of "null" means no portrait, and faceImage keeps whatever it held before.
      if (!GameCore.getFaceData(this.faceTable[this.faceIndex][0], 2).equals("null"))
      {
        this.faceImage = GameUtils.loadImage("/face/" + GameCore.getFaceData(this.faceTable[this.faceIndex][0], 2));
        if ((this.faceTable[this.faceIndex][1] == 3) || (this.faceTable[this.faceIndex][1] == 1))
          this.faceX = (GameCore.cellRects[0][GameCore.colWidth] / 2);
        else {
          this.faceX = (GameCore.WIDTH - this.faceImage.getWidth() - GameCore.cellRects[0][GameCore.colWidth] / 2);
        }
        // The face bottom reaches half a cell below the top of the dialog panel.
        this.faceY = (GameCore.HEIGHT - this.panelHeight - this.faceImage.getHeight() + GameCore.cellRects[0][GameCore.colHeight] / 2);
      }

      this.faceLabel = GameCore.getFaceData(this.faceTable[this.faceIndex][0], 1);
      break;
    case 1:
      this.charIndex += 1;
      // The portrait is revealed over typeTicks frames, 2 by default, and then the page is shown.
      if (this.charIndex == this.typeTicks)
      {
        this.dialogState = this.dialogState + 1;
        this.faceReady = true;
        // textComplete is true only on the frame the reveal ends, so a key pressed on that frame
        // does not turn the page.
        this.textComplete = true;
      }
      
      GameUtils.drawImageRows(GameCore.screenGraphics, this.faceImage, this.faceX, this.faceY, this.charIndex, this.typeTicks, 2, 20);

      this.game.drawCaption(0, GameCore.HEIGHT - this.panelHeight, GameCore.WIDTH, this.panelHeight, GameConfig.captionColors, this.faceLabel);

      GameCore.drawLayout(this.effectSlots[2], this.frame, this.textX, GameCore.HEIGHT - this.panelHeight + GameCore.cellRects[0][GameCore.colHeight] + GameCore.font.getHeight(), 1, 9597530);
      
      break;
    case 2:
      if (this.textComplete)
      {
        this.textComplete = false;
      }
      if (this.faceImage != null)
      {
         GameUtils.drawImage(GameCore.screenGraphics, this.faceImage, this.faceX, this.faceY);
      }
      this.game.drawCaption(0, GameCore.HEIGHT - this.panelHeight, GameCore.WIDTH, this.panelHeight, GameConfig.captionColors, this.faceLabel);

      GameCore.drawLayout(this.effectSlots[2], this.frame, this.textX, GameCore.HEIGHT - this.panelHeight + GameCore.cellRects[0][GameCore.colHeight] + GameCore.font.getHeight(), 1, 9597530);
      
      // The continue prompt appears only once the key cooldown has run out.
      if (this.inputCooldown >= 0) break;
      this.buttonAnim.draw(GameCore.screenGraphics, GameCore.WIDTH - GameCore.cellRects[0][GameCore.colWidth] - this.buttonAnim.getFrameWidth(0) / 2, GameCore.HEIGHT - GameCore.cellRects[0][GameCore.colHeight]);

      this.buttonAnim.advance();
      break;
    case 3:
    default:
      break;
    case 4:
      this.charIndex = 0;
    }
    

    // The cooldown drops every frame; after a press it is set to 5, so the next press is taken six
    // frames later.
    this.inputCooldown -= 1;
    if ((this.dialogState == 2) && (this.inputCooldown < 0) && ((GameCore.keyInput.isPressed(32)) || (GameCore.keyInput.isPressed(4096)) || (GameCore.keyInput.isPressed(8192))))
    {
      this.inputCooldown = 5;
      // A press turns to the next page of the text, and on its last page moves to the next table
      // row.
      if (this.frame < this.totalFrames)
      {
        if (!this.textComplete)
        {
          this.frame += 1;
        }
      }
      else {
        nextFace();
      }
      GameCore.keyInput.reset();
    }

    return false;
  }
  /**
   * Moving past the last row sets state 4, so the next tickDialog returns true.
   */
  public void nextFace()
  {
    this.faceIndex += 1;
    if (this.faceIndex >= this.faceTable.length)
    {
      this.faceIndex = 0;
      this.dialogState = 4;
    }
    else
    {
      if (!GameCore.getFaceData(this.faceTable[this.faceIndex][0], 2).equals("null"))
        this.faceImage = GameUtils.loadImage("/face/" + GameCore.getFaceData(this.faceTable[this.faceIndex][0], 2));
      else
        this.faceImage = null;

      this.faceLabel = GameCore.getFaceData(this.faceTable[this.faceIndex][0], 1);
      // Rows of kind 0 or 1 restart at state 0 to load their own text; kinds 2 and 3 keep the
      // shown page.
      if ((this.faceTable[this.faceIndex][1] == 1) || (this.faceTable[this.faceIndex][1] == 0))
      {
        this.lastFaceIndex = this.faceIndex;
        this.dialogState = 0;
        this.faceReady = false;
      }
      updateTextX();
    }
  }
  public void removeGroup(int screen) {
	  
    this.game.removeHero(screen);
  }
  public boolean drawInfoPanel()
  {
    // Centred on a 240 by 320 view: a panel 200 wide starts at x 20. The last argument is the
    // value from setDisplayMode.
    return this.game.updatePayWindow((240 - GameCore.panelWidth) / 2, (320 - GameCore.panelHeight) / 2, GameCore.panelWidth, GameCore.panelHeight, GameCore.chargeIndex);
  }
  public void setFadeDuration(int duration)
  {
    this.game.fadeDuration = duration;
    this.game.chargeFinished = true;
  }
  /**
   * Starts a screen transition toward screen 5; isFlushDone applies color as the map tint once it
   * stops if holdCounter is 0.
   */
  public void flushScreen(int holdCounter, int color, int mode) {
	    resetMapTint();
	    this.game.startTransition(mode, color, holdCounter, true);
	    this.game.nextScreen = 5;
	    this.textColor = color;
	    this.holdCounter = holdCounter;
	  }
  /**
   * The ids are kept here for the battle set up on screen 3; isRealWarDone polls its end.
   */
  public void startRealWar(int sceneId, int[] heroIds, int[] enemyIds) {
    this.game.startTransition(0, 0, 0, false);
    this.game.nextScreen = ((byte)3);

    this.sceneId = sceneId;
    this.heroIds = heroIds;
    this.enemyIds = enemyIds;
    this.game.battleScene.runScript = true;
  }
  /**
   * Same as startRealWar but for screen 4, and it turns off interaction.
   */
  public void teachInitWar(int sceneId, int[] heroIds, int[] enemyIds)
  {
    this.game.startTransition(0, 0, 0, false);
    this.game.nextScreen =((byte) 4);
    this.sceneId = sceneId;
    this.heroIds = heroIds;
    this.enemyIds = enemyIds;
    this.interactable = false;
  }
  public boolean isFlushDone()
  {
    // The tint is set again on every poll after the transition has stopped.
    if ((!this.game.transitionRunning) && (this.holdCounter == 0)) {
      setMapTint(this.textColor);
    }

    return !this.game.transitionRunning;
  }
  public void unequipItem(int x, int y)
  {
    this.game.unequipItem(x, y);
  }
  public void addItem(int index, int value)
  {
    GameCore.addItem(index, value);
  }
  public boolean isRealWarDone()
  {
    // musicOn is public and nothing in this class sets it, so it must be raised from outside for
    // this to return true.
    return (BattleScene.battleOver) && (this.musicOn);
  }
  
  public boolean consumePending()
  {
    // True at most once after each teachEndWar, and only while finishRequested is also set.
    if ((this.finishRequested)
      && (this.pendingAction)) {
      this.pendingAction = false;
      return true;
    }
    return false;
  }
  /**
   * Plays an animation on the first unit with this id, searching sceneActors before mapMonsters.
   * frame counts from 1: frame 3 starts at index 2, while 0 stays 0.
   */
  public void setEntityAnim(int id, int state, int frame, int mode)
  {
    for (int i = 0; i < this.game.sceneActors.getSize(); i++) {
      if (((BattleUnit)this.game.sceneActors.get(i)).instanceId == id) {
        byte animMode = (byte)mode;
        // Mode 2 is played as mode 3. For scene actors, mode 3 also sets loopFlag 2.
        if (mode == 2) {
          animMode = 3;
        }
        if (mode == 3) {
          ((BattleUnit)this.game.sceneActors.get(i)).loopFlag = 2;
        }
        // units of kind 300 to 400 only have the first action
        if ((((BattleUnit)this.game.sceneActors.get(i)).unitId >= 300) && (((BattleUnit)this.game.sceneActors.get(i)).unitId <= 400)) {
          state = 0;
        }
        if (((BattleUnit)this.game.sceneActors.get(i)).animation != null) {
          ((BattleUnit)this.game.sceneActors.get(i)).animation.start(state, frame - 1 >= 0 ? frame - 1 : frame, animMode);
          ((BattleUnit)this.game.sceneActors.get(i)).sequence = state;
          ((BattleUnit)this.game.sceneActors.get(i)).playMode = animMode;
          ((BattleUnit)this.game.sceneActors.get(i)).action = 14;
        }
        return;
      }
    }

    // Monsters get the same start but keep their playMode, loopFlag and action range.
    for (int i = 0; i < this.game.mapMonsters.getSize(); i++) {
      if (((BattleUnit)this.game.mapMonsters.get(i)).instanceId == id) {
        byte playMode = (byte)mode;
        if (mode == 2) {
          playMode = 3;
        }
        if (((BattleUnit)this.game.mapMonsters.get(i)).animation != null) {
          ((BattleUnit)this.game.mapMonsters.get(i)).animation.start(state, frame - 1 >= 0 ? frame - 1 : frame, playMode);
          ((BattleUnit)this.game.mapMonsters.get(i)).sequence = state;

          ((BattleUnit)this.game.mapMonsters.get(i)).action = 14;
        }
        return;
      }
    }
  }
  /**
   * Each isTeach...Done poll reports when the battle action started by the matching teach call has
   * finished.
   */
  public boolean isTeachBeAttackedDone()
  {
    return this.game.battleScene.isNotMode2();
  }
  public boolean isTeachAttackDone()
  {
    return this.game.battleScene.isNotMode1();
  }

  public boolean isTeachSelectSkillDone()
  {
    return this.game.battleScene.canDefend();
  }
  public boolean isTeachSelectBaseDone()
  {
    return this.game.battleScene.isNotMode3();
  }
  public boolean isTeachSelectItemDone()
  {
    return this.game.battleScene.canUseSkill();
  }
  public boolean isTeachSetObjectDone() {
    return this.game.battleScene.isActive();
  }
  public boolean isTeachUseItemDone()
  {
    return this.game.battleScene.canAttack();
  }

  /**
   * Turns on GameCore's overlay with this id; restoreTileLayerColor turns it off but keeps the id.
   */
  public void setTileLayerColor(int overlayId)
  {
    GameCore.fxEnabled = true;
    GameCore.fxOverlayId = overlayId;
  }
  // moves the camera from the pan start towards the target, scrollSpeed pixels per step
  public boolean panCameraStep()
  {
    // The pan ends when both axes are within one step of the target, when more steps than duration
    // / speed have run, or in skip mode; the camera then snaps to the target.
    if (((Math.abs(GameMap.cameraX - this.targetX) <= this.scrollSpeed) && (Math.abs(GameMap.cameraY - this.targetY) <= this.scrollSpeed)) || (this.scrollStep > this.scrollDuration / this.scrollSpeed) || (GameCore.skipMode))
    {
      GameMap.cameraX = this.targetX;
      GameMap.cameraY = this.targetY;
      this.scrollStep = 0;
      this.scrolling = false;
      return true;
    }
    // Each step is measured from the pan start, not the current camera. Example: start 0, target
    // 100, speed 10, duration 100 gives 0, 10, 20 ... 90, then the next call is within one step
    // and snaps to 100.
    GameMap.cameraX = this.scrollStartX + (this.targetX - this.scrollStartX) * this.scrollStep * this.scrollSpeed / this.scrollDuration;
    GameMap.cameraY = this.scrollStartY + (this.targetY - this.scrollStartY) * this.scrollStep * this.scrollSpeed / this.scrollDuration;
    this.scrollStep += 1;

    return false;
  }
  public boolean isQuakeOver()
  {

    boolean done = true;

    if (GameCore.skipMode)
    {
      // The chained assignment clears both shake flags; the value assigned is false, so done
      // becomes true and skip mode stops the quake.
      done =  !(GameCore.gameMap.shaking = GameCore.gameMap.shakeStarted = false);
    }
    else if (mapView.shaking)
    {
      done = false;
    }

    return done;
  }
  public boolean isEntityReady(int id)
  {
    for (int i = 0; i < this.entities.getSize(); i++) {
      if (((BattleUnit)this.entities.get(i)).instanceId == id) {
        // stepSlide advances the unit's move as well as reporting it, so poll this once per frame.
        // An unknown id counts as ready.
        return GameCore.stepSlide(((BattleUnit)this.entities.get(i)));
      }
    }
    for (int i = 0; i < this.game.mapMonsters.getSize(); i++) {
      if (((BattleUnit)this.game.mapMonsters.get(i)).instanceId == id) {
        return GameCore.stepSlide(((BattleUnit)this.game.mapMonsters.get(i)));
      }
    }
    return true;
  }
  public void restoreTileLayerColor()
  {
    GameCore.fxEnabled = false;
  }
  public boolean updateSaveWindow()
  {
    // When the save menu finishes, the cached button image is released.
    if (this.game.updateSaveMenu())
    {
      GameCore.buttonRectsImage = null;
      return true;
    }
    return false;
  }
  public boolean isTeachDefendDone(int n)
  {
    return true;
  }
  public void addNpcSkill(int n, int x, int y){
	  game.addHeroSkill(n, x, y);
  }
  public void openSaveWindow() throws IOException {
    this.game.openSaveMenu();
  }
  public void teachSelectBaseAction(int id, int x, int y) throws IOException
  {
    this.game.battleScene.promptCommand(id, x, y);
  }

  /**
   * Ends the battle with the current game state, marks it as won and arms consumePending.
   */
  public void teachEndWar()
  {
    this.game.battleScene.endBattle(GameCore.gameState);
    this.finishRequested = false;
    this.pendingAction = true;
    BattleScene.battleWon = true;
    this.game.battleScene.scripted = false;
  }
  public void playMusic(int id){
	  // Example: id 3 plays "/music/sg3.mid".
	  this.game.playMusic("/music/sg"+id+".mid");
	  this.game.updateMusic();
  }
  public void startQuake(int x, int y, int time){
	  mapView.shake(x, y, time);
  }
  public boolean isTeachDieDone(int i){
	  return BattleScene.isUnitDown(i)!=false;
  }
  public void teachDefend(int s){
	  BattleScene.toggleDefend(s);
  }
  public void clearScene(){
	 game.initFaceFade(); 
  }
  // plays the fade that clearScene set up, true once it has ended
  public boolean checkAnimDone(){
	  return game.updateFaceFade();
  }
  /**
   * Duplicate ids are allowed, but tickWait only counts down the first one.
   */
  public void addWait(int id, int frames)
  {
    if (this.waitTimers == null)
    {
      this.waitTimers = new ObjectList();
    }
    this.waitTimers.add(new int[] { id, frames });
  }
  // counts the wait down and reports true once it has run out
  public boolean tickWait(int id)
  {
    boolean result = false;
    if (!GameCore.skipMode)
    {
      // addWait must have run first so waitTimers exists; an id that was never queued returns
      // false on every call.
      for (int i = 0; i < this.waitTimers.getSize(); i++)
      {
        int[] item = (int[]) this.waitTimers.get(i);
        if (item[0] == id)
        {
          // The count is checked before it drops: frames 3 gives true on the third call and frames
          // 0 on the first. Skip mode returns true and leaves the entry in the list.
          if (item[1]-- <= 1)
          {
            this.waitTimers.removeAt(i);
            result = true;
          }
          return result;
        }
      }
      return result;
    }
    return true;
  }
  /**
   * Chosen by the last open call: true draws GameCore.textBox, false draws lines.
   */
  boolean labelMode;
  ObjectList lines;//文本列表
  private int boxWidth;
  /**
   * addEffect can use any slot; the face dialog draws its text in slot 2.
   */
  TextLayout[] effectSlots;
  int slotCount;
  /**
   * Each entry is an int[8] as built in addEffect.
   */
  ObjectList activeEffects;
  int scrollSpeed;
  private int boxHeight;
  private int transitionSteps;
  private int displayTicks;
  /**
   * 0 growing, 1 shown at full size, 2 closing.
   */
  private int transitionState;
  /**
   * Non-zero stops keys from closing the text box; only displayTicks ends it.
   */
  private int autoClose;
  /**
   * Full-size frames drawn so far; keys close the box only after more than 4.
   */
  int holdFrames;
  private int transitionFrame;
  public Image faceImage;
  public boolean interactable;
  public int sceneId;
  int headerHeight;
  int faceX;
  int faceY;
  int panelHeight;
  public ObjectList entities;//角色
  public int[] heroIds;
  public int[] enemyIds;
  public boolean scrolling;
  public AnimationPlayer popFaceAnim;
  public ObjectList popFaces;
  int scrollStartX;
  int scrollStartY;
  /**
   * Approximate pan distance in pixels; the step count is limited to this over scrollSpeed.
   */
  int scrollDuration;
  int targetX;
  int targetY;
  int scrollStep;
  
  int maxLineWidth;
  GameCore game;
  int textX;
  int faceIndex;
  /**
   * Page of the dialog text being shown, counted from 1.
   */
  int frame;
  int lastFaceIndex;
  int totalFrames;
  int[][] faceTable;
  private String faceLabel;
  public AnimationPlayer buttonAnim;
  boolean textComplete;
  boolean faceReady;
  boolean boxOpen;
  /**
   * Reveal progress of the portrait, 0 to typeTicks.
   */
  int charIndex;
  public boolean musicOn;
  int typeTicks;
  /**
   * Key presses in the dialog count only when this is below 0.
   */
  int inputCooldown;
  int textColor;
  /**
   * 0 lets isFlushDone reapply the stored colour as the map tint.
   */
  int holdCounter;
  ObjectList waitTimers;
}
