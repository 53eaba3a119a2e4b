package com.game.script;

import com.game.engine.entity.Npc;
import com.game.engine.entity.PartyMember;
import com.game.engine.map.MapScreen;
import com.a.a.image.GameUtils;
import com.a.a.image.ObjectList;
import com.a.a.image.TextLayout;
import dream.GameCore;

import java.io.IOException;

/**
 * Runs script commands against GameCore. Progress across frames is kept in step, phase and timer,
 * and finished marks that the open animation has completed.
 */
public class ScriptExecutor {
    public int step;
    int[] args;
    public int timer;
    /**
     * Computed once when the object is built, as three times the first border height. A border
     * height of 4 gives 12.
     */
    int margin = GameCore.borderSizes[0][GameCore.heightIndex] * 3;
    public int phase;
    public ObjectList shop;
    public boolean finished;
    GameCore game;

    public ScriptExecutor(GameCore game) {
        this.game = game;
    }

    public void onEvent(int id) {
        // The flag is set before triggerEvent runs, so any handler for event 10 already sees it.
        if (id == 10) {
            game.specialEvent = true;
        }
        game.triggerEvent(id);
    }

    public void setPendingTarget(int s) {
        game.pendingTarget = s;
        game.hasPendingTarget = true;
    }

    public void flush() throws IOException {
        GameCore.stage.reload();
    }

    public void playMusic(int id) {
        // For id 3 the path is "/music/sg3.mid".
        game.loadMusic(new StringBuffer().append("/music/sg").append(id).append(".mid").toString());
        game.startMusic();
    }

    /**
     * True only when the game is in state id and the open animation has finished.
     */
    public boolean isWaitingAt(int id) {
        return game.state == id && finished;
    }

    public void loadSceneTiles(int flag, int[][][] tiles) {
        game.loadTiles(flag, GameCore.tileSetName, tiles);
    }

    public boolean checkVariable(String obj, int id, int subId) {
        return GameCore.gameData.checkValue(obj, id, subId);
    }

    /**
     * Call once per frame. Returns true once the dialog is done and clears dialogWindow. Until
     * then it advances the dialog one update and returns false.
     */
    public boolean pollDialog() throws IOException {
        if (GameCore.dialog.isFinished()) {
            game.dialogWindow = null;
            return true;
        }
        GameCore.dialog.update();
        return false;
    }

    public boolean isLoadingDone() {
        return GameCore.stage.isLoaded();
    }

    /**
     * Call once per frame. Step 0 uses the args kept by begin. Step 2 repeats, counting frames in
     * timer, until animatePanel reports done. Step 4 sets finished and rewinds step to 0. The
     * returned finished stays true until stopScript clears it.
     */
    public boolean updateOpenAnimation() {
        switch (step) {
            case 0:
                step++;
                game.prepareAnimation(args);
                break;
            case 1:
                step++;
                timer = 0;
                break;
            case 2:
                // The panel is centred on a 240x320 screen, so panelWidth 200 gives x = 20. The
                // inner rectangle is inset by one border on each side: (240 - w + 2b) / 2 equals
                // (240 - w) / 2 + b.
                game.drawPanel((240 - GameCore.panelWidth) / 2,
                        (320 - GameCore.panelHeight) / 2,
                        GameCore.panelWidth, GameCore.panelHeight);
                if (game.animatePanel((240 - GameCore.panelWidth + GameCore.borderSizes[0][GameCore.widthIndex] * 2) / 2,
                        (320 - GameCore.panelHeight + GameCore.borderSizes[0][GameCore.heightIndex] * 2) / 2,
                        GameCore.panelWidth - GameCore.borderSizes[0][GameCore.widthIndex] * 2,
                        GameCore.panelHeight - GameCore.borderSizes[0][GameCore.heightIndex] * 2)) step++;
                timer++;
                break;
            case 3:
                step++;
                break;
            case 4:
                finished = true;
                step = 0;
                break;
        }
        GameCore.screen.repaint();
        return finished;
    }

