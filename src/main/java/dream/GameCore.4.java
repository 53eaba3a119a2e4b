package dream;

import com.game.actor.ActionTable;
import com.game.actor.BattleUnit;
import com.game.actor.Hero;
import com.game.battle.BattleScene;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.a.a.image.AnimationPlayer;
import com.a.a.image.GameUtils;
import com.a.a.image.KeyInput;
import com.a.a.image.ObjectList;
import com.a.a.image.Sprite;
import com.a.a.image.TextLayout;
import com.game.script.TalkScreen;
import javax.microedition.rms.RecordStore;
import com.game.world.GameMap;
import com.game.world.Monster;
import java.io.IOException;
import java.lang.reflect.Array;

public final class GameCore extends Canvas implements Runnable {

	/**
	 * Opens the "GTSCharge" store. On first run it writes the record layout below; on later runs
	 * it reads that layout back by fixed record ids, so the write order and the read ids must
	 * change together. If anything throws, the fields keep whatever was assigned before the
	 * failure.
	 */
	private void loadSaveFile(String key, byte[][] chargeRows, String[][] rows, int mode, int version) {
		recordData = chargeRows;
		chargeLabels = rows;
		long now = System.currentTimeMillis();
		// Whole days since the epoch, e.g. 1,728,000,000,000 ms / 86,400,000 = day 20,000.
		int nowB = (int) (now / 1000L / 60L / 60L / 24L);							// 以天为单位
		byte[] b = new byte[5];
			
		try {
			RecordStore file = RecordStore.openRecordStore("GTSCharge", true);
			// Only an empty store takes this path. Records are numbered from 1 in the order they
			// are added below.
			if(file.getNumRecords() <= 0) {									// 第一次运行, 写入初始记录
				nowB = nowB - 3000;											// 把时间改早3000天
				// With day 20,000 this gives nowB 17,000 and v 16,999.
				int v = nowB - 1;
				
				// Four bytes per row: row i fills offsets 4i to 4i+3, so every row needs at least
				// four bytes. Byte 1 is not copied.
				saveBuffer = new byte[chargeRows.length << 2];
				
				for (int i = 0; i < chargeRows.length; i++) {
					saveBuffer[(i << 2) + 0] = chargeRows[i][0];
					saveBuffer[(i << 2) + 1] = 0x00;						// 第1字节设为0
					saveBuffer[(i << 2) + 2] = chargeRows[i][2];
					saveBuffer[(i << 2) + 3] = chargeRows[i][3];
				}
				
				file.addRecord(saveBuffer, 0, saveBuffer.length);			// 记录1
				b[4] = 0x00;
				// Big-endian day number in bytes 0 to 3; byte 4 starts at zero.
				b[3] = (byte) (v);
				b[2] = (byte) (v >> 8);
				b[1] = (byte) (v >> 16);
				b[0] = (byte) (v >>> 24);									// 不含符号位
				file.addRecord(b, 0, b.length);								// 记录2
				
				chargeText = "" + (now);
				byte[] bytes = chargeText.getBytes();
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
				b = new byte[] { (byte) chargeLabels.length, 0 };
				file.addRecord(b, 0, b.length);								// 记录6: 条目数
				
				// Entry i sits at records 7+2i and 8+2i, e.g. entry 2 at records 11 and 12.
				for (int i = 0; i < chargeLabels.length; i++) {				// 记录7起, 每条目两条记录
					b = chargeLabels[i][0].getBytes();
					file.addRecord(b, 0, b.length);
					
					b = chargeLabels[i][1].getBytes();
					file.addRecord(b, 0, b.length);
				}
				
			} else {						// 已有记录, 读出
				// On this path the rows passed in are replaced by what the store holds;
				// recordData still keeps the argument.
				saveBuffer = file.getRecord(1);

				byte[] time2 = file.getRecord(2);
				
				if (time2[4] <= 3000) { 				
					time2[4] += 1;				
					file.setRecord(2, time2, 0, time2.length);				
				}

				byte[] time = file.getRecord(3);
				String wrapF = new String(time);
				chargeText = wrapF.substring(0, time.length);

				// A two-column table with as many rows as record 6 says.
				int[] dims = { file.getRecord(6)[0], 2 };
				chargeLabels = (String[][]) Array.newInstance(String.class, dims);
				for (int i = 0; i < chargeLabels.length; i++) {
					time = file.getRecord(7 + (i << 1));
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					chargeLabels[i][0] = wrapF;
					
					time = file.getRecord(7 + (i << 1) + 1);
					wrapF = new String(time);
					wrapF = wrapF.substring(0, time.length);
					chargeLabels[i][1] = wrapF;
				}
			}
			
			file.closeRecordStore();
		} catch (Exception exception) {
		}
	}
    
