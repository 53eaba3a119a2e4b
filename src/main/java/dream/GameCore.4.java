package dream;

import com.game.actor.ActionTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import com.game.engine.display.BaseCanvas;
import com.game.engine.display.GameFont;
import com.game.engine.display.GameGraphics;
import com.game.engine.display.GameImage;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.game.engine.image.ResourceCache;
import com.a.a.image.TextLayout;
import com.game.script.TalkScreen;
import com.game.engine.storage.DataStore;
import com.game.world.GameMap;
import com.game.world.Monster;
import java.io.IOException;
import java.lang.reflect.Array;

public final class GameCore extends BaseCanvas implements Runnable {
    public static GameGraphics graphics;
    private static GameImage iconSheet;
    public static AnimationPlayer effectAnimation;
    public static GameImage effectImage;
    private static GameImage faceImage;
    public static GameImage faceImage2;
    private static int dialogStep;
    public static boolean inTransition;
    public static boolean followHero;
    public static GameImage uiImage2;
    public static ActionTable itemNames;
    public static ObjectList playerItems;
    private static boolean loadConfirmed;
    public static String[][] mapTable;
    private static boolean dialogFlag;
    public static GameMap battleMap;
    public static KeyInput keyInput;
    public static TextLayout textBox; // 文本框
    private static boolean pauseActive;
    public static TalkScreen battleState;
    private static int animStep;
    private static int animX;
    private static int animY;
    private static int animW;
    private static int animH;
    public static boolean running;
    private static int saveMode;
    private static byte[] chargeData;
    public static boolean fastMode = false;
    public static GameFont font = GameFont.get(0, 0, 8);
    public static int panelWidth = 176;
    private static int[] laneIndexes = {0, 1, 2, 3};
    public static boolean hintShown = true;
    public static int state;
    public static int effectType;
    private boolean reverseSlide;
    private int slideX;
    private int selectedItem;
    public GameImage slotSheet; // 背包格子图片
    private GameImage background;
    private GameImage panelImage;
    public ObjectList cachedItems;
    public Hero player;
    public ObjectList entries;
    public ObjectList monsterList;
    private AnimationPlayer heroAnim;
    public ObjectList equippedItems; // 装备列表
    private int listOffset;
    private byte loadPhase;
    private boolean saveMenuOpen;
    private boolean loadMenuOpen;
    public boolean battleActive;
    public int nextScreen;
    private boolean fastAnimation;
    private int[] presetUnits;
    private int[] presetIds;
    private int menuStage;
    private int slideIndex;
    private boolean slideActive;
    private boolean pauseMenuShown;
    private GameImage overlayImage;
    public boolean animatingMessage;
    public boolean exitRequested2;
    private int damageTimer;
    public int scrollOffset;
    private int scrollOffset2;
    public boolean gameOver;
    private byte[][] chargeTable;
    private String saveHeader;
    private String[][] saveEntries;
    public int menuCursor;
    public int activeTab;
    private int slideSteps = 3;
    private int itemWidth = GameCore.spriteSizes[GameCore.sizeGroup][GameCore.sizeIndex];
    private int itemGap = 1;
    private int slideStart = (320 - itemWidth) / 2;
    private int slideEnd = (320 - GameCore.laneIndexes.length * itemWidth - (GameCore.laneIndexes.length - 1) * itemGap) / 2;
    private int rowY = (240 - slotHeight) / 2;
    private int dialogScroll = 0;
    private boolean musicEnabled;
    public int frameTick;
    public BattleScene battleRenderer;

