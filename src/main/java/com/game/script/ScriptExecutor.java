/*
 * Implements the actions and queries that script commands and conditions call, each working on the
 * GameCore instance or GameCore's shared statics. The select window and the shop window span
 * several frames. openSelectWindow stores the args and rewinds step, then updateSelectWindow is
 * called each frame until it sets finished. openShop resets phase and loads the item list, then
 * updateShopWindow draws and takes input each frame until phase 2 releases the images. finished
 * links updateSelectWindow to isSelectResult, and stopScript clears it. The NPC queries look in
 * sceneActors first and fall back to partyHeroes.
 */
package com.game.script;

import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.world.GameMap;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;
import dream.GameCore;

import java.io.IOException;

/**
 * Runs script commands against GameCore. Progress across frames is kept in step, phase and timer,
 * and finished marks that the select window has completed.
 */
public class ScriptExecutor {
    public int step;
    /**
     * Argument array saved by openSelectWindow and handed to layoutText in step 0 of
     * updateSelectWindow.
     */
    int[] args;
    public int timer;
    int margin = GameCore.cellRects[0][GameCore.colHeight] * 3;
    /**
     * Shop window progress: 0 resets the timer, 1 draws and takes input, and 2 releases resources
     * and closes.
     */
    public int phase;
    /**
     * Full item list loaded by openShop. Each shop tab shows a filtered view of it.
     */
    public ObjectList shop;
    public boolean finished;
    GameCore game;

    public ScriptExecutor(GameCore game) {
        this.game = game;
    }

    public void onEvent(int id) {
        // Id 10 also sets confirmOpen before the pay window with that id is opened.
        if (id == 10) {
            game.confirmOpen = true;
        }
        game.openPayWindow(id);
    }

    public void setLoadingTip(int tipId) {
        game.loadingCaptionId = tipId;
        game.loadingCaption = true;
    }

    public void openSaveWindow() throws IOException {
        game.openSaveMenu();
    }

    public void playMusic(int id) {
        // The path is built from the id, so id 3 gives "/music/sg3.mid". updateMusic is then
        // called so the new track takes effect.
        game.playMusic(new StringBuffer().append("/music/sg").append(id).append(".mid").toString());
        game.updateMusic();
    }

    /**
     * True only when the choice result (choiceResult) is id and the select window has finished.
     */
    public boolean isSelectResult(int id) {
        return game.choiceResult == id && finished;
    }

    public void setNpcDialog(int npcId, int[][][] dialogTables) {
        // The dialog is tied to whatever dialogTextPath the last readText call set.
        game.setEntryData(npcId, GameCore.dialogTextPath, dialogTables);
    }

    public boolean isTaskCompleteIn(String scriptName, int taskId, int state) {
        return GameCore.scriptEngine.checkState(scriptName, taskId, state);
    }

    /**
     * Call once per frame. Returns true once the dialog is done and clears cameraTarget. Until
     * then it advances the dialog one update and returns false.
     */
    public boolean pollDialog() throws IOException {
        if (GameCore.commandRunner.isFinished()) {
            game.cameraTarget = null;
            return true;
        }
        GameCore.commandRunner.run();
        return false;
    }

    public boolean updateSaveWindow() {
        return game.updateSaveMenu();
    }

