package dream;

import com.game.actor.BattleUnit;
import com.game.actor.AttributeTable;
import com.game.actor.Hero;
import com.game.actor.SkillTable;
import com.game.actor.ActionTable;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import com.a.a.image.TextLayout;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Holds the tables shared through statics and handles input for the equipment, skill and item
 * menus.
 */
public final class GameCore extends Canvas implements Runnable {

    // Equipment screen: level 0 picks hero and slot, level 1 picks the item, level 2 confirms.
    private void handleEquipInput() {
        if (dialogState == 0) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                dirty = true;
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 2;
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                dirty = true;
                selectedItem++;
                if (selectedItem > 2) {
                    selectedItem = 0;
                }
            } else if (keyInput.isPressed(32784)) {
                resetTimer();
                dirty = true;
                viewY--;
                if (viewY < 0) {
                    viewY = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // Wrapping left from the first hero lands on the last one. A party of 5
                        // gives column 2 and listOffset 2 (hero 4). A party of 2 gives column 1
                        // and listOffset 0.
                        viewY = 2 < equippedItems.getSize() - 1 ? 2 : equippedItems.getSize() - 1;
                        listOffset = equippedItems.getSize() - 3 >= 0 ? equippedItems.getSize() - 3 : 0;
                    }
                }
                // The preview is rebuilt for the newly selected hero, and selectedItem returns to
                // the first slot.
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) equippedItems.get(listOffset + viewY)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                dirty = true;
                viewY++;
                // Past the third column or the last hero, the window scrolls instead. Scrolling
                // past the last full window wraps to the first hero.
                if (viewY > 2 || viewY > equippedItems.getSize() - 1) {
                    viewY = 2 < equippedItems.getSize() - 1 ? 2 : equippedItems.getSize() - 1;
                    listOffset++;
                    if (listOffset > equippedItems.getSize() - 3) {
                        viewY = 0;
                        listOffset = 0;
                    }
                }
                heroAnim = new AnimationPlayer(new Sprite(new StringBuffer().append("/hero/")
                        .append(padNumber(((BattleUnit) equippedItems.get(listOffset + viewY)).unitId, 2)).append(".j10").toString()));
                selectedItem = 0;
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                dialogState++;
                visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                visibleItems.scratch3 = 0;
                listCursor = 0;
                // A pendingIds[] value above zero marks an occupied slot.
                if (((Hero) equippedItems.get(viewY + listOffset)).pendingIds[selectedItem] > 0) {
                    // an occupied slot gets an "unequip" entry at the top
                    visibleItems.insert(0, new int[]{-100, 1});
                    // If there are other items, the cursor starts on the first of them rather than
                    // on the unequip entry.
                    if (visibleItems.getSize() > 1) {
                        visibleItems.scratch3 = 1;
                        listCursor = 1;
                    }
                }
                tabOffset = 0;
                // Loaded once and kept until the screen is left, where it is set to null.
                if (background == null) {
                    background = GameUtils.loadImage("/UI/ui_4.png");
                }
                frameCounter = 0;
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                markFlagB(dialogState);
                viewX = 0;
                gameState = 15;
                selectedItem = 0;
                menuState = 0;
                listOffset = 0;
                viewY = 0;
                heroAnim = null;
                background = null;
            }
        } else if (dialogState == 1) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                dirty = true;
                listCursor--;
                if (listCursor < 0) {
                    // listCursor is the row in the visible window, and the list index is
                    // tabOffset + listCursor.
                    tabOffset--;
                    listCursor = 0;
                    if (tabOffset < 0) {
                        // Wrapping past the top shows the last page with the cursor on its last
                        // row. 7 items and 4 rows give tabOffset 3 and listCursor 3. 2 items give
                        // tabOffset 0 and listCursor 1.
                        tabOffset = visibleItems.getSize() - visibleRows;
                        if (tabOffset < 0) {
                            tabOffset = 0;
                        }
                        listCursor = visibleRows - 1;
                        if (listCursor >= visibleItems.getSize()) {
                            listCursor = visibleItems.getSize() - 1;
                            if (listCursor < 0) {
                                listCursor = 0;
                            }
                        }
                    }
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                dirty = true;
                listCursor++;
                if (listCursor >= visibleItems.getSize()) {
                    listCursor = 0;
                } else if (listCursor >= visibleRows) {
                    tabOffset++;
                    listCursor = visibleRows - 1;
                    if (listCursor >= visibleItems.getSize()) {
                        listCursor = visibleItems.getSize() - 1;
                    }
                    // If the window would run past the end, the cursor wraps to the first item.
                    if (tabOffset + visibleRows > visibleItems.getSize()) {
                        tabOffset = 0;
                        listCursor = 0;
                    }
                }
            } else if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() != 0) {
                    // A negative id marks the unequip entry inserted at level 0.
                    if (((int[]) visibleItems.get(tabOffset + listCursor))[0] < 0) {
                        // unequip: the item goes back to the inventory
                        dialogState--;
                        // Return the old piece before applyTo() runs, because applyTo() replaces
                        // pendingIds[selectedItem] and the old id could not be read afterwards.
                        addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                        // The slot goes in negated and shifted by one so that slot 0 is still
                        // negative: slot 0 gives -1, slot 2 gives -3.
                        attributeTable.applyTo(-selectedItem - 1, (Hero) equippedItems.get(listOffset + viewY));
                        // Pull the window back so the last page is full: 5 items with 4 page rows
                        // give tabOffset 1.
                        if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                            }
                        }
                        if (visibleItems.scratch3 >= visibleItems.getSize()) {
                            visibleItems.scratch3 = visibleItems.getSize() - 1;
                            if (visibleItems.scratch3 < 0) {
                                visibleItems.scratch3 = 0;
                            }
                        }
                        listCursor = visibleItems.scratch3 - tabOffset;
                        cardWidths = new int[]{0, 0, 0, 0, 0};
                    } else if (attributeTable.getSlot(((int[]) visibleItems.get(tabOffset + listCursor))[0]) <= ((Hero) equippedItems.get(viewY + listOffset)).rank) {
                        dialogState--;
                        // An empty slot has nothing to return.
                        if (((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem] > 0) {
                            addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                        }
                        attributeTable.applyTo(((int[]) visibleItems.get(listCursor + tabOffset))[0], (Hero) equippedItems.get(listOffset + viewY));
                        reduceItemCount(((int[]) visibleItems.get(listCursor + tabOffset))[0], 1);
                        visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                        if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                            }
                        }
                        if (visibleItems.scratch3 >= visibleItems.getSize()) {
                            visibleItems.scratch3 = visibleItems.getSize() - 1;
                            if (visibleItems.scratch3 < 0) {
                                visibleItems.scratch3 = 0;
                            }
                        }
                        listCursor = visibleItems.scratch3 - tabOffset;
                        cardWidths = new int[]{0, 0, 0, 0, 0};
                    }
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                cardWidths = null;
                cursorTab = 3;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            }
        } else if (dialogState == 2) {
            if (keyInput.isPressed(266272)) {
                resetTimer();
                dirty = true;
                markFlagA(2);
                // Return the old piece first, because applyTo() replaces it.
                addPoints(((Hero) equippedItems.get(listOffset + viewY)).pendingIds[selectedItem], 1);
                attributeTable.applyTo(((int[]) visibleItems.get(listCursor + tabOffset))[0], (Hero) equippedItems.get(listOffset + viewY));
                reduceItemCount(((int[]) visibleItems.get(listCursor + tabOffset))[0], 1);
                visibleItems = collectItems(selectedItem, (Hero) equippedItems.get(viewY + listOffset));
                if (tabOffset + itemsPerPage >= visibleItems.getSize() - 1) {
                    tabOffset = visibleItems.getSize() - itemsPerPage;
                    if (tabOffset < 0) {
                        tabOffset = 0;
                    }
                }
                if (visibleItems.scratch3 >= visibleItems.getSize()) {
                    visibleItems.scratch3 = visibleItems.getSize() - 1;
                    if (visibleItems.scratch3 < 0) {
                        visibleItems.scratch3 = 0;
                    }
                }
                listCursor = visibleItems.scratch3 - tabOffset;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                dirty = true;
                markFlagB(2);
                dialogState--;
                cardWidths = new int[]{0, 0, 0, 0, 0};
            }
        }
    }

    // Skill screen: browse heroes left/right and their skills up/down.
    private void handleSkillInput() {
        int i = 2;
        if (dialogState == 0) {
            if (keyInput.isPressed(16388)) {
                resetTimer();
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = 0;
                    this.groupSize--;
                    if (this.groupSize < 0) {
                        // Wrapping above the first skill shows the last page. 7 skills and 5 rows
                        // give groupSize 2 and row 4. With 3 skills the scroll stays 0 and the
                        // row is 2.
                        this.groupSize = ((Hero) equippedItems.get(menuState)).skills.getSize() - slotLimit;
                        selectedItem = slotLimit - 1;
                        if (this.groupSize < 0) {
                            this.groupSize = 0;
                            selectedItem = ((Hero) equippedItems.get(menuState)).skills.getSize() - 1;
                        }
                    }
                }
                // A hero without skills keeps the previous description, since there is no entry to
                // read.
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    // Wrapped to panelWidth - 10, which is 166 pixels with the default width.
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(131328)) {
                resetTimer();
                selectedItem++;
                if (selectedItem >= slotLimit) {
                    selectedItem = slotLimit - 1;
                    this.groupSize++;
                    int scroll = this.groupSize;
                    // Scrolling past the last skill wraps to the first.
                    if (slotLimit + scroll > ((Hero) equippedItems.get(menuState)).skills.getSize()) {
                        this.groupSize = 0;
                        selectedItem = 0;
                    }
                }
                // With fewer skills than rows, the cursor wraps before it reaches slotLimit.
                if (selectedItem > ((Hero) equippedItems.get(menuState)).skills.getSize() - 1) {
                    selectedItem = 0;
                }
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(32784)) {
                resetTimer();
                viewY--;
                if (viewY < 0) {
                    viewY = 0;
                    listOffset--;
                    if (listOffset < 0) {
                        // The same as min(2, party size - 1).
                        viewY = 2 >= equippedItems.getSize() - 1 ? equippedItems.getSize() - 1 : i;
                        listOffset = equippedItems.getSize() - 3 >= 0 ? equippedItems.getSize() - 3 : 0;
                    }
                }
                // Up and down read skills through menuState, so it must follow the column
                // change.
                menuState = listOffset + viewY;
                selectedItem = 0;
                this.groupSize = 0;
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(65600)) {
                resetTimer();
                viewY++;
                if (viewY > 2 || viewY > equippedItems.getSize() - 1) {
                    viewY = 2 >= equippedItems.getSize() - 1 ? equippedItems.getSize() - 1 : i;
                    listOffset++;
                    if (listOffset > equippedItems.getSize() - 3) {
                        viewY = 0;
                        listOffset = 0;
                    }
                    if (equippedItems.getSize() < 3) {
                        listOffset = 0;
                    }
                }
                menuState = listOffset + viewY;
                selectedItem = 0;
                this.groupSize = 0;
                if (((Hero) equippedItems.get(listOffset + viewY)).skills != null && ((Hero) equippedItems.get(listOffset + viewY)).skills.getSize() > 0) {
                    textBox.setText(actionTable.getDescription(((int[]) ((Hero) equippedItems.get(listOffset + viewY)).skills.get(this.groupSize + selectedItem))[0]));
                    textBox.wrapText(font, 1, panelWidth - 10, 50);
                }
            } else if (keyInput.isPressed(8192)) {
                resetTimer();
                markFlagB(dialogState);
                gameState = 15;
                selectedItem = 0;
                listOffset = 0;
                viewY = 0;
            }
        }
    }

    // Item screen: level 0 picks the item, level 1 picks use/sell, level 2 picks a target or a quantity.
    private void handleItemInput() {
        if (dialogState == 0) {
            if ((counterB & 0x404) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.scratch3--;
                    if (visibleItems.scratch3 < 0) {
                        // Wrapping to the last item puts it on the bottom row: 9 items and 4 page
                        // rows give cursor 8 and tabOffset 5.
                        visibleItems.scratch3 = visibleItems.getSize() - 1;
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    if (tabOffset < 0) {
                        tabOffset = 0;
                    }
                    if (visibleItems.scratch3 < tabOffset) {
                        tabOffset = visibleItems.scratch3;
                    }
                    // selectedItem is the row on the page, and the item index is tabOffset +
                    // selectedItem.
                    selectedItem = visibleItems.scratch3 - tabOffset;
                }
            }
            if ((counterB & 0x4100) != 0) {
                resetTimer();
                dirty = true;
                if (visibleItems.getSize() > 0) {
                    visibleItems.scratch3++;
                    if (visibleItems.scratch3 > visibleItems.getSize() - 1) {
                        visibleItems.scratch3 = 0;
                        tabOffset = 0;
                    }
                    // Keep the cursor on the page: cursor 6 with tabOffset 2 and 4 page rows moves
                    // tabOffset to 3.
                    if (visibleItems.scratch3 > tabOffset + itemsPerPage - 1) {
                        tabOffset = visibleItems.scratch3 - itemsPerPage + 1;
                    }
                    selectedItem = visibleItems.scratch3 - tabOffset;
                }
            } else if ((counterB & 0x810) != 0) {
                resetTimer();
                dirty = true;
                viewY--;
                if (viewY < 0) {
                    viewY = 2;
                }
                selectedItem = 0;
                visibleItems.scratch3 = 0;
                tabOffset = 0;
                // Columns 0..2 are categories. Column 0 reads skillTable and the others read
                // attributeTable. applyCategory replaces visibleItems, which is why the cursor and
                // scroll are reset first.
                applyCategory(viewY);
                setState2(2);
            } else if ((counterB & 0x2040) != 0) {
                resetTimer();
                dirty = true;
                viewY++;
                if (viewY > 2) {
                    viewY = 0;
                }
                selectedItem = 0;
                visibleItems.scratch3 = 0;
                tabOffset = 0;
                applyCategory(viewY);
                setState2(2);
            } else if (!keyInput.isPressed(32) && !keyInput.isPressed(4096) && !keyInput.isPressed(262144)) {
                if (keyInput.isPressed(8192)) {
                    resetTimer();
                    dirty = true;
                    markFlagB(dialogState);
                    gameState = 15;
                    selectedItem = 0;
                    playerItems.scratch3 = 0;
                    viewY = 0;
                    tabOffset = 0;
                    background = null;
                }
            } else {
                resetTimer();
                dirty = true;
                markFlagA(dialogState);
                // An empty category opens nothing, and the key is cleared so it is not handled
                // again.
                if (visibleItems.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                listCursor = 0;
                dialogState++;
            }
        } else if (dialogState == 1) {
            if ((counterB & 0x404) != 0) {
                resetTimer();
                listCursor--;
                if (listCursor < 0) {
                    listCursor = 1;
                }
                setState2(2);
            } else if ((counterB & 0x4100) != 0) {
                listCursor++;
                if (listCursor > 1) {
                    listCursor = 0;
                }
                resetTimer();
                setState2(2);
            } else if (keyInput.isPressed(8192)) {
                markFlagB(dialogState);
                resetTimer();
                dialogState--;
                listCursor = 0;
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                markFlagA(dialogState);
                if (visibleItems.getSize() == 0) {
                    keyInput.reset();
                    return;
                }
                dialogState++;
                itemCursor = 0;
                if (viewY == 0) {
                    candidates = this.equippedItems;
                    if (listCursor == 0) {
                        // items 16..25 cannot be used from this menu
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] >= 16 && ((int[]) visibleItems.get(visibleItems.scratch3))[0] <= 25) {
                            candidates = null;
                            dialogState--;
                        }
                        // item 26 acts on the whole party at once
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] == 26) {
                            int i = 0;
                            for (int k = 0; k < this.equippedItems.getSize(); k++) {
                                if (((Hero) this.equippedItems.get(k)).rank == 30) {
                                    i = 1;
                                }
                            }
                            // If any hero is at level 30, tip 6 is shown instead of using the
                            // item. Once isChargeValid(6) is true, the item is used regardless.
                            if (i != 0 && !isChargeValid(6)) {
                                chargeIndex = 6;
                                showing = true;
                                dialogState--;
                                setState(gameState);
                            } else {
                                SkillTable itemTable = GameCore.skillTable;
                                ObjectList party = this.equippedItems;
                                for (int k = 0; k < party.getSize(); k++) {
                                    itemTable.applyEffect(26, (Hero) party.get(k));
                                }
                                // This leaves level 2 for level 1. The decrement below drops to
                                // level 0 once the last 26 is gone.
                                dialogState--;
                                reduceItemCount(26, 1);
                                // The last item in the list was used up, so move the cursor back
                                // one row and pull the page up.
                                if (visibleItems.getSize() <= visibleItems.scratch3) {
                                    tabOffset = visibleItems.getSize() - itemsPerPage;
                                    if (tabOffset < 0) {
                                        tabOffset = 0;
                                    }
                                    visibleItems.scratch3 = visibleItems.scratch3 == 0 ? 0 : visibleItems.scratch3 - 1;
                                }
                                // If the cursor no longer points at item 26, its stack is gone and
                                // the menu falls back to the item list.
                                if (((int[]) visibleItems.get(visibleItems.scratch3))[0] != 26) {
                                    tabOffset = visibleItems.getSize() - itemsPerPage;
                                    if (tabOffset < 0) {
                                        tabOffset = 0;
                                    }
                                    dialogState--;
                                }
                            }
                        }
                    } else if (listCursor == 0 && GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                } else {
                    // Equipment targets are only the heroes that matchesTarget() accepts, so
                    // candidates can be empty. The confirm path checks for that.
                    candidates = new ObjectList();
                    for (int i = 0; i < this.equippedItems.getSize(); i++) {
                        if (attributeTable.matchesTarget(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) this.equippedItems.get(i))) {
                            candidates.add((Hero) this.equippedItems.get(i));
                        }
                    }
                    // Selling a piece with a negative price goes back to level 1 instead of
                    // opening the prompt.
                    if (listCursor != 0 && listCursor == 1 && attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) < 0) {
                        candidates = null;
                        dialogState--;
                    }
                }
            }
        } else if (dialogState == 2) {
            // Keys count only while the target prompt (cursorItem 2) or the quantity prompt
            // (activeFocus 1) is open. Otherwise they are cleared so they cannot act after the
            // prompt closes.
            if (cursorItem != 2 && !paintedOnce || paintedOnce && activeFocus != 1) {
                keyInput.reset();
                return;
            }
            if ((counterB & 0x404) != 0) {
                resetTimer();
                if (paintedOnce) {
                    // up raises the quantity by ten
                    if (this.hoveredIndex == ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                        // At the cap only the units are kept: owning 23 with quantity 23 gives 3,
                        // and owning 20 gives 0, which becomes 1 below.
                        this.hoveredIndex %= 10;
                    } else {
                        this.hoveredIndex += 10;
                        // Going past the owned amount or past 99 wraps to 1: owning 15 with
                        // quantity 7 gives 17, so 1.
                        if (this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1] || this.hoveredIndex > 99) {
                            this.hoveredIndex = 1;
                        }
                    }
                    if (this.hoveredIndex == 0) {
                        this.hoveredIndex = 1;
                    }
                } else {
                    itemCursor--;
                    if (itemCursor < 0) {
                        itemCursor = candidates.getSize() - 1;
                    }
                }
                setState2(2);
            } else if ((counterB & 0x4100) != 0) {
                resetTimer();
                if (paintedOnce) {
                    // down lowers the quantity by ten
                    if (this.hoveredIndex < 10) {
                        this.hoveredIndex = ((int[]) visibleItems.get(visibleItems.scratch3))[1];
                        if (this.hoveredIndex > 99) {
                            this.hoveredIndex = 99;
                        }
                    } else {
                        this.hoveredIndex -= 10;
                    }
                    if (this.hoveredIndex == 0) {
                        this.hoveredIndex = 1;
                    }
                } else {
                    itemCursor++;
                    if (itemCursor >= candidates.getSize()) {
                        itemCursor = 0;
                    }
                }
                setState2(2);
            } else if ((counterB & 0x810) != 0) {
                resetTimer();
                if (paintedOnce) {
                    this.hoveredIndex--;
                    // Going below 1 wraps to the largest allowed value, which is 99 or the owned
                    // amount if that is smaller.
                    if (this.hoveredIndex <= 0) {
                        this.hoveredIndex = 99;
                        if (this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                            this.hoveredIndex = ((int[]) visibleItems.get(visibleItems.scratch3))[1];
                        }
                    }
                }
                setState2(2);
            } else if ((counterB & 0x2040) != 0) {
                resetTimer();
                if (paintedOnce) {
                    this.hoveredIndex++;
                    // Going past 99 or the owned amount wraps to 1, so the quantity stays in
                    // 1..min(99, owned).
                    if (this.hoveredIndex > 99 || this.hoveredIndex > ((int[]) visibleItems.get(visibleItems.scratch3))[1]) {
                        this.hoveredIndex = 1;
                    }
                }
                setState2(2);
            } else if (keyInput.isPressed(8192)) {
                markFlagB(dialogState);
                resetTimer();
                itemCursor = 0;
                if (!paintedOnce) {
                    cursorItem = 3;
                } else {
                    activeFocus = 2;
                }
            } else if (keyInput.isPressed(4096) || keyInput.isPressed(32) || keyInput.isPressed(262144)) {
                resetTimer();
                // The prompt is closed before acting, so the returns below leave it closed unless
                // they set cursorItem back to 2.
                if (!paintedOnce) {
                    cursorItem = 3;
                } else {
                    activeFocus = 2;
                }
                flashing = true;
                markFlagA(dialogState);
                if (listCursor == 1) {
                    // selling: the money is added for the chosen quantity
                    if (viewY != 0 && attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) > 0 || viewY == 0 && GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) > 0) {
                        if (viewY == 0) {
                            int amount = this.hoveredIndex;
                            // Sale value is price times quantity divided by ten, truncated: price
                            // 35 and quantity 3 give 105 / 10 = 10.
                            addPoints(-1, GameCore.skillTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], this.hoveredIndex);
                        } else {
                            int amount = this.hoveredIndex;
                            addPoints(-1, attributeTable.getCategory(((int[]) visibleItems.get(visibleItems.scratch3))[0]) * amount / 10);
                            reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], this.hoveredIndex);
                        }
                        applyCategory(viewY);
                        activeFocus = 0;
                        dialogState = 0;
                        clampItemCursor();
                        // Pull the page up so it does not end past the shortened list.
                        if (tabOffset + itemsPerPage > visibleItems.getSize()) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                tabOffset = 0;
                                return;
                            }
                        }
                        return;
                    }
                } else {
                    // No hero can take the piece, so the prompt closes without using anything.
                    if (candidates.getSize() <= 0) {
                        itemCursor = 0;
                        cursorItem = 3;
                        return;
                    }
                    if (viewY == 0) {
                        int maxed;
                        // item 27 needs a skill below level 10 other than skill 29
                        if (((int[]) visibleItems.get(visibleItems.scratch3))[0] == 27) {
                            maxed = 1;
                            for (int k = 0; k < ((Hero) candidates.get(itemCursor)).skills.getSize(); k++) {
                                if (((int[]) ((Hero) candidates.get(itemCursor)).skills.get(k))[1] < 10
                                        && ((int[]) ((Hero) candidates.get(itemCursor)).skills.get(k))[0] != 29) {
                                    maxed = 0;
                                }
                            }
                        } else {
                            maxed = 1;
                        }
                        // Only item 27 stops here, and only when every skill is at 10 or above or
                        // is skill 29. cursorItem 2 keeps the target prompt open and nothing is
                        // used.
                        if ((((int[]) visibleItems.get(visibleItems.scratch3))[0] != 27 || maxed != 0) && ((int[]) visibleItems.get(visibleItems.scratch3))[0] == 27) {
                            cursorItem = 2;
                            return;
                        }
                        GameCore.skillTable.applyEffect(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], 1);
                        applyCategory(viewY);
                        if (tabOffset + itemsPerPage > visibleItems.getSize()) {
                            tabOffset = visibleItems.getSize() - itemsPerPage;
                            if (tabOffset < 0) {
                                visibleItems.scratch3 = 0;
                                tabOffset = 0;
                            }
                        }
                    } else if (attributeTable.getSlot(((int[]) visibleItems.get(visibleItems.scratch3))[0]) <= ((Hero) candidates.get(itemCursor)).rank) {
                        // Read the slot before applyTo() replaces it, so the piece taken off can be
                        // returned.
                        int previous = ((Hero) candidates.get(itemCursor)).getPendingId(attributeTable.getTargetKind(((int[]) visibleItems.get(visibleItems.scratch3))[0]));
                        attributeTable.applyTo(((int[]) visibleItems.get(visibleItems.scratch3))[0], (Hero) candidates.get(itemCursor));
                        reduceItemCount(((int[]) visibleItems.get(visibleItems.scratch3))[0], 1);
                        // the replaced piece goes back to the inventory
                        if (previous >= 100 && previous <= 200) {
                            addPoints(previous, 1);
                        }
                        applyCategory(viewY);
                    } else {
                        cursorItem = 2;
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
        if (selectedItem + tabOffset >= visibleItems.getSize() || visibleItems.scratch3 >= visibleItems.getSize()) {
            // Step back one row, then pull selectedItem up until it lands on an item. With 5 items
            // left, tabOffset 2 and selectedItem 3 become tabOffset 1 and cursor 4.
            tabOffset--;
            if (tabOffset < 0) {
                tabOffset = 0;
            }
            while (selectedItem + tabOffset >= visibleItems.getSize() && visibleItems.getSize() > 0) {
                selectedItem--;
            }
            if (visibleItems.getSize() == 0) {
                tabOffset = 0;
                selectedItem = 0;
            }
        }
        // After this the cursor and the page row agree again.
        visibleItems.scratch3 = tabOffset + selectedItem;
    }
}
