package dream;

import com.game.actor.Actor;
import com.game.actor.EquipmentTable;
import com.game.actor.Hero;
import com.game.actor.ItemTable;
import com.game.actor.SkillTable;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import com.a.a.image.TextLayout;
import com.game.ui.BaseCanvas;
import com.game.ui.FontMetrics;
import com.game.ui.Image;

/**
 * Holds the tables shared through statics and handles input for the equipment, skill and item
 * menus.
 */
public final class GameCore extends BaseCanvas implements Runnable {
    public static ItemTable itemTable;
    public static EquipmentTable equipmentTable;
    public static SkillTable skillTable;
    public static ObjectList itemList;
    public static KeyInput keyInput;
    public static TextLayout infoText;
    public static boolean active;
    private static int keyState;
    public static FontMetrics medium = FontMetrics.getFont(0, 0, 8);
    public static int fontHeight = 16;
    public static int rowHeight = 18;
    public static int screenWidth = 176;
    public static int gameState;
    public static int tipId;
    private int selectIndex;
    private int subIndex;
    private int targetIndex;
    private int menuLevel;
    private Image panelImage;
    public ObjectList menuList;
    private ObjectList targetList;
    public boolean needsRepaint;
    private AnimationPlayer heroAnimation;
    /**
     * Party screens show three heroes at a time. partyScroll is the first one shown, column is the
     * position 0..2, and partyScroll + column is the selected hero.
     */
    public ObjectList party;
    private int partyScroll;
    private int frameCounter;
    private boolean actionDone;
    public boolean tipVisible;
    private int[] menuOffsets;
    private int menuAnimStep;
    private int promptState;
    private int quantityState;
    /**
     * Kept in 1..min(99, [1] of the selected entry).
     */
    private int quantity;
    public int scrollTop;
    private boolean quantityMode;
    private int skillScroll;
    public int tabIndex;
    public int column;
    private int selectedHero = 0;
    private int visibleRows;
    public int pageRows;
    private int skillRows;