    /**
     * Call once per frame. Step 0 uses the args kept by openSelectWindow. Step 2 repeats, counting frames in
     * timer, until updateChoiceDialog reports done. Step 4 sets finished and rewinds step to 0. The
     * returned finished stays true until stopScript clears it.
     */
    public boolean updateSelectWindow() {
        switch (step) {
            case 0:
                step++;
                game.layoutText(args);
                break;
            case 1:
                // Step 1 zeroes timer so that step 2 counts its frames from zero.
                step++;
                timer = 0;
                break;
            case 2:
                // The outer panel is centred. The choice area is inset by one cell on every side.
                // With WIDTH 240, panelWidth 200 and a cell width of 8, the panel starts at x 20
                // and the choice area starts at x (240-200+16)/2 = 28 with width 184.
                game.drawPanel((GameCore.WIDTH - GameCore.panelWidth) / 2,
                        (GameCore.HEIGHT - GameCore.panelHeight) / 2,
                        GameCore.panelWidth, GameCore.panelHeight);
                if (game.updateChoiceDialog((GameCore.WIDTH - GameCore.panelWidth + GameCore.cellRects[0][GameCore.colWidth] * 2) / 2,
                        (GameCore.HEIGHT - GameCore.panelHeight + GameCore.cellRects[0][GameCore.colHeight] * 2) / 2,
                        GameCore.panelWidth - GameCore.cellRects[0][GameCore.colWidth] * 2,
                        GameCore.panelHeight - GameCore.cellRects[0][GameCore.colHeight] * 2)) step++;
                timer++;
                break;
            case 3:
                // Step 3 only spends one frame before step 4 finishes.
                step++;
                break;
            case 4:
                finished = true;
                // Step returns to 0 while finished stays set, so a further call lays the same args
                // out again.
                step = 0;
                break;
        }
        return finished;
    }

    public boolean isPointerOverRect() {
        // Centres on a fixed 240 by 320 area instead of WIDTH and HEIGHT. With panelWidth 200 the
        // window starts at x 20. It returns whatever updatePayWindow reports for chargeIndex.
        return game.updatePayWindow((240 - GameCore.panelWidth) / 2, (320 - GameCore.panelHeight) / 2,
                GameCore.panelWidth, GameCore.panelHeight, GameCore.chargeIndex);
    }

    public boolean updateShopWindow() {
        // With no shop open there is nothing to run, and the method reports done at once.
        if (game.shopOpen) {
            // Input is handled before drawing, so this frame's input already shows in this frame's
            // panels.
            if (phase == 1) game.handleShopInput();
            switch (phase) {
                case 0:
                    phase++;
                    // Phase 0 draws nothing and only moves to phase 1 on the next call.
                    game.resetTimer();
                    break;
                case 1:
                    game.drawPanel((GameCore.WIDTH - GameCore.panelWidth) / 2,
                            (GameCore.HEIGHT - GameCore.panelHeight) / 2,
                            GameCore.panelWidth, GameCore.panelHeight);
                    // The item panel uses the same one-cell inset as the outer panel and is also
                    // shortened by the height of the cellOkRow cell.
                    game.drawItemPanel((GameCore.WIDTH - GameCore.panelWidth + GameCore.cellRects[0][GameCore.colWidth] * 2) / 2,
                            (GameCore.HEIGHT - GameCore.panelHeight + GameCore.cellRects[0][GameCore.colHeight] * 2) / 2,
                            GameCore.panelWidth - GameCore.cellRects[0][GameCore.colWidth] * 2,
                            GameCore.panelHeight - GameCore.cellRects[0][GameCore.colHeight] * 2
                                    - GameCore.cellRects[GameCore.cellOkRow][GameCore.colHeight],
                            game.itemsPerPage, game.visibleItems);
                    // Slot frame 4 is centred horizontally across two borderBaseIndex buttons plus
                    // button 0, and sits 17 pixels above the panel's top edge.
                    GameCore.drawSlotFrame(4,
                            (GameCore.WIDTH - (GameCore.buttonRects[GameCore.borderBaseIndex][GameCore.colWidth] << 1)
                                    - GameCore.buttonRects[0][GameCore.colWidth]) / 2,
                            (GameCore.HEIGHT - GameCore.panelHeight) / 2 - 17, false);
                    break;
                case 2:
                    // Teardown drops the images that openShop loaded, unlocks the screen and
                    // returns before the pay window is touched.
                    GameCore.shopNameImage = null;
                    game.slotSheet = null;
                    GameCore.restoreState();
                    game.shopOpen = false;
                    GameCore.screenLocked = false;
                    GameCore.buttonRectsImage = null;
                    GameCore.smallFaces = null;
                    return true;
            }
            // The pay window is drawn over the shop only in frames that are not in phase 2.
            if (game.showing)
                game.updatePayWindow((240 - GameCore.panelWidth) / 2, (320 - GameCore.panelHeight) / 2,
                        GameCore.panelWidth, GameCore.panelHeight, GameCore.chargeIndex);
            return false;
        }
        return true;
    }