	/**
	 * Opens the "GTSCharge" store. On first run it writes the record layout below; on later runs
	 * it reads that layout back by fixed record ids, so the write order and the read ids must
	 * change together. If anything throws, the fields keep whatever was assigned before the
	 * failure.
	 */
	private void loadSaveFile(String key, byte[][] chargeRows, String[][] rows, int mode, int version) {
		chargeTable = chargeRows;
		saveEntries = rows;
		long now = System.currentTimeMillis();
		// Whole days since the epoch, e.g. 1,728,000,000,000 ms / 86,400,000 = day 20,000.
		int nowB = (int) (now / 1000L / 60L / 60L / 24L);							// 以天为单位
		byte[] b = new byte[5];
			
		try {
			DataStore file = DataStore.open("GTSCharge", true);
			// Only an empty store takes this path. Records are numbered from 1 in the order they
			// are added below.
			if(file.recordCount() <= 0) {									// 第一次运行, 写入初始记录
				nowB = nowB - 3000;											// 把时间改早3000天
				// With day 20,000 this gives nowB 17,000 and v 16,999.
				int v = nowB - 1;
				
				// Four bytes per row: row i fills offsets 4i to 4i+3, so every row needs at least
				// four bytes. Byte 1 is not copied.
				chargeData = new byte[chargeRows.length << 2];
				
				for (int i = 0; i < chargeRows.length; i++) {
					chargeData[(i << 2) + 0] = chargeRows[i][0];
					chargeData[(i << 2) + 1] = 0x00;						// 第1字节设为0
					chargeData[(i << 2) + 2] = chargeRows[i][2];
					chargeData[(i << 2) + 3] = chargeRows[i][3];
				}
				
				file.addRecord(chargeData, 0, chargeData.length);			// 记录1
				b[4] = 0x00;
				// Big-endian day number in bytes 0 to 3; byte 4 starts at zero.
				b[3] = (byte) (v);
				b[2] = (byte) (v >> 8);
				b[1] = (byte) (v >> 16);
				b[0] = (byte) (v >>> 24);									// 不含符号位
				file.addRecord(b, 0, b.length);								// 记录2
				
				saveHeader = "" + (now);
				byte[] bytes = saveHeader.getBytes();
				file.addRecord(bytes, 0, bytes.length);						// 记录3
				
				now = System.currentTimeMillis();
				bytes = ("" + (now)).getBytes();
				file.addRecord(bytes, 0, bytes.length);						// 记录4
				
				// Re-read after the earlier writes, so this is today's real day with no 3000-day
				// shift.
				nowB = (int) (now / 1000L / 60L / 60L / 24L);
				b = new byte[4];
				b[3] = (byte) (nowB);
				b[2] = (byte) (nowB >> 8);
				b[1] = (byte) (nowB >> 16);
				b[0] = (byte) (nowB >>> 24);								// 不含符号位
				file.addRecord(b, 0, b.length);								// 记录5
				
				// The count fits in one signed byte. The read side uses it as an array size, so
				// more than 127 entries cannot be rebuilt.
				b = new byte[] { (byte) saveEntries.length, 0 };
				file.addRecord(b, 0, b.length);								// 记录6: 条目数
				
				// Entry i sits at records 7+2i and 8+2i, e.g. entry 2 at records 11 and 12.
				for (int i = 0; i < saveEntries.length; i++) {				// 记录7起, 每条目两条记录
					b = saveEntries[i][0].getBytes();
					file.addRecord(b, 0, b.length);
					
					b = saveEntries[i][1].getBytes();
					file.addRecord(b, 0, b.length);
				}
				
			} else {						// 已有记录, 读出
				// On this path the rows passed in are replaced by what the store holds;
				// chargeTable still keeps the argument.
				chargeData = file.getRecord(1);

				byte[] time2 = file.getRecord(2);
				
				if (time2[4] <= 3000) { 				
					time2[4] += 1;				
					file.setRecord(2, time2, 0, time2.length);				
				}

				byte[] time = file.getRecord(3);
				String wrapF = new String(time);
				saveHeader = wrapF.substring(0, time.length);

				// A two-column table with as many rows as record 6 says.
				int[] dims = { file.getRecord(6)[0], 2 };
				saveEntries = (String[][]) Array.newInstance(String.class, dims);
				for (int i = 0; i < saveEntries.length; i++) {
					time = file.getRecord(7 + (i << 1));
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					saveEntries[i][0] = wrapF;
					
					time = file.getRecord(7 + (i << 1) + 1);
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					saveEntries[i][1] = wrapF;
				}
			}
			
			file.close();
		} catch (Exception exception) {
		}
	}
    
    private static void drawFrame(boolean isDark) {
        if (isDark) {
        	GameUtils.fillRectAlpha(graphics, 0, 0, 240, 320, battleMap.tintColor, battleMap.alphaLevel);
        }
    }
    
	/**
	 * 1001 in the first slot means no preset units, so movesArr must not be empty. Both arrays are
	 * kept as passed.
	 */
	private void setStageData(boolean isBoss, int[] movesArr, int[] enemyIds) {
        fastAnimation = isBoss;
        if(movesArr[0] == 1001) {
            presetUnits = null;
        } else { 	
        	presetUnits = movesArr; 
        }
        
        presetIds = enemyIds; 
        state = 12;
        battleRenderer.debugMode = isBoss;
	}