    // Equipment screen: level 0 picks hero and slot, level 1 picks the item, level 2 confirms.
    private void handleEquipInput() {
        if (menuLevel == 0) {
            if (keyInput.isPressed(16388)) {
                onKeyFeedback();
                needsRepaint = true;
                selectIndex--;
                if (selectIndex < 0) {
                    selectIndex = 2;
                }
            } else if (keyInput.isPressed(131328)) {
                onKeyFeedback();
                needsRepaint = true;
                selectIndex++;
                if (selectIndex > 2) {
                    selectIndex = 0;
                }
            } else if (keyInput.isPressed(32784)) {
                onKeyFeedback();
                needsRepaint = true;
                column--;
                if (column < 0) {
                    column = 0;
                    partyScroll--;
                    if (partyScroll < 0) {
                        // Wrapping left from the first hero lands on the last one. A party of 5
                        // gives column 2 and partyScroll 2 (hero 4). A party of 2 gives column 1
                        // and partyScroll 0.
                        column = 2 < party.getSize() - 1 ? 2 : party.getSize() - 1;
                        partyScroll = party.getSize() - 3 >= 0 ? party.getSize() - 3 : 0;
                    }
                }
                // The preview is rebuilt for the newly selected hero, and selectIndex returns to
                // the first slot.
                heroAnimation = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((Actor) party.get(partyScroll + column)).imageId, 2)).append(".j10").toString()));
                selectIndex = 0;
            } else if (keyInput.isPressed(65600)) {
                onKeyFeedback();
                needsRepaint = true;
                column++;
                // Past the third column or the last hero, the window scrolls instead. Scrolling
                // past the last full window wraps to the first hero.
                if (column > 2 || column > party.getSize() - 1) {
                    column = 2 < party.getSize() - 1 ? 2 : party.getSize() - 1;
                    partyScroll++;
                    if (partyScroll > party.getSize() - 3) {
                        column = 0;
                        partyScroll = 0;
                    }
                }
                heroAnimation = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((Actor) party.get(partyScroll + column)).imageId, 2)).append(".j10").toString()));
                selectIndex = 0;
            } else if (keyInput.isPressed(266272)) {
                onKeyFeedback();
                needsRepaint = true;
                menuLevel++;
                menuList = buildEquipList(selectIndex, (Hero) party.get(column + partyScroll));
                menuList.cursor = 0;
                subIndex = 0;
                // An equipment[] value above zero marks an occupied slot.
                if (((Hero) party.get(column + partyScroll)).equipment[selectIndex] > 0) {
                    // an occupied slot gets an "unequip" entry at the top
                    menuList.insert(0, new int[]{-100, 1});
                    // If there are other items, the cursor starts on the first of them rather than
                    // on the unequip entry.
                    if (menuList.getSize() > 1) {
                        menuList.cursor = 1;
                        subIndex = 1;
                    }
                }
                scrollTop = 0;
                // Loaded once and kept until the screen is left, where it is set to null.
                if (panelImage == null) {
                    panelImage = GameUtils.loadImage("/UI/ui_4.png");
                }
                frameCounter = 0;
            } else if (keyInput.isPressed(8192)) {
                onKeyFeedback();
                playCancelSound(menuLevel);
                tabIndex = 0;
                gameState = 15;
                selectIndex = 0;
                selectedHero = 0;
                partyScroll = 0;
                column = 0;
                heroAnimation = null;
                panelImage = null;
            }
        } else if (menuLevel == 1) {
            if (keyInput.isPressed(16388)) {
                onKeyFeedback();
                needsRepaint = true;
                subIndex--;
                if (subIndex < 0) {
                    // subIndex is the row in the visible window, and the list index is scrollTop +
                    // subIndex.
                    scrollTop--;
                    subIndex = 0;
                    if (scrollTop < 0) {
                        // Wrapping past the top shows the last page with the cursor on its last
                        // row. 7 items and 4 rows give scrollTop 3 and subIndex 3. 2 items give
                        // scrollTop 0 and subIndex 1.
                        scrollTop = menuList.getSize() - visibleRows;
                        if (scrollTop < 0) {
                            scrollTop = 0;
                        }
                        subIndex = visibleRows - 1;
                        if (subIndex >= menuList.getSize()) {
                            subIndex = menuList.getSize() - 1;
                            if (subIndex < 0) {
                                subIndex = 0;
                            }
                        }
                    }
                }
            } else if (keyInput.isPressed(131328)) {
                onKeyFeedback();
                needsRepaint = true;
                subIndex++;
                if (subIndex >= menuList.getSize()) {
                    subIndex = 0;
                } else if (subIndex >= visibleRows) {
                    scrollTop++;
                    subIndex = visibleRows - 1;
                    if (subIndex >= menuList.getSize()) {
                        subIndex = menuList.getSize() - 1;
                    }
                    // If the window would run past the end, the cursor wraps to the first item.
                    if (scrollTop + visibleRows > menuList.getSize()) {
                        scrollTop = 0;
                        subIndex = 0;
                    }
                }
            } else if (keyInput.isPressed(266272)) {
                onKeyFeedback();
                needsRepaint = true;
                if (menuList.getSize() != 0) {
                    // A negative id marks the unequip entry inserted at level 0.
                    if (((int[]) menuList.get(scrollTop + subIndex))[0] < 0) {
                        // unequip: the item goes back to the inventory
                        menuLevel--;
                        // Return the old piece before equip() runs, because equip() replaces
                        // equipment[selectIndex] and the old id could not be read afterwards.
                        addItem(((Hero) party.get(partyScroll + column)).equipment[selectIndex], 1);
                        // The slot goes in negated and shifted by one so that slot 0 is still
                        // negative: slot 0 gives -1, slot 2 gives -3.
                        equipmentTable.equip(-selectIndex - 1, (Hero) party.get(partyScroll + column));
                        // Pull the window back so the last page is full: 5 items with 4 page rows
                        // give scrollTop 1.
                        if (scrollTop + pageRows >= menuList.getSize() - 1) {
                            scrollTop = menuList.getSize() - pageRows;
                            if (scrollTop < 0) {
                                scrollTop = 0;
                            }
                        }
                        if (menuList.cursor >= menuList.getSize()) {
                            menuList.cursor = menuList.getSize() - 1;
                            if (menuList.cursor < 0) {
                                menuList.cursor = 0;
                            }
                        }
                        subIndex = menuList.cursor - scrollTop;
                        menuOffsets = new int[]{0, 0, 0, 0, 0};
                    } else if (equipmentTable.requiredLevel(((int[]) menuList.get(scrollTop + subIndex))[0]) <= ((Hero) party.get(column + partyScroll)).level) {
                        menuLevel--;
                        // An empty slot has nothing to return.
                        if (((Hero) party.get(partyScroll + column)).equipment[selectIndex] > 0) {
                            addItem(((Hero) party.get(partyScroll + column)).equipment[selectIndex], 1);
                        }
                        equipmentTable.equip(((int[]) menuList.get(subIndex + scrollTop))[0], (Hero) party.get(partyScroll + column));
                        removeItem(((int[]) menuList.get(subIndex + scrollTop))[0], 1);
                        menuList = buildEquipList(selectIndex, (Hero) party.get(column + partyScroll));
                        if (scrollTop + pageRows >= menuList.getSize() - 1) {
                            scrollTop = menuList.getSize() - pageRows;
                            if (scrollTop < 0) {
                                scrollTop = 0;
                            }
                        }
                        if (menuList.cursor >= menuList.getSize()) {
                            menuList.cursor = menuList.getSize() - 1;
                            if (menuList.cursor < 0) {
                                menuList.cursor = 0;
                            }
                        }
                        subIndex = menuList.cursor - scrollTop;
                        menuOffsets = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (keyInput.isPressed(8192)) {
                onKeyFeedback();
                needsRepaint = true;
                menuOffsets = null;
                menuAnimStep = 3;
                menuOffsets = new int[]{0, 0, 0, 0, 0};
            }
        } else if (menuLevel == 2) {
            if (keyInput.isPressed(266272)) {
                onKeyFeedback();
                needsRepaint = true;
                playConfirmSound(2);
                // Return the old piece first, because equip() replaces it.
                addItem(((Hero) party.get(partyScroll + column)).equipment[selectIndex], 1);
                equipmentTable.equip(((int[]) menuList.get(subIndex + scrollTop))[0], (Hero) party.get(partyScroll + column));
                removeItem(((int[]) menuList.get(subIndex + scrollTop))[0], 1);
                menuList = buildEquipList(selectIndex, (Hero) party.get(column + partyScroll));
                if (scrollTop + pageRows >= menuList.getSize() - 1) {
                    scrollTop = menuList.getSize() - pageRows;
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                if (menuList.cursor >= menuList.getSize()) {
                    menuList.cursor = menuList.getSize() - 1;
                    if (menuList.cursor < 0) {
                        menuList.cursor = 0;
                    }
                }
                subIndex = menuList.cursor - scrollTop;
                menuOffsets = new int[]{0, 0, 0, 0, 0};
            } else if (keyInput.isPressed(8192)) {
                onKeyFeedback();
                needsRepaint = true;
                playCancelSound(2);
                menuLevel--;
                menuOffsets = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Skill screen: browse heroes left/right and their skills up/down.
    private void handleSkillInput() {
        int i = 2;
        if (menuLevel == 0) {
            if (keyInput.isPressed(16388)) {
                onKeyFeedback();
                selectIndex--;
                if (selectIndex < 0) {
                    selectIndex = 0;
                    this.skillScroll--;
                    if (this.skillScroll < 0) {
                        // Wrapping above the first skill shows the last page. 7 skills and 5 rows
                        // give skillScroll 2 and row 4. With 3 skills the scroll stays 0 and the
                        // row is 2.
                        this.skillScroll = ((Hero) party.get(selectedHero)).skills.getSize() - skillRows;
                        selectIndex = skillRows - 1;
                        if (this.skillScroll < 0) {
                            this.skillScroll = 0;
                            selectIndex = ((Hero) party.get(selectedHero)).skills.getSize() - 1;
                        }
                    }
                }
                // A hero without skills keeps the previous description, since there is no entry to
                // read.
                if (((Hero) party.get(partyScroll + column)).skills != null && ((Hero) party.get(partyScroll + column)).skills.getSize() > 0) {
                    infoText.setText(skillTable.description(((int[]) ((Hero) party.get(partyScroll + column)).skills.get(this.skillScroll + selectIndex))[0]));
                    // Wrapped to screenWidth - 10, which is 166 pixels with the default width.
                    infoText.layout(medium, 1, screenWidth - 10, 50);
                }
            } else if (keyInput.isPressed(131328)) {
                onKeyFeedback();
                selectIndex++;
                if (selectIndex >= skillRows) {
                    selectIndex = skillRows - 1;
                    this.skillScroll++;
                    int scroll = this.skillScroll;
                    // Scrolling past the last skill wraps to the first.
                    if (skillRows + scroll > ((Hero) party.get(selectedHero)).skills.getSize()) {
                        this.skillScroll = 0;
                        selectIndex = 0;
                    }
                }
                // With fewer skills than rows, the cursor wraps before it reaches skillRows.
                if (selectIndex > ((Hero) party.get(selectedHero)).skills.getSize() - 1) {
                    selectIndex = 0;
                }
                if (((Hero) party.get(partyScroll + column)).skills != null && ((Hero) party.get(partyScroll + column)).skills.getSize() > 0) {
                    infoText.setText(skillTable.description(((int[]) ((Hero) party.get(partyScroll + column)).skills.get(this.skillScroll + selectIndex))[0]));
                    infoText.layout(medium, 1, screenWidth - 10, 50);
                }
            } else if (keyInput.isPressed(32784)) {
                onKeyFeedback();
                column--;
                if (column < 0) {
                    column = 0;
                    partyScroll--;
                    if (partyScroll < 0) {
                        // The same as min(2, party size - 1).
                        column = 2 >= party.getSize() - 1 ? party.getSize() - 1 : i;
                        partyScroll = party.getSize() - 3 >= 0 ? party.getSize() - 3 : 0;
                    }
                }
                // Up and down read skills through selectedHero, so it must follow the column
                // change.
                selectedHero = partyScroll + column;
                selectIndex = 0;
                this.skillScroll = 0;
                if (((Hero) party.get(partyScroll + column)).skills != null && ((Hero) party.get(partyScroll + column)).skills.getSize() > 0) {
                    infoText.setText(skillTable.description(((int[]) ((Hero) party.get(partyScroll + column)).skills.get(this.skillScroll + selectIndex))[0]));
                    infoText.layout(medium, 1, screenWidth - 10, 50);
                }
            } else if (keyInput.isPressed(65600)) {
                onKeyFeedback();
                column++;
                if (column > 2 || column > party.getSize() - 1) {
                    column = 2 >= party.getSize() - 1 ? party.getSize() - 1 : i;
                    partyScroll++;
                    if (partyScroll > party.getSize() - 3) {
                        column = 0;
                        partyScroll = 0;
                    }
                    if (party.getSize() < 3) {
                        partyScroll = 0;
                    }
                }
                selectedHero = partyScroll + column;
                selectIndex = 0;
                this.skillScroll = 0;
                if (((Hero) party.get(partyScroll + column)).skills != null && ((Hero) party.get(partyScroll + column)).skills.getSize() > 0) {
                    infoText.setText(skillTable.description(((int[]) ((Hero) party.get(partyScroll + column)).skills.get(this.skillScroll + selectIndex))[0]));
                    infoText.layout(medium, 1, screenWidth - 10, 50);
                }
            } else if (keyInput.isPressed(8192)) {
                onKeyFeedback();
                playCancelSound(menuLevel);
                gameState = 15;
                selectIndex = 0;
                partyScroll = 0;
                column = 0;
            }
        }
    }

    // Item screen: level 0 picks the item, level 1 picks use/sell, level 2 picks a target or a quantity.
    private void handleItemInput() {
        if (menuLevel == 0) {
            if ((keyState & 0x404) != 0) {
                onKeyFeedback();
                needsRepaint = true;
                if (menuList.getSize() > 0) {
                    menuList.cursor--;
                    if (menuList.cursor < 0) {
                        // Wrapping to the last item puts it on the bottom row: 9 items and 4 page
                        // rows give cursor 8 and scrollTop 5.
                        menuList.cursor = menuList.getSize() - 1;
                        scrollTop = menuList.cursor - pageRows + 1;
                    }
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                    if (menuList.cursor < scrollTop) {
                        scrollTop = menuList.cursor;
                    }
                    // selectIndex is the row on the page, and the item index is scrollTop +
                    // selectIndex.
                    selectIndex = menuList.cursor - scrollTop;
                }
            }
            if ((keyState & 0x4100) != 0) {
                onKeyFeedback();
                needsRepaint = true;
                if (menuList.getSize() > 0) {
                    menuList.cursor++;
                    if (menuList.cursor > menuList.getSize() - 1) {
                        menuList.cursor = 0;
                        scrollTop = 0;
                    }
                    // Keep the cursor on the page: cursor 6 with scrollTop 2 and 4 page rows moves
                    // scrollTop to 3.
                    if (menuList.cursor > scrollTop + pageRows - 1) {
                        scrollTop = menuList.cursor - pageRows + 1;
                    }
                    selectIndex = menuList.cursor - scrollTop;
                }
            } else if ((keyState & 0x810) != 0) {
                onKeyFeedback();
                needsRepaint = true;
                column--;
                if (column < 0) {
                    column = 2;
                }
                selectIndex = 0;
                menuList.cursor = 0;
                scrollTop = 0;
                // Columns 0..2 are categories. Column 0 reads itemTable and the others read
                // equipmentTable. loadItemCategory replaces menuList, which is why the cursor and
                // scroll are reset first.
                loadItemCategory(column);
                playSound(2);
            } else if ((keyState & 0x2040) != 0) {
                onKeyFeedback();
                needsRepaint = true;
                column++;
                if (column > 2) {
                    column = 0;
                }
                selectIndex = 0;
                menuList.cursor = 0;
                scrollTop = 0;
                loadItemCategory(column);
                playSound(2);
            } else if (!keyInput.isPressed(32) && !keyInput.isPressed(4096) && !keyInput.isPressed(262144)) {
                if (keyInput.isPressed(8192)) {
                    onKeyFeedback();
                    needsRepaint = true;
                    playCancelSound(menuLevel);
                    gameState = 15;
                    selectIndex = 0;
                    itemList.cursor = 0;
                    column = 0;
                    scrollTop = 0;
                    panelImage = null;
                }
            } else {
                onKeyFeedback();
                needsRepaint = true;
                playConfirmSound(menuLevel);
                // An empty category opens nothing, and the key is cleared so it is not handled
                // again.
                if (menuList.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                subIndex = 0;
                menuLevel++;
            }
        } else if (menuLevel == 1) {
            if ((keyState & 0x404) != 0) {
                onKeyFeedback();
                subIndex--;
                if (subIndex < 0) {
                    subIndex = 1;
                }
                playSound(2);
            } else if ((keyState & 0x4100) != 0) {
                subIndex++;
                if (subIndex > 1) {
                    subIndex = 0;
                }
                onKeyFeedback();
                playSound(2);
            } else if (keyInput.isPressed(8192)) {
                playCancelSound(menuLevel);
                onKeyFeedback();
                menuLevel--;
                subIndex = 0;
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                playConfirmSound(menuLevel);
                if (menuList.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                menuLevel++;
                targetIndex = 0;
                if (column == 0) {
                    targetList = this.party;
                    if (subIndex == 0) {
                        // items 16..25 cannot be used from this menu
                        if (((int[]) menuList.get(menuList.cursor))[0] >= 16 && ((int[]) menuList.get(menuList.cursor))[0] <= 25) {
                            targetList = null;
                            menuLevel--;
                        }
                        // item 26 acts on the whole party at once
                        if (((int[]) menuList.get(menuList.cursor))[0] == 26) {
                            int i = 0;
                            for (int k = 0; k < this.party.getSize(); k++) {
                                if (((Hero) this.party.get(k)).level == 30) {
                                    i = 1;
                                }
                            }
                            // If any hero is at level 30, tip 6 is shown instead of using the
                            // item. Once isTipShown(6) is true, the item is used regardless.
                            if (i != 0 && !isTipShown(6)) {
                                tipId = 6;
                                tipVisible = true;
                                menuLevel--;
                                openTip(gameState);
                            } else {
                                ItemTable itemTable = GameCore.itemTable;
                                ObjectList party = this.party;
                                for (int k = 0; k < party.getSize(); k++) {
                                    itemTable.use(26, (Hero) party.get(k));
                                }
                                // This leaves level 2 for level 1. The decrement below drops to
                                // level 0 once the last 26 is gone.
                                menuLevel--;
                                removeItem(26, 1);
                                // The last item in the list was used up, so move the cursor back
                                // one row and pull the page up.
                                if (menuList.getSize() <= menuList.cursor) {
                                    scrollTop = menuList.getSize() - pageRows;
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    menuList.cursor = menuList.cursor == 0 ? 0 : menuList.cursor - 1;
                                }
                                // If the cursor no longer points at item 26, its stack is gone and
                                // the menu falls back to the item list.
                                if (((int[]) menuList.get(menuList.cursor))[0] != 26) {
                                    scrollTop = menuList.getSize() - pageRows;
                                    if (scrollTop < 0) {
                                        scrollTop = 0;
                                    }
                                    menuLevel--;
                                }
                            }
                        }
                    } else if (subIndex == 0 && GameCore.itemTable.price(((int[]) menuList.get(menuList.cursor))[0]) < 0) {
                        targetList = null;
                        menuLevel--;
                    }
                } else {
                    // Equipment targets are only the heroes that canEquip() accepts, so targetList
                    // can be empty. The confirm path checks for that.
                    targetList = new ObjectList();
                    for (int i = 0; i < this.party.getSize(); i++) {
                        if (equipmentTable.canEquip(((int[]) menuList.get(menuList.cursor))[0], (Hero) this.party.get(i))) {
                            targetList.add((Hero) this.party.get(i));
                        }
                    }
                    // Selling a piece with a negative price goes back to level 1 instead of
                    // opening the prompt.
                    if (subIndex != 0 && subIndex == 1 && equipmentTable.price(((int[]) menuList.get(menuList.cursor))[0]) < 0) {
                        targetList = null;
                        menuLevel--;
                    }
                }
            }
        } else if (menuLevel == 2) {
            // Keys count only while the target prompt (promptState 2) or the quantity prompt
            // (quantityState 1) is open. Otherwise they are cleared so they cannot act after the
            // prompt closes.
            if (promptState != 2 && !quantityMode || quantityMode && quantityState != 1) {
                keyInput.reset();
                return;
            }
            if ((keyState & 0x404) != 0) {
                onKeyFeedback();
                if (quantityMode) {
                    // up raises the quantity by ten
                    if (this.quantity == ((int[]) menuList.get(menuList.cursor))[1]) {
                        // At the cap only the units are kept: owning 23 with quantity 23 gives 3,
                        // and owning 20 gives 0, which becomes 1 below.
                        this.quantity %= 10;
                    } else {
                        this.quantity += 10;
                        // Going past the owned amount or past 99 wraps to 1: owning 15 with
                        // quantity 7 gives 17, so 1.
                        if (this.quantity > ((int[]) menuList.get(menuList.cursor))[1] || this.quantity > 99) {
                            this.quantity = 1;
                        }
                    }
                    if (this.quantity == 0) {
                        this.quantity = 1;
                    }
                } else {
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = targetList.getSize() - 1;
                    }
                }
                playSound(2);
            } else if ((keyState & 0x4100) != 0) {
                onKeyFeedback();
                if (quantityMode) {
                    // down lowers the quantity by ten
                    if (this.quantity < 10) {
                        this.quantity = ((int[]) menuList.get(menuList.cursor))[1];
                        if (this.quantity > 99) {
                            this.quantity = 99;
                        }
                    } else {
                        this.quantity -= 10;
                    }
                    if (this.quantity == 0) {
                        this.quantity = 1;
                    }
                } else {
                    targetIndex++;
                    if (targetIndex >= targetList.getSize()) {
                        targetIndex = 0;
                    }
                }
                playSound(2);
            } else if ((keyState & 0x810) != 0) {
                onKeyFeedback();
                if (quantityMode) {
                    this.quantity--;
                    // Going below 1 wraps to the largest allowed value, which is 99 or the owned
                    // amount if that is smaller.
                    if (this.quantity <= 0) {
                        this.quantity = 99;
                        if (this.quantity > ((int[]) menuList.get(menuList.cursor))[1]) {
                            this.quantity = ((int[]) menuList.get(menuList.cursor))[1];
                        }
                    }
                }
                playSound(2);
            } else if ((keyState & 0x2040) != 0) {
                onKeyFeedback();
                if (quantityMode) {
                    this.quantity++;
                    // Going past 99 or the owned amount wraps to 1, so the quantity stays in
                    // 1..min(99, owned).
                    if (this.quantity > 99 || this.quantity > ((int[]) menuList.get(menuList.cursor))[1]) {
                        this.quantity = 1;
                    }
                }
                playSound(2);
            } else if (keyInput.isPressed(8192)) {
                playCancelSound(menuLevel);
                onKeyFeedback();
                targetIndex = 0;
                if (!quantityMode) {
                    promptState = 3;
                } else {
                    quantityState = 2;
                }
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                onKeyFeedback();
                // The prompt is closed before acting, so the returns below leave it closed unless
                // they set promptState back to 2.
                if (!quantityMode) {
                    promptState = 3;
                } else {
                    quantityState = 2;
                }
                actionDone = true;
                playConfirmSound(menuLevel);
                if (subIndex == 1) {
                    // selling: the money is added for the chosen quantity
                    if (column != 0 && equipmentTable.price(((int[]) menuList.get(menuList.cursor))[0]) > 0 || column == 0 && GameCore.itemTable.price(((int[]) menuList.get(menuList.cursor))[0]) > 0) {
                        if (column == 0) {
                            int amount = this.quantity;
                            // Sale value is price times quantity divided by ten, truncated: price
                            // 35 and quantity 3 give 105 / 10 = 10.
                            addItem(-1, GameCore.itemTable.price(((int[]) menuList.get(menuList.cursor))[0]) * amount / 10);
                            removeItem(((int[]) menuList.get(menuList.cursor))[0], this.quantity);
                        } else {
                            int amount = this.quantity;
                            addItem(-1, equipmentTable.price(((int[]) menuList.get(menuList.cursor))[0]) * amount / 10);
                            removeItem(((int[]) menuList.get(menuList.cursor))[0], this.quantity);
                        }
                        loadItemCategory(column);
                        quantityState = 0;
                        menuLevel = 0;
                        clampItemCursor();
                        // Pull the page up so it does not end past the shortened list.
                        if (scrollTop + pageRows > menuList.getSize()) {
                            scrollTop = menuList.getSize() - pageRows;
                            if (scrollTop < 0) {
                                scrollTop = 0;
                                return;
                            }
                        }
                        return;
                    }
                } else {
                    // No hero can take the piece, so the prompt closes without using anything.
                    if (targetList.getSize() <= 0) {
                        targetIndex = 0;
                        promptState = 3;
                        return;
                    }
                    if (column == 0) {
                        int maxed;
                        // item 27 needs a skill below level 10 other than skill 29
                        if (((int[]) menuList.get(menuList.cursor))[0] == 27) {
                            maxed = 1;
                            for (int k = 0; k < ((Hero) targetList.get(targetIndex)).skills.getSize(); k++) {
                                if (((int[]) ((Hero) targetList.get(targetIndex)).skills.get(k))[1] < 10
                                        && ((int[]) ((Hero) targetList.get(targetIndex)).skills.get(k))[0] != 29) {
                                    maxed = 0;
                                }
                            }
                        } else {
                            maxed = 1;
                        }
                        // Only item 27 stops here, and only when every skill is at 10 or above or
                        // is skill 29. promptState 2 keeps the target prompt open and nothing is
                        // used.
                        if ((((int[]) menuList.get(menuList.cursor))[0] != 27 || maxed != 0) && ((int[]) menuList.get(menuList.cursor))[0] == 27) {
                            promptState = 2;
                            return;
                        }
                        GameCore.itemTable.use(((int[]) menuList.get(menuList.cursor))[0], (Hero) targetList.get(targetIndex));
                        removeItem(((int[]) menuList.get(menuList.cursor))[0], 1);
                        loadItemCategory(column);
                        if (scrollTop + pageRows > menuList.getSize()) {
                            scrollTop = menuList.getSize() - pageRows;
                            if (scrollTop < 0) {
                                menuList.cursor = 0;
                                scrollTop = 0;
                            }
                        }
                    } else if (equipmentTable.requiredLevel(((int[]) menuList.get(menuList.cursor))[0]) <= ((Hero) targetList.get(targetIndex)).level) {
                        // Read the slot before equip() replaces it, so the piece taken off can be
                        // returned.
                        int previous = ((Hero) targetList.get(targetIndex)).equippedIn(equipmentTable.slotOf(((int[]) menuList.get(menuList.cursor))[0]));
                        equipmentTable.equip(((int[]) menuList.get(menuList.cursor))[0], (Hero) targetList.get(targetIndex));
                        removeItem(((int[]) menuList.get(menuList.cursor))[0], 1);
                        // the replaced piece goes back to the inventory
                        if (previous >= 100 && previous <= 200) {
                            addItem(previous, 1);
                        }
                        loadItemCategory(column);
                    } else {
                        promptState = 2;
                    }
                }
                // Whether or not anything was used, the cursor is pulled back inside the list.
                clampItemCursor();
            }
        }
        keyInput.reset();
    }

    // Keeps the item cursor inside the list after it has shrunk.
    private void clampItemCursor() {
        if (selectIndex + scrollTop >= menuList.getSize() || menuList.cursor >= menuList.getSize()) {
            // Step back one row, then pull selectIndex up until it lands on an item. With 5 items
            // left, scrollTop 2 and selectIndex 3 become scrollTop 1 and cursor 4.
            scrollTop--;
            if (scrollTop < 0) {
                scrollTop = 0;
            }
            while (selectIndex + scrollTop >= menuList.getSize() && menuList.getSize() > 0) {
                selectIndex--;
            }
            if (menuList.getSize() == 0) {
                scrollTop = 0;
                selectIndex = 0;
            }
        }
        // After this the cursor and the page row agree again.
        menuList.cursor = scrollTop + selectIndex;
    }
}