    public boolean isNpcTriggered(int id) {
        // The scene is searched by findEntryIndex and the party by indexOfUnit. An id found in
        // neither gives false.
        int index = game.findEntryIndex(id);
        if (index < 0) {
            index = GameCore.indexOfUnit(game.partyHeroes, id);
            return index >= 0 && ((BattleUnit) game.partyHeroes.get(index)).isDead;
        }
        return ((BattleUnit) game.sceneActors.get(index)).isDead;
    }

    public void setNpcPatrol(int id, int x1, int y1, int x2, int y2) {
        ObjectList list = game.sceneActors;
        int index = game.findEntryIndex(id);
        // not in the scene: look the npc up in the team instead
        if (index < 0) {
            // The loop does not break, so if several party members share the id the last one is
            // used.
            for (int i = 0; i < game.partyHeroes.getSize(); i++)
                if (((BattleUnit) game.partyHeroes.get(i)).instanceId == id) {
                    list = game.partyHeroes;
                    index = i;
                }
            // An id found in neither list leaves every NPC unchanged.
            if (index < 0) return;
        }
        BattleUnit npc = (BattleUnit) list.get(index);

        // Stores the box spanned by (x1,y1) and (x2,y2). With x1=5 and x2=2, roamLeft gets 2 and roamRight
        // gets 5, and y works the same way.
        npc.roamLeft = x1 <= x2 ? x1 : x2;
        npc.roamTop = y1 <= y2 ? y1 : y2;
        npc.roamRight = x1 >= x2 ? x1 : x2;
        npc.roamBottom = y1 >= y2 ? y1 : y2;

        // The NPC is placed at the first corner of the box.
        npc.screenX = x1;
        npc.screenY = y1;

        // A box that is a single point keeps the NPC standing still. Any larger box makes it walk
        // at speed 3.
        if (x1 == x2 && y1 == y2) {
            npc.walkSpeed = 0;
        } else {
            npc.walkSpeed = 3;
        }
    }

    /**
     * Rewinds the select window and keeps args for its step 0.
     */
    public void openSelectWindow(int[] args) {
        this.args = args;
        step = 0;
        timer = 0;
        // The choice result starts at 1 and the cursor starts at the first entry.
        game.choiceResult = 1;
        game.menuCursor = 0;
    }

    public void setViewport(int x, int y, int w, int h) {
        game.initTransition(x, y, w, h);
    }

    /**
     * Always false while gameState is 32. Both edges are inclusive, so a width of w covers w + 1
     * pixels. A sprite 17 also needs isOnWalkableTile.
     */
    public boolean isEntityHit(int id, int left, int top, int width, int height) {
        if (GameCore.gameState == 32) return false;
        // Unlike isNpcTriggered and isNpcAt, this searches the scene with indexOfUnit rather than
        // findEntryIndex.
        int index = GameCore.indexOfUnit(game.sceneActors, id);
        if (index < 0) {
            index = GameCore.indexOfUnit(game.partyHeroes, id);
            if (index < 0) return false;
            BattleUnit npc = (BattleUnit) game.partyHeroes.get(index);
            if (npc.screenX >= left && npc.screenX <= left + width &&
                    npc.screenY >= top && npc.screenY <= top + height)
                return (npc.action != 17 || game.isOnWalkableTile());
            return false;
        }
        BattleUnit npc = (BattleUnit) game.sceneActors.get(index);
        if (npc.screenX >= left && npc.screenX <= left + width &&
                npc.screenY >= top && npc.screenY <= top + height)
            return (npc.action != 17 || game.isOnWalkableTile());
        return false;
    }