    private static void drawMapOverlay(boolean isDark) {
        if (isDark) {
        	GameUtils.fillRectAlpha(screenGraphics, 0, 0, 240, 320, gameMap.color, gameMap.opacity);
        }
    }
    
	/**
	 * 1001 in the first slot means no preset units, so movesArr must not be empty. Both arrays are
	 * kept as passed.
	 */
	private void setStageData(boolean isBoss, int[] movesArr, int[] enemyIds) {
        fastAnimation = isBoss;
        if(movesArr[0] == 1001) {
            pathX = null;
        } else { 	
        	pathX = movesArr; 
        }
        
        pathY = enemyIds; 
        gameState = 12;
        renderer.debugMode = isBoss;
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
        drawPanel(animX, animY, animW, animH);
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
        if (chargeVisible || busy || showMap || battleActive || showing) {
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
	            if (!needsRepaint) { 
	                if(!isChargeValid(5)) {
	                	showing = true;
	                	chargeIndex = 5; 
	                	setState(gameState);
	                	break movement;
	                }
	            	needsRepaint = true;
	            	player.onDamaged(17);
	            	// Entering free mode reveals every entry and resets sprite 12 to 0.
	            	for (int k = 0; k < entries.getSize(); k++) {
	            		((BattleUnit) entries.get(k)).isHidden = false;
	            		if(((BattleUnit) entries.get(k)).spriteId == 12) {
	            			((BattleUnit) entries.get(k)).spriteId = 0;
	            		}
	            	}
	            } else if (isOnTile()) {
	                needsRepaint = false;
	                player.onDamaged(0);
	            }
	        }
	        
	        if (needsRepaint) {
	        	// 方向键直接移动, 限制在地图内
	        	if (keyInput.isDown(131328)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 0;
	                if (this.player.screenY + 8 >= this.gameMap.mapPixelHeight) {
	                    this.player.screenY = this.gameMap.mapPixelHeight;
	                } else {
	                    this.player.screenY += 8;
	                }
	        	} else if (keyInput.isDown(16388)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 3;
	                if ((this.player.screenY - this.player.animation.randomAnimOffset(3)) - 8 + 5 <= -16) {
	                    this.player.screenY = this.player.animation.randomAnimOffset(3) - 16;
	                } else {
	                	this.player.screenY -= 8;
	                }
	        	} else if (keyInput.isDown(32784)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 1;
	                if (this.player.screenX - this.player.animation.randomAnimDelay(1) / 2 - 8 <= 0) {
	                    this.player.screenX = this.player.animation.randomAnimDelay(1) / 2;
	                } else {
	                	this.player.screenX -= 8;
	                }
	        	} else if (keyInput.isDown(65600)) {
	        		this.stepsLeft--;
	                this.player.cooldown = 2;
	                // With mapWidthPx 320 and a delay of 16, x stops at 312.
	                if (this.player.screenX + this.player.animation.randomAnimDelay(2) / 2 + 8 >= this.gameMap.mapPixelWidth) {
	                    this.player.screenX = this.gameMap.mapPixelWidth - this.player.animation.randomAnimDelay(2) / 2;
	                } else {
	                	this.player.screenX += 8;
	                }
	        	}
	        	this.player.onDamaged(17);
	        } else {
		        // 正常行走
	        	if (keyInput.isDown(131328) || keyInput.isDown(131072)) {
		            stepHero(0);
		        } else if (keyInput.isDown(16388) || keyInput.isDown(16384)) {
		            stepHero(3);
		        } else if (keyInput.isDown(32784)) {
		        	stepHero(1);
		        } else if (keyInput.isDown(65600)) {
		        	stepHero(2);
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
        		chargeIndex = 6;
        		showing = true;
            	setState(gameState);
        	}
        } 
        
        if (keyInput.isPressed(32)) {
        	if (showMap) {
            	return;
            }
        	
            // Only the first hidden entry is handled, since every branch returns. Flag 15 with a
            // name casts the entry to Monster, so such entries must be monsters.
            for (int k = 0; k < entries.getSize(); k++) {
                if (((BattleUnit) entries.get(k)).isHidden) {
                	switch(((BattleUnit) entries.get(k)).targetFlag) {
            			case 15:
            				if(((BattleUnit) entries.get(k)).displayName != null) {
            					talkScreen.startScene(((Monster) this.entries.get(k)).frames[0]);
            					showMap = true;
            					return;
            				} else {
            					setSelectedIndex(k);
            					return;
            				}
        				case 22:
        					if(!isChargeValid(7)) {
        						showing = true;
        						chargeIndex = 7; 
        						setState(gameState);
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
			gameState = 16;
			flashing = false;
			viewX = 0; 
			screenLocked = true;  
			
			if(titleImage == null) { 
				titleImage = GameUtils.loadImage("/UI/ui_1.png");
			}
		} else if(keyInput.isPressed(8192)) {
            gameState = 15;  
            viewX = 0; 
            screenLocked = true;    
            
            reverseSlide = true;
            shaking = true; 
            loadStep = 0;
            
	    	titleImage = GameUtils.loadImage("/UI/ui_1.png");
	    	overlayImage = GameUtils.loadImage("/face/image.png"); 
	    	iconSheet = GameUtils.loadImage("/face/face_mini.png"); 
	    	
	    	slotSheet = GameUtils.loadImage("/UI/ui_3.png");

	    	heroAnim = player.animation;
		} else {  
            boolean touched = false;
            
            // Contact is skipped in free mode. Only the first active monster within 14 is taken;
            // patrolId -2 marks it for dialog.
            if(elementList != null && !needsRepaint) { 
            	for (int k = 0; k < elementList.getSize(); k++) { 
                    if (!((Monster) elementList.get(k)).wandering && !((Monster) elementList.get(k)).resting) { 
                        if (GameUtils.approxDistance(
                        		player.screenX, player.screenY, ((BattleUnit) elementList.get(k)).screenX,
                                ((BattleUnit) elementList.get(k)).screenY) <= 14) {
                        	((Monster) elementList.get(k)).startWander();
                        	((Monster) elementList.get(k)).hidden = true;

                        	if(((Monster) elementList.get(k)).instanceId == -2) {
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
    private static Image loadMapImage() {
        try {
            for (int i = 0; i < entryTable.length; i++) {
                if (GameMap.mapTitle.equals(entryTable[i][1])) {
                    return Image.createImage("/" + entryTable[i][entryTable[i].length - 1] + ".png");
                }
            }
        } catch (Exception exception) {
        }
        return null;
    }

    private void releaseResources() {
        slotSheet = null;
        titleImage = null;
        backgroundImage = null;
        arrowAnimation = null;
        buttonSheet = null;
        mapImage = null;
        gameMap.release();
        for (int i = 0; i < entries.getSize(); i++) {
            ((BattleUnit) entries.get(i)).animation = null;
        }
        for (int i = 0; i < elementList.getSize(); i++) {
            ((BattleUnit) elementList.get(i)).animation = null;
        }
        player.animation = null;
        heroAnim = null;
        Sprite.clearCache();
        System.gc();
    }

    // 分阶段加载: 先释放旧资源, 再载入新场景
    private void updateLoading() throws IOException {
        drawTitle();
        switch (fadeLevel) {
            case 1:
                fadeLevel = 24;
                break;
            case 25:
                releaseResources();
                fadeLevel = 49;
                break;
            case 50:
                initMenu();
                fadeLevel = 99;
                break;
            case 100:
                fadeLevel = 0;
                gameState = 2;
                break;
            default:
                break;
        }
        fadeLevel++;
    }

    /**
     * Column 2 holds the level; returns 0 when the map is not listed.
     */
    private static int findMapLevel() {
        int level = 0;
        for (int i = 0; i < entryTable.length; i++) {
            if (entryTable[i][1].equals(GameMap.mapTitle)) {
                level = Integer.parseInt(entryTable[i][2]);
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
        if (!showing && scrollX == 1) {
            if (keyInput.isPressed(16388)) {
                viewX--;
                if (viewX < 0) {
                    viewX = GameText.pauseMenu.length - 1;
                }
            } else if (keyInput.isPressed(131328)) {
                viewX++;
                if (viewX >= GameText.pauseMenu.length) {
                    viewX = 0;
                }
            } else if (keyInput.isPressed(266272)) {
                markFlagA(0);
                if (GameText.pauseMenu[viewX].equals("\u6b63\u7248\u6fc0\u6d3b")) {
                    if (!isChargeValid(10)) {
                        showing = true;
                        chargeIndex = 10;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u589e\u503c\u5957\u9910")) {
                    if (!isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 11;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u53cc\u500d\u7ecf\u9a8c")) {
                    if (!isChargeValid(2) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 2;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u56db\u500d\u6389\u7387")) {
                    if (!isChargeValid(3) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 3;
                        setState(gameState);
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u5373\u65f6\u5b58\u6863")) {
                    if (!isChargeValid(1) && !isChargeValid(11)) {
                        showing = true;
                        chargeIndex = 1;
                        setState(gameState);
                    } else {
                        selectedItem = 0;
                        loadResources();
                        faceFrame = 1;
                    }
                } else if (GameText.pauseMenu[viewX].equals("\u6e38\u620f\u97f3\u4e50")) {
                    // on is always true, so this just flips the flag.
                    musicEnabled = musicEnabled ? false : on;
                    updateMusic();
                } else if (GameText.pauseMenu[viewX].equals("\u8bfb\u53d6\u8fdb\u5ea6")) {
                    selectedItem = 0;
                    loadResources();
                    // Set after loadResources so the screen opens in load mode.
                    busy = false;
                    canLoad = true;
                    scanningSaves = false;
                    inLevel = false;
                } else if (GameText.pauseMenu[viewX].equals("\u9000\u51fa\u6e38\u620f")) {
                    nextScreen = 6;
                    startTransition(0, 0, 0, false);
                    scrollX = 2;
                    screenLocked = false;
                    inLevel = false;
                }
            } else if (keyInput.isPressed(8192)) {
                markFlagB(0);
                scrollX = 2;
                screenLocked = false;
            }
        }
    }
    
    /**
     * With reverseSlide true the slots open: the row moves left 16 px per frame to slotRowLeft, then
     * spreads over fadeSteps frames. With it false they close, then the state switches to 10. If
     * buttonHeight were 40, buttonLeft is 140 and slotRowLeft is (320-160-3)/2 = 78, so the move takes
     * four frames (124, 108, 92, then clamped to 78).
     */
    private void drawSlide() { 
    	gameMap.draw(screenGraphics);
    	
    	if(shaking) {
    		if(reverseSlide) { 
        		switch(loadStep) { 
        			case 0: 
        				 slideX = buttonLeft; 
        				 scrollY = 0; 
        				 loadStep++;
        				 break;
        			case 1: 
        				 slideX -= 16;
        				 if(slideX <= slotRowLeft) {
        					 slideX = slotRowLeft;
        					 loadStep++;
        				 }
        				 break;
        			case 2: 
        				 scrollY++;
        				 if(scrollY >= fadeSteps) {
        					 shaking = false;
        					 loadStep = 0; 
        				 } 
	        			 break;
        			default:
        				 break;
        		}
        	} else {
        		switch(loadStep) {
        			case 0:
        				 slideX = slotRowLeft; 
        				 scrollY = fadeSteps;
        				 loadStep++; 
        				 break;
        			case 1: 
	        			 scrollY--;
	        			 if(scrollY <= 0) {
	        				 loadStep++; 
	        				 scrollY = 0; 
	        			 } 
	        			 break;
        			case 2:
        				slideX = buttonLeft;
        				shaking = false;
        				screenLocked = false;
        				
        				gameState = 10;		// 立即切换状态
        				titleImage = null; 
        				loadStep = 0;
	        		    return; 
        			default:
        				break;
        		}
        	}
    		// Drawn from the last lane down so lower lanes paint on top. scrollY 0 stacks every
    		// slot at slideX; fadeSteps gives full spacing.
    		for (int nowEle = slotIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		drawSlotFrame(nowEle, menuTop, slideX + (buttonHeight * nowEle + (nowEle - 1) * buttonSpacing) * scrollY / fadeSteps, false); 
        	}
        } else {
        	for (int nowEle = slotIndexes.length - 1; nowEle >= 0; nowEle--) {
        		// 根据位置画出
        		int v = buttonHeight * nowEle + (nowEle - 1) * buttonSpacing + slotRowLeft; 
        		drawSlotFrame(nowEle, menuTop, v, viewX == nowEle); 
        	} 
        }
	}

	// 背包菜单
    private void handleMenuSelect() {
    	// The four entries 0 to 3 match the four slot lanes drawn by drawSlide.
    	if(shaking) {			// 如果在移动则禁止控制
    		return;
    	}
    	
    	if (keyInput.isPressed(16388)) {
    		viewX--;
    		if(viewX < 0) {
    			viewX = 3;						// 回到最后一项
    		}
    	} else if (keyInput.isPressed(131328)) {
    		viewX++;
    		if(viewX > 3) { 						// 回到第一项
    			viewX = 0; 
    		}
    	} else if (keyInput.isPressed(266272)) {
    		switch (viewX) {
    			case 0:
    				selectedItem = 0; 
    				gameState = 17;
    				heroAnim = player.animation;
    			break; 
    			case 1:
    				gameState = 18;
    				listOffset = 0; 
    				menuState = 0; 
    				viewY = 0; 
					selectedItem = 0; 
    				equippedItems.scratch3 = 0; 
    				groupSize = 0;
    				menuState = 0;
    				
    				// Reads the first equipped entry as a Hero; a description is set only when it
    				// has skills.
    				if(((Hero) equippedItems.get(0)).skills != null &&
    						((Hero) equippedItems.get(0)).skills.getSize() != 0) {
	    				textBox.setText(actionTable.getDescription(((int[])((Hero) equippedItems.get(0)).skills.get(0))[0]));
	    			   	textBox.wrapText(font, 1, panelWidth - 10, 50);
    				}
    			break; 
    			case 2:
    				drawTitle(); 
    					
    				gameState = 19;
    				visibleItems = playerItems;
    				iconSheet = GameUtils.loadImage("/face/face_mini.png"); 
    				background = GameUtils.loadImage("/UI/ui_4.png"); 
    				tabOffset = 0;
    				selectedItem = 0; 
    				visibleItems.scratch3 = 0;
    			break;
    			case 3:
    				gameState = 20;
    			break;
    			default:
    			break;
    		}	
    		
    		drawTitle();
        } else if(keyInput.isPressed(8192)) {
        	// Starts the closing slide; drawSlide then switches to state 10.
        	reverseSlide = false; 
        	shaking = true;  
        	
        	viewX = 0; 
        	slotSheet = null; 
        	overlayImage = null; 
        	iconSheet = null; 
        	BattleScene.backImage = null; 
        }
	}
	
}
