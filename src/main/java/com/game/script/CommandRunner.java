/*
 * Loads one scene script from an entry of the /gut/gut.JFS archive into a list of Command objects,
 * then advances them a step each time run() is called, driving a TalkScreen. loadScript parses and
 * sorts the lines and builds two parallel arrays, commandIds and states, indexed by position in
 * the sorted ids. run starts a command once all its dependencies are done, polls running ones on
 * later calls, and drops finished ones from the list. setTarget and loadScript must both come
 * before run, and isFinished tells the caller when every command has reached ST_DONE.
 */
package com.game.script;

import com.a.a.image.GameUtils;
import com.a.a.image.MapLoader;
import com.a.a.image.ObjectList;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class CommandRunner {

    /**
     * A command moves from ST_IDLE through ST_RUNNING to ST_DONE; commands that finish at once go
     * straight from ST_IDLE to ST_DONE.
     */
    private static final byte ST_IDLE     = 0;   // 未開始
    private static final byte ST_RUNNING  = 1;   // 執行而未結束
    private static final byte ST_DONE     = 2;   // 完結

    private TalkScreen target;

    /**
     * Sorted by id after loading, but run removes entries as they finish, so list positions shift
     * and must never be used to index states.
     */
    private ObjectList commands;
    
    /**
     * Snapshot of the sorted ids taken once at load time; unlike commands it keeps every id, so
     * finished commands can still be looked up by dependents.
     */
    private short commandIds[];

    /**
     * One byte per entry of commandIds at the same index; a new byte array starts all zero, which
     * is ST_IDLE.
     */
    private byte states[];


    /**
     * The argument text is only parsed on the start step, so it is dropped here; later polls rely
     * on handle or on target state instead.
     */
    private void markRunning(Command cmd) {
        states[indexOfId(cmd.id)] = ST_RUNNING;
        cmd.argText = null; // 使用前後的事項, 參數記錄事項可釋放
    }

    private void markDone(Command cmd) {
        states[indexOfId(cmd.id)] = ST_DONE;
        cmd.argText = null; // 使用前後的事項, 參數記錄事項可釋放
    }

    /**
     * Counter handing each started wait command its own slot number; loadScript does not reset it,
     * so it keeps growing across scripts.
     */
    private int nextSlot;

    public final void setTarget(TalkScreen target) {
        this.target = target;
    }

    /**
     * Also true when no script is loaded, including a load that failed before states was assigned,
     * and for a script with no commands, where states has length zero.
     */
    public final boolean isFinished() {
        if (states == null) {
            return true;
        }

        for (int i = 0; i < states.length; i++) {
            if (states[i] != ST_DONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * The result is used directly as an index into states.
     */
    private int indexOfId(int id) {
        return TalkScreen.findIndex(commandIds, id);
    }

    // 這個用來排序了
    private void sortById() {
        for (int i = 0; i < commands.getSize() - 1; i++) {
            for (int j = i + 1; j < commands.getSize(); j++) {
                if (((Command)commands.get(j)).id < ((Command)commands.get(i)).id) {
                    commands.swap(i, j);
                }
            }
        }
    }

    /**
     * Any exception is printed and ends the load early, leaving commands partly filled and
     * commandIds and states null.
     */
    public final void loadScript(String mapName) {
        commands = new ObjectList();

        commandIds = null;

        states = null;

        DataInputStream dis = null;

        try {
            // The first four characters of mapName are dropped to form the entry name, so a
            // shorter name throws and ends the load.
            byte[] data = MapLoader.readEntry((mapName.substring(4, mapName.length())), "/gut/gut.JFS");

            // Every 16-bit unit equal to 0x000D, a carriage return, counts as one line; this count
            // bounds the read loop below.
            int lineCount = 0;

            for (int i = 0; i < data.length; i += 2) {
            	short value = (short) TalkScreen.readShort(data, i);

                if (value == 0x000D) {
                    lineCount++;
                }
            }

            dis = new DataInputStream(new ByteArrayInputStream(data));

            // The counting loop above scanned from offset zero, so these two skipped bytes were
            // counted there too.
            dis.skip(0x02); // 跳過開頭兩個位元組

            //以下分別讀出, 放入 vector中
            for (int i = 0; i < lineCount; i++) {
                Command cmd = new Command();

                // Only the first field of each record is used; lowercasing and trimming make the
                // text case-insensitive and tolerant of surrounding spaces.
                String line = GameUtils.readFields(dis, null)[0]
                        .trim()
                        .toLowerCase(); //同樣, 將命令作轉換

                // Blank lines and lines starting with "//" still use up one of the lineCount
                // records, but no Command is made for them.
                if (line.startsWith("//") || line.length() == 0) {
                    continue; // 略過了
                }

                // 只是分 ",", "(", ")"
                int targetPos;
                int targetPos2;
                int targetPos3;

                // Line shape is "id, code(args)(deps) // note". For "5, 14(1,2)(3,4)": id is 5,
                // code 14 gives kind BATTLE_FIELD_CONTROL type 7, argText "1,2", dependencies
                // {3,4}. A line without a comma makes substring throw and stops the whole load.
                targetPos = line.indexOf(",");
                cmd.id = Short.parseShort(line.substring(0, targetPos)
                        .trim());

                //記下命令
                targetPos2 = line.indexOf("(", targetPos + 1);

                // The command token is a number, not a name; it is parsed again in each branch
                // below.
                String command = line.substring(targetPos + 1, targetPos2)
                        .trim();

                // Global command numbers map to kind and a 0-based type: 0-6 screen (7 commands),
                // 7-19 battle field (13), 20-31 war (12), 32-43 mode (12). For example, 25
                // gives WAR_CONTROL type 5, and 33 gives MODE_CONTROL type 1.
                if (Integer.parseInt(command) <= 6) {
                    // 這個版本是有7條
                    cmd.kind = (byte) SCREEN_CONTROL;
                    cmd.type = Short.parseShort(command);
                } else if (Integer.parseInt(command) <= 19) {
                    cmd.kind = (byte) BATTLE_FIELD_CONTROL;

                    // 13條
                    cmd.type = (short) (Short.parseShort(command) - 6 - 1);
                } else if (Integer.parseInt(command) <= 31) {
                    cmd.kind = (byte) WAR_CONTROL;

                    // 12條
                    cmd.type = (short) (Short.parseShort(command) - 6 - 12 - 2);
                } else if (Integer.parseInt(command) <= 43) {
                    cmd.kind = (byte) MODE_CONTROL;

                    // 12條
                    cmd.type = (short) (Short.parseShort(command)
                            - 6 - 12 - 11 - 3);
                } else {
                    // The Command keeps the default kind 0 and type 0 and is still added below.
                    System.out
                            .println(
                                    "Error in GutEngine::read()  do not find the command : "
                                            + command);
                }

                // argText runs from the first "(" after the code to the next ")", so an argument
                // list cannot itself contain ")".
                targetPos3 = line.indexOf(")", targetPos2 + 1);
                cmd.argText = line.substring(targetPos2 + 1, targetPos3)
                        .trim();

                // Both searches start at the closing parenthesis, so they only look at what
                // follows the argument list.
                targetPos2 = line.indexOf("(", targetPos3);
                targetPos3 = line.indexOf("//", targetPos3);

                // 可選的第二對括號: 須先完成的命令編號 (註解 "//" 之後的不算)
                if (targetPos2 != -1
                        && (targetPos3 == -1 || (targetPos3 > targetPos2))) {
                    cmd.dependencies = TalkScreen
                            .toShortArray(TalkScreen.parseIntList(line
                                    .substring(targetPos2 + 1,
                                            line.indexOf(")", targetPos2 + 1))
                                    .trim(), ","));
                }

                commands.add(cmd);
            }

            // Sorting first means commandIds below is in ascending id order.
            sortById();

            // 剛剛建造完...設置好 ID 及 狀態
            commandIds = new short[commands.getSize()];

            for (int i = 0; i < commandIds.length; i++) {
                commandIds[i] = ((Command)commands.get(i)).id;
            }

            // All states start at ST_IDLE.
            states = new byte[commandIds.length];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing happens whether parsing succeeded or not.
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * One tick of the script. Each call walks the remaining commands: an idle command whose
     * dependencies are all done runs its start branch, a running one is polled, and a done one is
     * removed. Instant commands finish within the call that starts them; timed ones start in one
     * call and are polled in later calls, so this must be called repeatedly until isFinished is
     * true. A command later in the list can start in the same call in which its dependency
     * finishes.
     */
    public final void run() throws IOException {
        for (int i = 0; i < commands.getSize(); i++) {
            Command cmd = (Command)commands.get(i);
            // Looked up by id rather than by i because removals shift list positions.
            int cmdIdx = indexOfId(cmd.id);

            boolean depsDone = true;

            if (cmd.dependencies != null) {
                for (int j = 0; j < cmd.dependencies.length; j++) {
                    int depIdx = indexOfId(cmd.dependencies[j]);

                    // Any one unfinished dependency blocks the command for this call; it is
                    // checked again on the next call.
                    if (states[depIdx] != ST_DONE) {
                        depsDone = false;

                        break;
                    }
                }
            }

            if (depsDone && states[cmdIdx] != ST_DONE) {
                // ST_IDLE selects the start branch with argument parsing; ST_RUNNING selects the
                // poll branch that waits on the target.
                boolean isStart = (states[cmdIdx] == ST_IDLE);

                switch (cmd.kind) {
                case SCREEN_CONTROL:

                    switch (cmd.type) {

                    case 0: // bindCameraWith
                        if (isStart) {
                            // Arguments are comma-separated integers; "2" gives args[0] = 2.
                            int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                            target.selectEntity(args[0]);
                            markDone(cmd);
                        }

                        break;

                    case 1: // setCamera
                        if (isStart) {
                            int[] args = TalkScreen.
                                    parseIntList(cmd.argText, ",");
                            target.centerCamera(args[0], args[1]);
                            markDone(cmd);
                        }

                        break;

                    case 2: // moveCamera
                        if (isStart) {
                            int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                            // The later polls call panCameraStep, which both advances the pan and
                            // reports completion, so the pan only moves while run keeps being
                            // called.
                            target.startPan(args[0], args[1], args[2]);
                            markRunning(cmd);
                        } else if (target.panCameraStep()) {
                            markDone(cmd);
                        }

                        break;

                    case 3: // cameraQuake
                        if (isStart) {
                            int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                            target.startQuake(args[0], args[1], args[2]);
                            markRunning(cmd);
                        } else if (target.isQuakeOver()) {
                            markDone(cmd);
                        }

                        break;

                    case 4: // setMapTileLayerColor
                        if (isStart) {
                            // A null separator is used for single-value arguments; only args[0] is
                            // read.
                            int[] args = TalkScreen.parseIntList(cmd.argText, null);
                            target.setTileLayerColor(args[0]);
                            markDone(cmd);
                        }

                        break;

                    case 5: // restoreMapTileLayerColor
                        if (isStart) {
                            target.restoreTileLayerColor();
                            markDone(cmd);
                        }

                        break;

                    case 6: // flushScreen
                        if (isStart) {
                            int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	target.flushScreen(args[0], args[1], args[2]);
                            markRunning(cmd);
                        } else if (target.isFlushDone()) {
                            markDone(cmd);
                        }

                        break;
                    }

                    break;

                case BATTLE_FIELD_CONTROL:

                    switch (cmd.type) {

                     case 0: // createNpc
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 target.createNpc(args[0], args[1]);
                         markDone(cmd);
                     }

                     break;
                     case 1: // delNpc
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.removeEntity(args[0]);
                             markDone(cmd);
                         }

                         break;
                     case 2: // setNpcAction
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.setEntityAnim(args[0], args[1], args[2], args[3]);
                             markDone(cmd);
                         }

                         break;
                     case 3: // setNpcLocation
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                             target.moveEntity(args[0], args[1], args[2]);
                             markDone(cmd);
                         }

                         break;

                     case 4: // moveNpc
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 target.moveNpc(args[0], args[1], args[2], args[3], args[4]);
                         // The entity number is kept in handle because argText is cleared by
                         // markRunning, and later polls must ask about the same entity.
                         cmd.handle = args[0];
                         markRunning(cmd);
                     } else if (target.isEntityReady(cmd.handle)) {
                         markDone(cmd);
                     }

                     break;
                     case 5: // setNpcPopFace
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 target.setNpcPopFace(args[0], args[1], args[2]);
                         cmd.handle = args[0];
                         markRunning(cmd);
                     } else if (target.tickPopFaces(cmd.handle)) {
                         markDone(cmd);
                     }
                     
                     break;
                     case 6: // addItem
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.addItem(args[0], args[1]);
                             markDone(cmd);
                         }

                         break;

                     case 7: // removeItem
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.removeItem(args[0], args[1]);
                             markDone(cmd);
                         }

                         break;
                         
                     case 8: // equipItem
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.equipItem(args[0], args[1]);
                             markDone(cmd);
                         }

                         break;
                         
                     case 9: // unEquipItem
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.unequipItem(args[0], args[1]);
                             markDone(cmd);
                         }

                         break;
                         
                     case 10: // addNpcSkill
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.addNpcSkill(args[0], args[1], args[2]);
                             markDone(cmd);
                         }

                         break;
                         
                     case 11: // addGroup
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, null);
                        	 target.addGroup(args[0]);
                             markDone(cmd);
                         }
                         
                         break;
                         
                     case 12: // removeGroup
                    	 if (isStart) {
                    	     int[] args = TalkScreen.parseIntList(cmd.argText, null);
                    		 target.removeGroup(args[0]);
                    		 markDone(cmd);
                    	 }
                    	 
                    	 break;
                	 }

                    break;

                case WAR_CONTROL:

                    switch (cmd.type) {

                     case 0: // startRealWar
                     if (isStart) {
                         // Split with limit -1 into three comma fields: a single number, then two
                         // "/" lists. For example, "3, 1/2/3, 4/5/6" starts a battle with 3,
                         // {1,2,3} and {4,5,6}.
                         String[] args = TalkScreen
                                 .splitTrim(cmd.argText, ",", -1);
                    	 // Three comma fields: a single number, then two "/" lists. For example,
                    	 // "3, 1/2/3, 4/5/6" starts a battle with 3, {1,2,3} and {4,5,6}.
                    	 target.startRealWar(
                        		 TalkScreen.parseIntList(args[0], null)[0],
                                 TalkScreen.parseIntList(args[1], "/"),
                                 TalkScreen.parseIntList(args[2], "/"));
                         markRunning(cmd);
                     } else if (target.isRealWarDone()) {
                         markDone(cmd);
                     }

                     break;
                     case 1: // teachInitWar
                     if (isStart) {
                         String[] args = TalkScreen
                                 .splitTrim(cmd.argText, ",", -1);
                    	 target.teachInitWar(
                        		 TalkScreen.parseIntList(args[0], null)[0],
                                 TalkScreen.parseIntList(args[1], "/"),
                                 TalkScreen.parseIntList(args[2], "/"));
                         markRunning(cmd);
                     } else if (target.isInteractable()) {
                         markDone(cmd);
                     }

                     break;
                     case 2: // teachEndWar
                     if (isStart) {
                    	 target.teachEndWar();
                         markRunning(cmd);
                     } else if (target.consumePending()) {
                         markDone(cmd);
                     }

                     break;
                     case 3: // teachAttack
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                         target.teachAttack(args[0], args[1], args[2], args[3], args[4], args[5], args[6]);
                         markRunning(cmd);
                     } else if (target.isTeachAttackDone()) {
                         markDone(cmd);
                     }

                     break;
                     case 4: // teachBeAttacked
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 target.teachBeAttacked(args[0], args[1], args[2], args[3]);
                         markRunning(cmd);
                     } else if (target.isTeachBeAttackedDone()) {
                         markDone(cmd);
                     }

                     break;
                     case 5: // teachUseItem
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 // Only the second and third values are passed on; the first field is
                    	 // parsed but not used.
                    	 target.teachUseItem(args[1], args[2]);
                         markRunning(cmd);
                     } else if (target.isTeachUseItemDone()) {
                         markDone(cmd);
                     }

                     break;
                     case 6: // teachDefend
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, null);
                         target.teachDefend(args[0]);
                         // The unit number is kept in handle so later polls check the same unit
                         // once argText is gone.
                         cmd.handle = args[0];
                         markRunning(cmd);
                     } else if (target.isTeachDefendDone(cmd.handle)) {
                         markDone(cmd);
                     }

                     break;

                     case 7: // teachDie
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, null);
                         target.teachDie(args[0]);
                         cmd.handle = args[0];
                         markRunning(cmd);
                     } else if (target.isTeachDieDone(cmd.handle)) {
                         markDone(cmd);
                     }

                     break;

                     case 8: // teachWarSelectBaseAction
                     if (isStart) {
                         int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                    	 target.teachSelectBaseAction(args[0], args[1], args[2]);
                         markRunning(cmd);
                     } else if (target.isTeachSelectBaseDone()) {
                         markDone(cmd);
                     }

                     break;
                     
                     case 9: // teachWarSelectSkillAction
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.teachSelectSkillAction(args[0], args[1], args[2]);
                             markRunning(cmd);
                         } else if (target.isTeachSelectSkillDone()) {
                             markDone(cmd);
                         }

                         break;
                         
                     case 10: // teachWarSelectItemAction
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.teachSelectItemAction(args[0], args[1], args[2]);
                             markRunning(cmd);
                         } else if (target.isTeachSelectItemDone()) {
                             markDone(cmd);
                         }

                         break;
                         
                     case 11: // teachWarSetObject
                         if (isStart) {
                             int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                        	 target.teachSetObject(args[0], args[1]);
                             markRunning(cmd);
                         } else if (target.isTeachSetObjectDone()) {
                             markDone(cmd);
                         }

                         break;
                         
                     }
                     
                break;

                case MODE_CONTROL:

                    switch (cmd.type) {

                        case 0: // wait
                        if (isStart) {
                            int[] args = TalkScreen.parseIntList(cmd.argText, null);
                        	// Each wait takes a fresh slot, so two waits started in the same call
                        	// get slots n and n+1 and are timed separately; handle remembers which
                        	// slot to poll.
                        	target.addWait(nextSlot, args[0]);
                            cmd.handle = nextSlot;
                            nextSlot++;
                            markRunning(cmd);
                        } else if (target.tickWait(cmd.handle)) {
                            markDone(cmd);
                        }
                        break;
                        
                        case 1: // openPopWindow
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                            	target.openPopWindow(args[0], args[1], args[2]);
                                markRunning(cmd);
                            } else if (target.isPopWindowDone()) {
                                markDone(cmd);
                            }

                            break;
                            
                        case 2: // openDialogWindow
                            if (isStart) {
                            	// The argument text is split on "/" and ":" into an int matrix
                            	// that is handed to setFaceTable; the dialog then advances through
                            	// tickDialog on each later call.
                            	target.setFaceTable(TalkScreen.splitToIntMatrix(cmd.argText, "/", ":"));
                                markRunning(cmd);
                            } else if (target.tickDialog()) {
                                markDone(cmd);
                            }

                            break;
                            
                        case 3: // openSaveWindow
                        if (isStart) {
                        	target.openSaveWindow();
                            markRunning(cmd);
                        } else if (target.updateSaveWindow()) {
                            markDone(cmd);
                        }

                        break;
                        
                        case 4: // setFrontColor
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, null);
                                target.setMapTint(args[0]);
                                markDone(cmd);
                            }

                            break;
                            
                        case 5: // restoreFrontColor
                        	if(isStart) {
                        		target.resetMapTint();
                                markDone(cmd);
                        	}
                        	break;
                        	
                        case 6: // paintString
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                            	target.addEffect(args[0], args[1], args[2], args[3], args[4], args[5]);
                                // The first value identifies the effect, so it is kept in handle
                                // for tickEffect to poll.
                                cmd.handle = args[0];
                                markRunning(cmd);
                            } else if (target.tickEffect(cmd.handle)) {
                                markDone(cmd);
                            }

                            break;
                            
                        case 7: // openChargeWindow
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, null);
                                target.setDisplayMode(args[0]);
                                markRunning(cmd);
                            } else if (target.drawInfoPanel()) {
                                markDone(cmd);
                            }

                            break;
                            
                        case 8: // playEnd
                            if (isStart) {
                            	target.clearScene();
                                markRunning(cmd);
                            } else if (target.checkAnimDone()) {
                                markDone(cmd);
                            }

                            break;
                            
                        case 9: // setLoadingTip
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, null);
                                target.setFadeDuration(args[0]);
                                markDone(cmd);
                            }

                            break;

                        case 10: // playMusic
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, null);
                            	target.playMusic(args[0]);
                                markDone(cmd);
                            }

                            break;
                            
                        case 11: // setAppear
                            if (isStart) {
                                int[] args = TalkScreen.parseIntList(cmd.argText, ",");
                                target.setDoorOpen(args[0], args[1]);
                                markDone(cmd);
                            }

                            break;
                    }

                    break;

                    }
            }

            // 完成後立即刪除
            if (states[cmdIdx] == ST_DONE) {
                commands.removeAtUnordered(i);
                // Stepping back makes the loop visit whatever element now occupies position i
                // after the removal.
                i--; // 刪除後要往回退一步
            }
        }
    }

    /**
     * These values match the ranges chosen in loadScript: codes 0-6, 7-19, 20-31 and 32-43 in that
     * order.
     */
    static final int SCREEN_CONTROL = 0, BATTLE_FIELD_CONTROL = 1, WAR_CONTROL = 2,
    		MODE_CONTROL = 3;
}