    /**
     * Linear tween from the start rect (startX, startY, endX, endY) to (totalX, totalY, type,
     * sumY). Multiplying before dividing keeps precision; cycle must not be zero. animStep is
     * static, so only one tween may run at a time. The drawn steps run from 0 to cycle-1, so with
     * cycle 4 from 0 to 100 the x values are 0, 25, 50, 75.
     */
    private boolean stepTween(int index, int cycle, int startX, int startY, int endX, int endY, int totalX, int totalY, int type, int sumY) {
        boolean done = false;
        animX = (totalX - startX) *  animStep/ cycle + startX;
        animY = (totalY - startY) *  animStep/ cycle + startY;
        animW = (type - endX) *  animStep/ cycle + endX;
        animH = (sumY - endY) *  animStep/ cycle + endY;
        drawMenuItem(animX, animY, animW, animH);
        animStep++;
        
        if (animStep >= cycle) {
        	animStep = 0; 
            done = true;
        } 
        return done; 
	}
    
    /**
     * Ignored while any overlay, message, battle or pending exit is active.
     */
    private void handleInput() {
        if (gameOver || saveMenuOpen || animatingMessage || battleActive || exitRequested2) {
        	return;
        }
 
        movement: {
	        if(keyInput.isPressed(512)) {
	        	System.out.println("9 --2");
	        	if (!hintShown) {
	        		break movement;
	        	}
	            // Turning free movement on needs charge 5. Without it the exit effect is raised
	            // and the current state re-entered.
	            if (!followHero) { 
	                if(!isChargeValid(5)) {
	                	exitRequested2 = true;
	                	effectType = 5; 
	                	setState(state);
	                	break movement;
	                }
	            	followHero = true;
	            	player.onDamaged(17);
	            	// Entering free mode reveals every entry and resets sprite 12 to 0.
	            	for (int k = 0; k < entries.getSize(); k++) {
	            		((BattleUnit) entries.get(k)).isHidden = false;
	            		if(((BattleUnit) entries.get(k)).spriteId == 12) {
	            			((BattleUnit) entries.get(k)).spriteId = 0;
	            		}
	            	}
	            } else if (isOnTile()) {
	                followHero = false;
	                player.onDamaged(0);
	            }
	        }
	        
	        if (followHero) {
	        	// 方向键直接移动, 限制在地图内
	        	if (keyInput.isDown(131328)) {
	        		this.damageTimer--;
	                this.player.cooldown = 0;
	                if (this.player.screenY + 8 >= this.battleMap.mapHeightPx) {
	                    this.player.screenY = this.battleMap.mapHeightPx;
	                } else {
	                    this.player.screenY += 8;
	                }
	        	} else if (keyInput.isDown(16388)) {
	        		this.damageTimer--;
	                this.player.cooldown = 3;
	                if ((this.player.screenY - this.player.animation.randomAnimOffset(3)) - 8 + 5 <= -16) {
	                    this.player.screenY = this.player.animation.randomAnimOffset(3) - 16;
	                } else {
	                	this.player.screenY -= 8;
	                }
	        	} else if (keyInput.isDown(32784)) {
	        		this.damageTimer--;
	                this.player.cooldown = 1;
	                if (this.player.screenX - this.player.animation.randomAnimDelay(1) / 2 - 8 <= 0) {
	                    this.player.screenX = this.player.animation.randomAnimDelay(1) / 2;
	                } else {
	                	this.player.screenX -= 8;
	                }
	        	} else if (keyInput.isDown(65600)) {
	        		this.damageTimer--;
	                this.player.cooldown = 2;
	                // With mapWidthPx 320 and a delay of 16, x stops at 312.
	                if (this.player.screenX + this.player.animation.randomAnimDelay(2) / 2 + 8 >= this.battleMap.mapWidthPx) {
	                    this.player.screenX = this.battleMap.mapWidthPx - this.player.animation.randomAnimDelay(2) / 2;
	                } else {
	                	this.player.screenX += 8;
	                }
	        	}
	        	this.player.onDamaged(17);
	        } else {
		        // 正常行走
	        	if (keyInput.isDown(131328) || keyInput.isDown(131072)) {
		            walk(0);
		        } else if (keyInput.isDown(16388) || keyInput.isDown(16384)) {
		            walk(3);
		        } else if (keyInput.isDown(32784)) {
		        	walk(1);
		        } else if (keyInput.isDown(65600)) {
		        	walk(2);
		        } else {
		            // Sprite 14 keeps its pose when no key is held.
		            if (this.player.spriteId != 14) {
		            	this.player.onDamaged(0);
		            }
		        }
	        }
        }

        // Only a check; nothing happens when charge 6 is valid.
        if (keyInput.isPressed(1)) {
        	if(!isChargeValid(6)) {
        		effectType = 6;
        		exitRequested2 = true;
            	setState(state);
        	}
        } 
        
        if (keyInput.isPressed(32)) {
        	if (animatingMessage) {
            	return;
            }
        	
            // Only the first hidden entry is handled, since every branch returns. Flag 15 with a
            // name casts the entry to Monster, so such entries must be monsters.
            for (int k = 0; k < entries.getSize(); k++) {
                if (((BattleUnit) entries.get(k)).isHidden) {
                	switch(((BattleUnit) entries.get(k)).targetFlag) {
            			case 15:
            				if(((BattleUnit) entries.get(k)).displayName != null) {
            					battleState.startScene(((Monster) this.entries.get(k)).frames[0]);
            					animatingMessage = true;
            					return;
            				} else {
            					setSelectedIndex(k);
            					return;
            				}
        				case 22:
        					if(!isChargeValid(7)) {
        						exitRequested2 = true;
        						effectType = 7; 
        						setState(state);
					        	return;
        					} else {
        						setSelectedIndex(k);
    							return;
        					}
            			default:
            				this.setSelectedIndex(k);
        				return;
                	}
                }
            }
            
        } else if(keyInput.isPressed(266272)) {
        	// 进入菜单
			state = 16;
			pauseMenuShown = false;
			menuCursor = 0; 
			inTransition = true;  
			
			if(uiImage2 == null) { 
				uiImage2 = GameUtils.loadImage("/UI/ui_1.png");
			}
		} else if(keyInput.isPressed(8192)) {
            state = 15;  
            menuCursor = 0; 
            inTransition = true;    
            
            reverseSlide = true;
            slideActive = true; 
            dialogStep = 0;
            
	    	uiImage2 = GameUtils.loadImage("/UI/ui_1.png");
	    	faceImage = GameUtils.loadImage("/face/image.png"); 
	    	faceImage2 = GameUtils.loadImage("/face/face_mini.png"); 
	    	
	    	slotSheet = GameUtils.loadImage("/UI/ui_3.png");

	    	heroAnim = player.animation;
		} else {  
            boolean touched = false;
            
            // Contact is skipped in free mode. Only the first active monster within 14 is taken;
            // patrolId -2 marks it for dialog.
            if(monsterList != null && !followHero) { 
            	for (int k = 0; k < monsterList.getSize(); k++) { 
                    if (!((Monster) monsterList.get(k)).wandering && !((Monster) monsterList.get(k)).resting) { 
                        if (GameUtils.approxDistance(
                        		player.screenX, player.screenY, ((BattleUnit) monsterList.get(k)).screenX,
                                ((BattleUnit) monsterList.get(k)).screenY) <= 14) {
                        	((Monster) monsterList.get(k)).startWander();
                        	((Monster) monsterList.get(k)).hidden = true;

                        	if(((Monster) monsterList.get(k)).patrolId == -2) {
                        		dialogFlag = true; 
                        	} else {
                        		dialogFlag = false; 
                        	}
                        	touched = true; 
                            break;
                        }
                    }
                }
            }

            if (touched) {        				// 靠近怪物时触发
	            nextScreen = 2;					
	            startTransition(0, 0, 0, false);
            }
        }
	}