    public boolean hasTeamSize(int count) {
        // A count of 0 or less is always met.
        return game.partyHeroes.getSize() >= count;
    }

    public void loadScene(String arg) {
        game.nextScreen = 0;
        // The old path is kept in lastMapPath, which isScene compares against.
        game.lastMapPath = game.currentMapPath;
        game.currentMapPath = arg;
        GameMap.mapTitle = GameCore.gameMap.getMapTitle(arg);
        game.startTransition(0, 0, 0, false);
        game.loadProgress = 0;
        // State 10 is entered with loadProgress at 0, so loading starts from the beginning.
        GameCore.gameState = 10;
        // Leaving free movement also resets the player to action 0.
        if (GameCore.freeMove) {
            game.player.setAction(0);
            GameCore.freeMove = false;
        }
        // specialTransition is true only for the exact move from /spa/0701.spa to /spa/1003.spa.
        // Every other load clears it.
        if (game.currentMapPath.equals("/spa/1003.spa") && game.lastMapPath.equals("/spa/0701.spa"))
            GameCore.specialTransition = true;
        else
            GameCore.specialTransition = false;
    }

    /**
     * Matches on unitId, not instanceId.
     */
    public boolean hasNpc(int id) {
        boolean result = false;
        for (int i = 0; i < game.partyHeroes.getSize(); i++) {
            // There is no early exit. result only ever goes from false to true.
            if (((BattleUnit) game.partyHeroes.get(i)).unitId == id) result = true;
        }
        return result;
    }

    public void createNpc(int npcId, int unitType) {
        game.addUnit(npcId, unitType);
    }

    public void setSwitch(int id, int flag) {
        // The switch ids start at 1, so id 1 writes heroUnlocked[0], and id 0 throws
        // ArrayIndexOutOfBoundsException. Any non-zero flag counts as on.
        game.heroUnlocked[id - 1] = flag == 0 ? false : true;
    }

    public boolean isSwitchOn(int id) {
        return GameCore.isChargeValid(id);
    }

    public boolean isNpcAt(int id, int x, int y) {
        boolean result = false;
        BattleUnit npc = null;
        int index = game.findEntryIndex(id);
        // A scene match wins. Otherwise the last party member with that instanceId is used.
        if (index >= 0)
            npc = (BattleUnit) game.sceneActors.get(index);
        else
            for (int i = 0; i < game.partyHeroes.getSize(); i++)
                npc = (((BattleUnit) game.partyHeroes.get(i)).instanceId == id) ? (BattleUnit) game.partyHeroes.get(i) : npc;
        // The y argument is one row below the tile row, so asking for y 6 matches tileY 5. No
        // match gives false.
        if (npc != null && npc.tileX == x && npc.tileY == y - 1) result = true;
        return result;
    }

    public void clearSelection() {
        game.setSelectedIndex(-1);
    }

    public boolean isScene(String arg) {
        // Compares against the map that was current before the latest loadScene, not the current
        // one.
        return game.lastMapPath.equals(arg);
    }

    public void loadMapFile(String arg) {
        // The monster list is replaced before the new map loads, so monsters from the previous map
        // are not kept.
        game.mapMonsters = new ObjectList();
        GameCore.gameMap.load(arg);
        GameCore.mapPath = arg;
    }

    /**
     * Clearing finished makes isSelectResult false until the next select window completes.
     */
    public void stopScript() {
        finished = false;
        game.resetLastAction();
    }

    public void readText(String arg) {
        // The caches are cleared extraCacheClears times, then once more before the new text path
        // is registered.
        for (int i = 0; i < game.extraCacheClears; i++)
            TextLayout.clearCaches();
        GameCore.dialogTextPath = arg;
        TextLayout.clearCaches();
        TextLayout.register(arg);
    }