    public boolean isPointerOverRect() {
        return game.drawWindow((240 - GameCore.panelWidth) / 2, (320 - GameCore.panelHeight) / 2,
                GameCore.panelWidth, GameCore.panelHeight, GameCore.panelStyle);
    }

    /**
     * Returns true at once when no shop is showing. This method never moves itself past phase 1.
     * Input is handled only in phase 1, before drawing.
     */
    public boolean updateCloseAnimation() {
        if (game.shopVisible) {
            if (phase == 1) game.handleShopInput();
            switch (phase) {
                case 0:
                    phase++;
                    game.initShop();
                    break;
                case 1:
                    game.drawPanel((240 - GameCore.panelWidth) / 2,
                            (320 - GameCore.panelHeight) / 2,
                            GameCore.panelWidth, GameCore.panelHeight);
                    game.drawShopItems((240 - GameCore.panelWidth + GameCore.borderSizes[0][GameCore.widthIndex] * 2) / 2,
                            (320 - GameCore.panelHeight + GameCore.borderSizes[0][GameCore.heightIndex] * 2) / 2,
                            GameCore.panelWidth - GameCore.borderSizes[0][GameCore.widthIndex] * 2,
                            GameCore.panelHeight - GameCore.borderSizes[0][GameCore.heightIndex] * 2
                                    - GameCore.borderSizes[GameCore.captionIndex][GameCore.heightIndex],
                            game.shopCursor, game.shopItems);
                    // The arrow is centred on two arrow widths plus the width of icon 0, and sits
                    // 17 pixels above the panel top.
                    GameCore.drawIcon(4,
                            (240 - (GameCore.iconSizes[GameCore.arrowIndex][GameCore.widthIndex] << 1)
                                    - GameCore.iconSizes[0][GameCore.widthIndex]) / 2,
                            (320 - GameCore.panelHeight) / 2 - 17, false);
                    break;
                // Releases the shop images and clears both visibility flags, then reports the shop
                // closed.
                case 2:
                    GameCore.shopNameImage = null;
                    game.shopImage = null;
                    GameCore.freeResources();
                    game.shopVisible = false;
                    GameCore.shopOpen = false;
                    GameCore.frameImage = null;
                    GameCore.cachedImage = null;
                    return true;
            }
            // In phases 0 and 1 the frame is drawn after the content.
            if (game.showShopFrame)
                game.drawWindow((240 - GameCore.panelWidth) / 2, (320 - GameCore.panelHeight) / 2,
                        GameCore.panelWidth, GameCore.panelHeight, GameCore.panelStyle);
            return false;
        }
        return true;
    }

    public boolean isItemReady(int id) {
        return ((Npc) game.sceneNpcs.elementAt(game.findNpcIndex(id))).ready;
    }

    /**
     * Looks in the scene first and only then in the team. In the team the last match wins, and an
     * id found nowhere is ignored.
     */
    public void moveEntity(int id, int a, int b, int c, int d) {
        ObjectList type = game.sceneNpcs;
        int mid = game.findNpcIndex(id);
        // not in the scene: look the npc up in the team instead
        if (mid < 0) {
            for (int i = 0; i < game.team.getSize(); i++)
                if (((Npc) game.team.elementAt(i)).id == id) {
                    type = game.team;
                    mid = i;
                }
            if (mid < 0) return;
        }
        Npc npc = (Npc) type.elementAt(mid);

        // Stores the box spanned by (a,b) and (c,d). With a=5 and c=2, hitRate gets 2 and critRate
        // gets 5, and y works the same way.
        npc.hitRate = a <= c ? a : c;
        npc.dodgeRate = b <= d ? b : d;
        npc.critRate = a >= c ? a : c;
        npc.speedBonus = b >= d ? b : d;

        npc.screenX = a;
        npc.screenY = b;

        // 0 when both points are the same, 3 otherwise.
        if (a == c && b == d) {
            npc.hitType = 0;
        } else {
            npc.hitType = 3;
        }
    }