    /**
     * Column 1 is the map id and the last column the image name. Returns null on no match or a
     * load failure.
     */
    private static GameImage loadMapImage() {
        try {
            for (int i = 0; i < mapTable.length; i++) {
                if (GameMap.currentMapId.equals(mapTable[i][1])) {
                    return GameImage.fromResource("/" + mapTable[i][mapTable[i].length - 1] + ".png");
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    private void releaseResources() {
        slotSheet = null;
        uiImage2 = null;
        iconSheet = null;
        effectAnimation = null;
        effectImage = null;
        panelImage = null;
        battleMap.release();
        for (int i = 0; i < entries.getSize(); i++) {
            ((BattleUnit) entries.get(i)).animation = null;
        }
        for (int i = 0; i < monsterList.getSize(); i++) {
            ((BattleUnit) monsterList.get(i)).animation = null;
        }
        player.animation = null;
        heroAnim = null;
        ResourceCache.clear();
        System.gc();
    }

    // 分阶段加载: 先释放旧资源, 再载入新场景
    private void updateLoading() throws IOException {
        drawLoadingScreen();
        switch (loadPhase) {
            case 1:
                loadPhase = 24;
                break;
            case 25:
                releaseResources();
                loadPhase = 49;
                break;
            case 50:
                loadSceneResources();
                loadPhase = 99;
                break;
            case 100:
                loadPhase = 0;
                state = 2;
                break;
            default:
                break;
        }
        loadPhase++;
    }

    /**
     * Column 2 holds the level; returns 0 when the map is not listed.
     */
    private static int findMapLevel() {
        int level = 0;
        for (int i = 0; i < mapTable.length; i++) {
            if (mapTable[i][1].equals(GameMap.currentMapId)) {
                level = Integer.parseInt(mapTable[i][2]);
                break;
            }
        }
        return level;
    }

    /**
     * Runs only at menu stage 1 with no exit pending; the cursor wraps at both ends. Entries are
     * matched by label text, so their order may change but their text may not. Several entries
     * also accept charge 11.
     */
    private void handlePauseMenu() throws IOException {
        boolean on = true;
        if (!exitRequested2 && menuStage == 1) {
            if (keyInput.isPressed(16388)) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = GameText.pauseMenu.length - 1;
                }
            } else if (keyInput.isPressed(131328)) {
                menuCursor++;
                if (menuCursor >= GameText.pauseMenu.length) {
                    menuCursor = 0;
                }
            } else if (keyInput.isPressed(266272)) {
                playConfirmSound(0);
                if (GameText.pauseMenu[menuCursor].equals("\u6b63\u7248\u6fc0\u6d3b")) {
                    if (!isChargeValid(10)) {
                        exitRequested2 = true;
                        effectType = 10;
                        setState(state);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u589e\u503c\u5957\u9910")) {
                    if (!isChargeValid(11)) {
                        exitRequested2 = true;
                        effectType = 11;
                        setState(state);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u53cc\u500d\u7ecf\u9a8c")) {
                    if (!isChargeValid(2) && !isChargeValid(11)) {
                        exitRequested2 = true;
                        effectType = 2;
                        setState(state);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u56db\u500d\u6389\u7387")) {
                    if (!isChargeValid(3) && !isChargeValid(11)) {
                        exitRequested2 = true;
                        effectType = 3;
                        setState(state);
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u5373\u65f6\u5b58\u6863")) {
                    if (!isChargeValid(1) && !isChargeValid(11)) {
                        exitRequested2 = true;
                        effectType = 1;
                        setState(state);
                    } else {
                        selectedItem = 0;
                        openSaveScreen();
                        saveMode = 1;
                    }
                } else if (GameText.pauseMenu[menuCursor].equals("\u6e38\u620f\u97f3\u4e50")) {
                    // on is always true, so this just flips the flag.
                    musicEnabled = musicEnabled ? false : on;
                    applyMusicSetting();
                } else if (GameText.pauseMenu[menuCursor].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    selectedItem = 0;
                    openSaveScreen();
                    // Set after openSaveScreen so the screen opens in load mode.
                    saveMenuOpen = false;
                    loadMenuOpen = true;
                    loadConfirmed = false;
                    pauseActive = false;
                } else if (GameText.pauseMenu[menuCursor].equals("\u9000\u51fa\u6e38\u620f")) {
                    nextScreen = 6;
                    startTransition(0, 0, 0, false);
                    menuStage = 2;
                    inTransition = false;
                    pauseActive = false;
                }
            } else if (keyInput.isPressed(8192)) {
                playCancelSound(0);
                menuStage = 2;
                inTransition = false;
            }
        }
    }
    
    /**
     * With reverseSlide true the slots open: the row moves left 16 px per frame to slideEnd, then
     * spreads over slideSteps frames. With it false they close, then the state switches to 10. If
     * itemWidth were 40, slideStart is 140 and slideEnd is (320-160-3)/2 = 78, so the move takes
     * four frames (124, 108, 92, then clamped to 78).
     */
    private void drawSlide() { 
    	battleMap.render(graphics);
    	
    	if(slideActive) {
    		if(reverseSlide) { 
        		switch(dialogStep) { 
        			case 0: 
        				 slideX = slideStart; 
        				 slideIndex = 0; 
        				 dialogStep++;
        				 break;
        			case 1: 
        				 slideX -= 16;
        				 if(slideX <= slideEnd) {
        					 slideX = slideEnd;
        					 dialogStep++;
        				 }
        				 break;
        			case 2: 
        				 slideIndex++;
        				 if(slideIndex >= slideSteps) {
        					 slideActive = false;
        					 dialogStep = 0; 
        				 } 
	        			 break;
        			default:
        				 break;
        		}
        	} else {
        		switch(dialogStep) {
        			case 0:
        				 slideX = slideEnd; 
        				 slideIndex = slideSteps;
        				 dialogStep++; 
        				 break;
        			case 1: 
	        			 slideIndex--;
	        			 if(slideIndex <= 0) {
	        				 dialogStep++; 
	        				 slideIndex = 0; 
	        			 } 
	        			 break;
        			case 2:
        				slideX = slideStart;
        				slideActive = false;
        				inTransition = false;
        				
        				state = 10;		// 立即切换状态
        				uiImage2 = null; 
        				dialogStep = 0;
	        		    return; 
        			default:
        				break;
        		}
        	}
    		// Drawn from the last lane down so lower lanes paint on top. slideIndex 0 stacks every
    		// slot at slideX; slideSteps gives full spacing.
    		for (int nowEle = laneIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		drawSlotFrame(nowEle, rowY, slideX + (itemWidth * nowEle + (nowEle - 1) * itemGap) * slideIndex / slideSteps, false); 
        	}
        } else {
        	for (int nowEle = laneIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		int v = itemWidth * nowEle + (nowEle - 1) * itemGap + slideEnd; 
        		drawSlotFrame(nowEle, rowY, v, menuCursor == nowEle); 
        	} 
        }
	}

	// 背包菜单
    private void handleMenuSelect() {
    	// The four entries 0 to 3 match the four slot lanes drawn by drawSlide.
    	if(slideActive) {			// 如果在移动则禁止控制
    		return;
    	}
    	
    	if (keyInput.isPressed(16388)) {
    		menuCursor--;
    		if(menuCursor < 0) {
    			menuCursor = 3;						// 回到最后一项
    		}
    	} else if (keyInput.isPressed(131328)) {
    		menuCursor++;
    		if(menuCursor > 3) { 						// 回到第一项
    			menuCursor = 0; 
    		}
    	} else if (keyInput.isPressed(266272)) {
    		switch (menuCursor) {
    			case 0:
    				selectedItem = 0; 
    				state = 17;
    				heroAnim = player.animation;
    			break; 
    			case 1:
    				state = 18;
    				listOffset = 0; 
    				dialogScroll = 0; 
    				activeTab = 0; 
					selectedItem = 0; 
    				equippedItems.scratch3 = 0; 
    				scrollOffset2 = 0;
    				dialogScroll = 0;
    				
    				// Reads the first equipped entry as a Hero; a description is set only when it
    				// has skills.
    				if(((Hero) equippedItems.get(0)).skills != null &&
    						((Hero) equippedItems.get(0)).skills.getSize() != 0) {
	    				textBox.setText(itemNames.getDescription(((int[])((Hero) equippedItems.get(0)).skills.get(0))[0]));
	    			   	textBox.wrapText(font, 1, panelWidth - 10, 50);
    				}
    			break; 
    			case 2:
    				drawTitle(); 
    					
    				state = 19;
    				cachedItems = playerItems;
    				faceImage2 = GameUtils.loadImage("/face/face_mini.png"); 
    				background = GameUtils.loadImage("/UI/ui_4.png"); 
    				scrollOffset = 0;
    				selectedItem = 0; 
    				cachedItems.scratch3 = 0;
    			break;
    			case 3:
    				state = 20;
    			break;
    			default:
    			break;
    		}	
    		
    		drawTitle();
        } else if(keyInput.isPressed(8192)) {
        	// Starts the closing slide; drawSlide then switches to state 10.
        	reverseSlide = false; 
        	slideActive = true;  
        	
        	menuCursor = 0; 
        	slotSheet = null; 
        	faceImage = null; 
        	faceImage2 = null; 
        	BattleScene.backImage = null; 
        }
	}
	
}