    public void playGut(String arg) {
        // A repaint runs before the script starts.
        game.repaint();
        game.runScript(arg);
    }

    public void openShop(String arg) {
        phase = 0;
        // A non-numeric arg throws NumberFormatException before any shop state changes.
        shop = GameCore.loadShopItems(Integer.parseInt(arg));
        game.setState(GameCore.gameState);
        game.shopTabEnabled = new boolean[]{false, false, false};
        // A tab is enabled only when filtering the shop list by that category gives at least one
        // item.
        for (int i = 0; i < 3; i++)
            if (GameCore.filterItems(i, shop).getSize() != 0) game.shopTabEnabled[i] = true;
        // Picks the first non-empty category. If every category is empty, visibleItems and activeTab
        // keep their earlier values.
        boolean found = false;
        for (int i = 0; i < 3; i++)
            if (game.shopTabEnabled[i] && found == false) {
                game.visibleItems = GameCore.filterItems(i, shop);
                game.activeTab = i;
                found = true;
            }
        // The name image is loaded only if it is not already cached. The other two images are
        // reloaded on every call, and updateShopWindow phase 2 sets all three to null.
        if (GameCore.shopNameImage == null) GameCore.shopNameImage = GameUtils.loadImage("/UI/shop_name.png");
        game.slotSheet = GameUtils.loadImage("/UI/ui_3.png");
        game.shopOpen = true;
        GameCore.screenLocked = true;
        GameCore.buttonRectsImage = GameUtils.loadImage("/UI/ui_1.png");
        // When every tab is empty, the cursor reset applies to the earlier visibleItems list.
        game.listScroll = 0;
        game.visibleItems.cursor = 0;
        game.dirty = true;
        game.changed = true;
    }

    public boolean isTaskComplete(int taskId, int state) {
        return GameCore.scriptEngine.checkStateValue(taskId, state);
    }

    public void setBooleanFlag(String str) {
        // Only the exact, case-sensitive string "true" sets the flag. Any other text clears it,
        // and null throws NullPointerException.
        if (str.equals("true"))
            GameCore.scriptFlag = true;
        else
            GameCore.scriptFlag = false;
    }

    public boolean hasItemCount(int id, int count) {
        boolean result = false;
        // Ids 100 to 200 and -1 are checked against owned equipment, ids 0 to 99 against player
        // items, and any other id gives false.
        if ((id >= 100 && id <= 200) || id == -1) {
            int itemCount = 0;
            for (int i = 0; i < GameCore.ownedEquipment.getSize(); i++) {
                // The first owned entry with enough stock returns true at once. Otherwise
                // itemCount takes the count of the last matching entry; the counts are not summed.
                if (((int[]) GameCore.ownedEquipment.get(i))[0] == id) {
                    if (((int[]) GameCore.ownedEquipment.get(i))[1] >= count)
                        return true;
                    else
                        itemCount = ((int[]) GameCore.ownedEquipment.get(i))[1];
                }
            }
            // items currently equipped by team members count as well
            for (int i = 0; i < game.partyHeroes.getSize(); i++)
                for (int j = 0; j < ((Hero) game.partyHeroes.get(i)).equippedIds.length; j++)
                    if (((Hero) game.partyHeroes.get(i)).getEquippedId(j) == id) itemCount++;
            // If 1 is owned and one party member wears the item, itemCount is 1 + 1 = 2, so a
            // count of 2 is met.
            if (itemCount >= count)
                result = true;
            return result;
        } else if (id >= 0 && id <= 99) {
            for (int i = 0; i < GameCore.playerItems.getSize(); i++) {
                // Only the first matching item entry decides the result.
                if (((int[]) GameCore.playerItems.get(i))[0] == id) {
                    if (((int[]) GameCore.playerItems.get(i))[1] >= count)
                        result = true;
                    return result;
                }
            }
        }
        return result;
    }

    public void setDialogText(String arg) {
        GameCore.dialogText = arg;
    }

}