    /**
     * Rewinds the open animation and keeps args for its step 0.
     */
    public void begin(int[] args) {
        this.args = args;
        step = 0;
        timer = 0;
        game.state = 1;
        game.frame = 0;
    }

    public void setViewport(int x, int y, int w, int h) {
        GameCore.stage.setViewport(x, y, w, h);
    }

    /**
     * Always false while gameState is 32. Both edges are inclusive, so a width of w covers w + 1
     * pixels. A sprite 17 also needs canInteract.
     */
    public boolean isEntityHit(int id, int left, int top, int width, int height) {
        if (GameCore.gameState == 32) return false;
        int mid = GameCore.indexOfNpc(game.sceneNpcs, id);
        if (mid < 0) {
            mid = GameCore.indexOfNpc(game.team, id);
            if (mid < 0) return false;
            Npc npc = (Npc) game.team.elementAt(mid);
            if (npc.screenX >= left && npc.screenX <= left + width &&
                    npc.screenY >= top && npc.screenY <= top + height)
                return (npc.spriteId != 17 || game.canInteract());
            return false;
        }
        Npc npc = (Npc) game.sceneNpcs.elementAt(mid);
        if (npc.screenX >= left && npc.screenX <= left + width &&
                npc.screenY >= top && npc.screenY <= top + height)
            return (npc.spriteId != 17 || game.canInteract());
        return false;
    }

    public boolean hasTeamSize(int count) {
        return game.team.getSize() >= count;
    }

    public void loadScene(String arg) {
        game.sceneLoading = true;
        // isScene compares against this saved value.
        game.previousScene = game.currentScene;
        game.currentScene = arg;
        MapScreen.mapTitle = GameCore.mapLoader.lookupMapTitle(arg);
        game.setCamera(0, 0, 0, false);
        game.loadStep = 0;
        GameCore.gameState = 10;
        if (GameCore.resetPending) {
            game.effects.reset(0);
            GameCore.resetPending = false;
        }
        // Set only for the move from 0701 to 1003 and cleared on every other load.
        if (game.currentScene.equals("/spa/1003.spa") && game.previousScene.equals("/spa/0701.spa"))
            GameCore.specialTransition = true;
        else
            GameCore.specialTransition = false;
    }

    /**
     * Matches on characterId, not id.
     */
    public boolean hasNpc(int id) {
        boolean result = false;
        for (int i = 0; i < game.team.getSize(); i++) {
            if (((Npc) game.team.elementAt(i)).characterId == id) result = true;
        }
        return result;
    }

    public void setTaskState(int id, int state) {
        game.setTaskState(id, state);
    }

    public void setSwitch(int id, int flag) {
        // Switch ids start at 1, so id 1 is switches[0]. Any nonzero flag turns the switch on.
        game.switches[id - 1] = flag == 0 ? false : true;
    }

    public boolean isSwitchOn(int id) {
        return GameCore.getSwitch(id);
    }

    public boolean isNpcAt(int id, int x, int y) {
        boolean result = false;
        Npc npc = null;
        int mid = game.findNpcIndex(id);
        if (mid >= 0)
            npc = (Npc) game.sceneNpcs.elementAt(mid);
        else
            for (int i = 0; i < game.team.getSize(); i++)
                npc = (((Npc) game.team.elementAt(i)).id == id) ? (Npc) game.team.elementAt(i) : npc;
        // The npc's row must equal y - 1. In the team the last match is used.
        if (npc.tile.getColumn() == x && npc.tile.getRow() == y - 1) result = true;
        return result;
    }

    public void clearSelection() {
        game.select(-1);
    }

    public boolean isScene(String arg) {
        return game.previousScene.equals(arg);
    }

    public void loadMapFile(String arg) {
        game.mapObjects = new ObjectList();
        GameCore.mapLoader.loadMapByName(arg);
        GameCore.currentMapFile = arg;
    }

    /**
     * Clearing finished makes isWaitingAt false until the next open animation completes.
     */
    public void stopScript() {
        finished = false;
        game.endScript();
    }

    public void switchBgm(String arg) {
        for (int i = 0; i < GameCore.stage.layerCount; i++)
            TextLayout.clearCaches();
        GameCore.tileSetName = arg;
        TextLayout.clearCaches();
        TextLayout.register(arg);
    }

    public void enterMap(String arg) {
        GameCore.screen.repaint();
        game.enterMap(arg);
    }

    public void openShop(String arg) {
        phase = 0;
        // A non-numeric arg throws NumberFormatException.
        shop = GameCore.loadShop(Integer.parseInt(arg));
        game.pushState(GameCore.gameState);
        game.shopTabs = new boolean[]{false, false, false};
        for (int i = 0; i < 3; i++)
            if (GameCore.shopCategory(i, shop).getSize() != 0) game.shopTabs[i] = true;
        // Picks the first non-empty category. If every category is empty, shopItems and shopTab
        // keep their earlier values.
        boolean b = false;
        for (int i = 0; i < 3; i++)
            if (game.shopTabs[i] && b == false) {
                game.shopItems = GameCore.shopCategory(i, shop);
                game.shopTab = i;
                b = true;
            }
        if (GameCore.shopNameImage == null) GameCore.shopNameImage = GameUtils.loadImage("/UI/shop_name.png");
        game.shopImage = GameUtils.loadImage("/UI/ui_3.png");
        game.shopVisible = true;
        GameCore.shopOpen = true;
        GameCore.frameImage = GameUtils.loadImage("/UI/ui_1.png");
        game.shopScroll = 0;
        game.shopItems.index = 0;
        game.needsRepaint = true;
        game.needsLayout = true;
    }

    public boolean hasMoney(int cnt1, int cnt2) {
        return GameCore.gameData.checkMoney(cnt1, cnt2);
    }

    /**
     * Only the exact string "true" sets the flag. "TRUE" or any other text clears it.
     */
    public void setBooleanFlag(String str) {
        if (str.equals("true"))
            GameCore.scriptFlag = true;
        else
            GameCore.scriptFlag = false;
    }

    /**
     * Ids 100..200 and -1 count the inventory plus equipped copies. A single stack that is large
     * enough returns true at once. Otherwise the last matching stack is added to the equipped
     * copies: 1 held plus 2 equipped meets a count of 3. Ids 0..99 check only the first matching
     * equipment entry. Any other id gives false.
     */
    public boolean hasItemCount(int id, int count) {
        boolean result = false;
        if ((id >= 100 && id <= 200) || id == -1) {
            int itemCount = 0;
            for (int i = 0; i < GameCore.itemList.getSize(); i++) {
                if (((int[]) GameCore.itemList.elementAt(i))[0] == id) {
                    if (((int[]) GameCore.itemList.elementAt(i))[1] >= count)
                        return true;
                    else
                        itemCount = ((int[]) GameCore.itemList.elementAt(i))[1];
                }
            }
            // items currently equipped by team members count as well
            for (int i = 0; i < game.team.getSize(); i++)
                for (int j = 0; j < ((PartyMember) game.team.elementAt(i)).equipment.length; j++)
                    if (((PartyMember) game.team.elementAt(i)).getEquipmentId(j) == id) itemCount++;
            if (itemCount >= count)
                result = true;
            return result;
        } else if (id >= 0 && id <= 99) {
            for (int i = 0; i < GameCore.equipmentList.getSize(); i++) {
                if (((int[]) GameCore.equipmentList.elementAt(i))[0] == id) {
                    if (((int[]) GameCore.equipmentList.elementAt(i))[1] >= count)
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
