/*
 * Runs scripted tasks parsed from a packed script file, where each task holds branches of
 * conditions and commands, by picking the first branch whose conditions hold and feeding its
 * commands one at a time to the ScriptExecutor handler. Per script name, a ScriptBuffer table
 * records for each task id either 0 or the 1-based number of the branch it last finished. The
 * tables are kept in states and persisted to a record store by loadStates and saveStates.
 * loadScript parses a script, selects or creates its table and runs its one-shot tasks, and step
 * then advances the remaining tasks on each call. setHandler must come before loadScript or step,
 * because both reach the handler.
 */
package com.game.script;

import com.a.a.image.GameUtils;
import com.a.a.image.MapLoader;
import com.a.a.image.ObjectList;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScriptEngine {

	/**
	 * Receives every condition query and command; it stays null until setHandler is called.
	 */
	private ScriptExecutor handler;

	/**
	 * One ScriptBuffer per script name, filled by loadStates and by loadScript for unseen scripts;
	 * saveStates writes all of them.
	 */
	private ObjectList states;

	/**
	 * Table of the script last loaded; stateIndex, getState and setState all work on it, and
	 * checkState swaps it out only for the length of one lookup.
	 */
	private ScriptBuffer currentState;
	
	/**
	 * Tasks of the loaded script still in play; a new list is made on each loadScript and entries
	 * are removed as tasks finish.
	 */
	private ObjectList tasks;

	/**
	 * True only while step() runs, which lets runSteps and saveStates record the branch in
	 * progress for the current task.
	 */
	private boolean running;

	private int currentTaskId;

	/**
	 * activeBranch + 1 of the task step() is on, taken at the top of each iteration; for example
	 * activeBranch 2 gives 3, the value stored once that branch finishes.
	 */
	private int currentBranchState;

	/**
	 * count is the number of save records to create when the store is empty; the table list starts
	 * empty until loadStates or loadScript fills it.
	 */
	public ScriptEngine(int count) {
		states = new ObjectList();

		initStorage(count);
	}

	/**
	 * Sorts tasks ascending by taskId, so the taskIds of a freshly created state table
	 * follow that order.
	 */
	private void sortTasks() {
	    // Each pass i swaps the smallest remaining id into position i; ids 5, 2, 9 become 2, 5, 9
	    // after the first pass and stay so.
	    for (int i = 0; i < tasks.getSize() - 1; ++i) {
	        for (int j = i + 1; j < tasks.getSize(); ++j) {
	            if (((ScriptTables) tasks.get(j)).taskId < ((ScriptTables) tasks.get(i)).taskId) tasks.swap(i, j);
	        }
	    }
	}

	/**
	 * The result is used directly as an index into taskStates, so the key must be a task id of the
	 * current table; a new table is built from the script's own task ids.
	 */
	private int stateIndex(int key) {
		return TalkScreen.findIndex(currentState.taskIds, key);
	}

	/**
	 * The second argument is ignored; the slot is read from the current script's table.
	 */
	private byte getState(int i, byte unused) {
		return currentState.taskStates[i];
	}

	private void setState(int i, byte unused, byte v) {
	    currentState.taskStates[i] = v;
	}

	/**
	 * Command states are 0 not started, 1 started and waiting, 2 done; a branch with no commands
	 * counts as complete at once.
	 */
	private static boolean isComplete(ScriptTables t, int i) {
		for (int k = 0; k < t.commandStates[i].length; ++k) {
			if (t.commandStates[i][k] != 2) return false;
		}
		return true;
	}

	private static void markDone(ScriptTables t, int i, int k) {
		t.commandStates[i][k] = 2;
	}

	private static void markStarted(ScriptTables t, int i, int k) {
		t.commandStates[i][k] = 1;
	}

	/**
	 * ANDs branch i's conditions in order, negating one when its operator is 1, and stops at the
	 * first false; a branch with no conditions yields true.
	 */
	private boolean checkConditions(ScriptTables t, int i) {
		boolean flag = true;
		boolean result = true;

		for (int j = 0; j < t.conditionCodes[i].length; ++j) {
			switch (t.conditionCodes[i][j]) {
			case 3: {
				// Arguments are kept as the raw text inside the parentheses and are parsed again
				// on each check.
				flag = handler.hasTeamSize(TalkScreen.parseIntList(t.conditionArgs[i][j], null)[0]);
				break;
			}

			case 0: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], ",");
				flag = handler.isTaskComplete(args[0], args[1]);
				break;
			}

			case 5: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], ",");
				flag = handler.hasItemCount(args[0], args[1]);
				break;
			}

			case 2: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], ",");
				flag = handler.isEntityHit(args[0], args[1], args[2], args[3], args[4]);
				break;
			}

			case 1: {
				// The first comma-separated part is passed on as text, the values after it as two
				// numbers.
				String[] parts = TalkScreen.splitTrim(t.conditionArgs[i][j], ",", 1);
				int[] values = TalkScreen.parseIntList(parts[1], ",");
				flag = handler.isTaskCompleteIn(parts[0], values[0], values[1]);
				break;
			}

			case 10: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], null);
				flag = handler.isSwitchOn(args[0]);
				break;
			}

			case 9: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], ",");
				flag = handler.isNpcAt(args[0], args[1], args[2]);
				break;
			}

			case 4: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], null);
				flag = handler.hasNpc(args[0]);
				break;
			}

			case 6: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], null);
				flag = handler.isNpcTriggered(args[0]);
				break;
			}

			case 8: {
				// The literal text "null" in a script maps to a null scene argument.
				if (t.conditionArgs[i][j].equals("null")) flag = handler.isScene(null);
				else flag = handler.isScene(t.conditionArgs[i][j]);
				break;
			}

			case 7: {
				int[] args = TalkScreen.parseIntList(t.conditionArgs[i][j], null);
				flag = handler.isSelectResult(args[0]);
				break;
			}
			}

			// Only operator 1 changes the result; any other value keeps the condition as
			// evaluated.
			switch (t.conditionOperators[i][j]) {
			case 1: {
				flag = !flag;
				break;
			}
			}

			result = result && flag;
			if (!result) break;
		}

		return result;
	}

	/**
	 * Called once, right after a branch is chosen, it walks that branch's condition codes again
	 * and fires the side effects tied to codes 7 and 6.
	 */
	private void runActions(ScriptTables d, int i) {
		for (int t = 0; t < d.conditionCodes[i].length; ++t) {
			switch (d.conditionCodes[i][t]) {
			case 7: {
				handler.stopScript();
				break;
			}

			case 6: {
				TalkScreen.parseIntList(d.conditionArgs[i][t], null);
				handler.clearSelection();
				break;
			}
			}
		}
	}

	/**
	 * Advances branch i by at most one command per call. Instant commands finish at once, while 5,
	 * 8, 9, 10 and 12 start on the first call and are then polled until the handler reports them
	 * finished.
	 */
	private void runSteps(ScriptTables t, int i) throws IOException {
		// run only the first command that is not done yet
		int k = 0;
		while (k < t.commandCodes[i].length && t.commandStates[i][k] == 2) ++k;
		if (k >= t.commandCodes[i].length) return;

		// started is 0 only on the first visit to command k. Later visits of a waiting command go to the
		// poll in its else branch, so its start call is issued only once.
		byte started = (byte) (t.commandStates[i][k] == 0 ? 0 : 1);
		// Codes here are the script's command numbers minus 11 (see loadScript), so case 0 is
		// script command 11.
		switch (t.commandCodes[i][k]) {
		case 0: {
			if (started == 0) {
				// During step(), this records the running branch (currentBranchState = branch + 1) for
				// the current task before the scene is loaded. At load time running is false, so
				// nothing is written.
				if (running) setState(stateIndex(currentTaskId), (byte) 0, (byte) currentBranchState);
				handler.loadScene(t.commandArgs[i][k]);
				markDone(t, i, k);
			}
			break;
		}

		case 1: {
			if (started == 0) {
				handler.loadMapFile(t.commandArgs[i][k]);
				markDone(t, i, k);
			}
			break;
		}

		case 2: {
			if (started == 0) { 
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], ",");
				handler.createNpc(args[0], args[1]);
				markDone(t, i, k);
			}
			break;
		}

		case 3: {
			if (started == 0) {
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], ",");
				handler.setNpcPatrol(args[0], args[1], args[2], args[3], args[4]);
				markDone(t, i, k);
			}
			break;
		}

		case 4: {
			if (started == 0) {
				// The text is "npcId, groups", where groups are split on "|" and each group is
				// turned into an int matrix with "/" and ":" as separators, one matrix per group.
				String[] parts = TalkScreen.splitTrim(t.commandArgs[i][k], ",", -1);
				ScriptExecutor h = handler;
				int npcId = TalkScreen.parseIntList(parts[0], null)[0];
				String[] groups = TalkScreen.splitTrim(parts[1], "|", -1);
				int[][][] dialogTables = new int[groups.length][][];
				for (int n = 0; n < dialogTables.length; ++n) {
					dialogTables[n] = TalkScreen.splitToIntMatrix(groups[n], "/", ":");
				}
				h.setNpcDialog(npcId, dialogTables);
				markDone(t, i, k);
			}
			break;
		}

		case 5: {
			if (started == 0) {
				handler.playGut(t.commandArgs[i][k]);
				markStarted(t, i, k);
			} else {
				if (handler.pollDialog()) markDone(t, i, k);
			}
			break;
		}

		case 6: {
			if (started == 0) { 
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], ",");
				handler.setViewport(args[0], args[1], args[2], args[3]);
				markDone(t, i, k);
			}
			break;
		}

		case 7: {
			if (started == 0) {
				handler.readText(t.commandArgs[i][k]);
				markDone(t, i, k);
			}
			break;
		}

		case 8: {
			if (started == 0) {
				handler.openSaveWindow();
				markStarted(t, i, k);
			} else {
				if (handler.updateSaveWindow()) markDone(t, i, k);
			}
			break;
		}

		case 9: {
			if (started == 0) {
				handler.openShop(t.commandArgs[i][k]);
				markStarted(t, i, k);
			} else {
				if (handler.updateShopWindow()) markDone(t, i, k);
			}
			break;
		}

		case 10: {
			if (started == 0) {
				// The select window gets the argument as a "/"-separated list of numbers.
				handler.openSelectWindow(TalkScreen.parseIntList(t.commandArgs[i][k], "/"));
				markStarted(t, i, k);
			} else {
				if (handler.updateSelectWindow()) markDone(t, i, k);
			}
			break;
		}

		case 11: {
			if (started == 0) {
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], null);
				handler.playMusic(args[0]);
				markDone(t, i, k);
			}
			break;
		}

		case 12: {
			if (started == 0) {
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], null);
				handler.onEvent(args[0]);
				markStarted(t, i, k);
			} else {
				if (handler.isPointerOverRect()) markDone(t, i, k);
			}
			break;
		}

		case 13: {
			if (started == 0) {
				int id = TalkScreen.parseIntList(t.commandArgs[i][k], null)[0];
				handler.setLoadingTip(id);
                markDone(t, i, k);
			}
			break;
		}

		case 14: {
			if (started == 0) { 
				handler.setBooleanFlag(t.commandArgs[i][k]);
				markDone(t, i, k);
			}
			break;
		}

		case 15: {
			if (started == 0) {
				handler.setDialogText(t.commandArgs[i][k]);
				markDone(t, i, k);
			}
			break;
		}

		case 16: {
			if (started == 0) { 
				int[] args = TalkScreen.parseIntList(t.commandArgs[i][k], ",");
				handler.setSwitch(args[0], args[1]);
				markDone(t, i, k);
			}
			break;
		}
		}
	}

	/**
	 * Runs each repeatMode 0 task once at load time: the first matching branch fires its actions
	 * and then all its commands, and the task is removed afterwards.
	 */
	private void runTasks() throws IOException {
		for (int i = 0; i < tasks.getSize(); ++i) {
            ScriptTables t = (ScriptTables) tasks.get(i);

			if (t.repeatMode == 0) {
				int j = 0;
				for (; j < t.conditionCodes.length; ++j) {
					if (checkConditions(t, j)) {
						runActions(t, j);
						// Calls runSteps until every command is done, so a waiting command is
						// polled over and over inside this one call until its poll returns true.
						for (; !isComplete(t, j); runSteps(t, j)) ;
						int k = stateIndex(t.taskId);
						// States are 1-based so that 0 can mean no branch finished; branch 0
						// stores 1.
						setState(k, (byte) 0, (byte) (j + 1));
						break;
					}
				}

				// A repeatMode 0 task is dropped after this pass whether or not any branch
				// matched.
				tasks.removeAtUnordered(i);
				// Position i is examined again after the removal.
				--i;
			}
		}
	}

	/**
	 * Exact, case-sensitive match on the full script name; -1 when no table exists.
	 */
	private int indexOfState(String key) {
		for (int i = 0; i < states.getSize(); ++i) {
            if (((ScriptBuffer) states.get(i)).scriptName.equals(key)) return i;
		}
		return -1;
	}

	/**
	 * Runs on each load before runTasks; only repeatMode 1 tasks can be removed here.
	 */
	private void removeFinished() {
		for (int i = 0; i < tasks.getSize(); ++i) {
            ScriptTables t = (ScriptTables) tasks.get(i);

			// A repeatMode 1 task whose saved state is nonzero has already completed a branch
			// earlier, so it is not loaded again.
			if (t.repeatMode == 1) {
			    int k = stateIndex(t.taskId);
				if (getState(k, (byte) 0) != 0) {
					tasks.removeAtUnordered(i);
					--i;
				}
			}
		}
	}

	/**
	 * Opens the script record store, creating it if needed, and only when it holds no records adds
	 * count records, each a single short 0 that loadStates reads as an empty table list. In a new
	 * store these get record ids 1 to count.
	 */
	private static void initStorage(int count) {
		ByteArrayOutputStream bytes = null;
		DataOutputStream dos = null;
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("fuck_script_rms", true);

			if (store.getNumRecords() == 0) {
				bytes = new ByteArrayOutputStream();
				dos = new DataOutputStream(bytes);
				dos.writeShort(0);
				byte[] buf = bytes.toByteArray();

				for (int i = 0; i < count; ++i) {
					store.addRecord(buf, 0, buf.length);
				}
			}
		} catch (Exception e) {
			// Failures are printed and otherwise ignored, so the constructor still completes.
			e.printStackTrace();
		} finally {
			try {
				if (bytes != null) bytes.close();
				if (dos != null) dos.close();
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////

	public final void setHandler(ScriptExecutor h) {
		handler = h;
	}

	/**
	 * Reads a task's state in any script's table by name; false when that script has no table yet.
	 */
	public final boolean checkState(String scriptName, int taskId, int state) {
		boolean result = false;

		int index = indexOfState(scriptName);
		if (index == -1) {
			result = false;
		} else {
			// stateIndex and getState read currentState, so the table named by scriptName is swapped in
			// for the check and the current one restored afterwards.
			ScriptBuffer c = currentState;
			currentState = (ScriptBuffer) states.get(index);
			result = checkStateValue(taskId, state);
			currentState = c;
		}

		return result;
	}

	/**
	 * Replaces the table list with record recordId, read as a short table count, then per table a
	 * UTF name, a short id count with that many shorts, and a short state count with that many
	 * bytes, the same layout saveStates writes.
	 */
	public final void loadStates(int recordId) {
		DataInputStream dis = null;

		RecordStore store = null;

		// Cleared first, so after a failed read the list holds only the tables read before the
		// error.
		states.clear();

		try {
			store = RecordStore.openRecordStore("fuck_script_rms", true);
			dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(recordId)));

			int count = dis.readShort();
			for (int i = 0; i < count; ++i) {
				ScriptBuffer c = new ScriptBuffer();
				c.scriptName = dis.readUTF();

				c.taskIds = new short[dis.readShort()];
				for (int j = 0; j < c.taskIds.length; ++j) {
					c.taskIds[j] = dis.readShort();
				}

				c.taskStates = new byte[dis.readShort()];
				dis.read(c.taskStates);
				states.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) dis.close();
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the script into tasks, then picks or builds its state table and runs the load-time
	 * passes; the first four characters of name are dropped to find the archive entry, while the
	 * full name keys the table.
	 */
	public final void loadScript(String name) {
		tasks = new ObjectList();
		running = false;

		DataInputStream dis = null;
		
		try {
			byte[] buf = MapLoader.readEntry(name.substring(4, name.length()), "/spa/spa.JFS");
			int lineCount = 0;

			// count the lines by their carriage returns
			for (int i = 0; i < buf.length; i += 2) {
				if (TalkScreen.readShort(buf, i) == 13) {
					lineCount++;
				}
			}
			
			dis = new DataInputStream(new ByteArrayInputStream(buf));
			dis.skip(2L);

			ScriptTables task = null;
			// The singular lists collect one branch; the plural lists collect one such list per
			// branch for the task being read.
			ObjectList conditionArgList = new ObjectList();
			ObjectList commandArgList = new ObjectList();
			ObjectList conditionCodeList = new ObjectList();
			ObjectList conditionOpLists = new ObjectList();
			ObjectList conditionOpList = new ObjectList();
			ObjectList commandCodeLists = new ObjectList();
			ObjectList commandArgLists = new ObjectList();
			ObjectList commandCodeList = new ObjectList();
			ObjectList conditionCodeLists = new ObjectList();
			ObjectList conditionArgLists = new ObjectList();
			// Parser modes: 3 waits for [task]; 0 reads the "taskId, repeatMode"
			// header until [if]; 1 reads conditions until [do]; 2 reads commands until [if] or
			// [end].
			int mode = 3;
			for (int line = 0; line < lineCount; line++) {
				// Each line is trimmed and lowercased, so section tags and arguments are matched
				// in lowercase; lines starting with // and blank lines are skipped.
				String current = GameUtils.readFields(dis, null)[0].trim().toLowerCase();

				if (!current.startsWith("//") && current.length() != 0) {
					switch (mode) {
					case 0:
						if (current.startsWith("[if]")) {
							mode = 1;
						} else {
							// A trailing // comment is cut off before parsing; "12, 1 // note"
							// gives taskId 12 and repeatMode 1.
							int[] t = TalkScreen.parseIntList(TalkScreen.splitTrim(current, "//", -1)[0], ",");
							task.taskId = (short) t[0];
							task.repeatMode = (byte) t[1];
						}
						break;

					case 1:
						if (current.startsWith("[do]")) {
							mode = 2;
							conditionOpLists.add(conditionOpList);
							conditionCodeLists.add(conditionCodeList);
							conditionArgLists.add(conditionArgList);
						} else {
							int op = 0;
							// The first operator prefix that matches wins; when none matches op
							// ends at operators.length and is reset to 0.
							for (/**/; op < ScriptTables.operators.length; op++) {
								if (current.startsWith(ScriptTables.operators[op])) {
									conditionOpList.add(new Byte((byte) op));
									break;
								}
							}
							if (op == ScriptTables.operators.length) op = 0;

							if (op == 0) conditionOpList.add(new Byte((byte) 0));

							// The code is the text between the operator prefix and "(", the
							// argument the text up to the next ")"; for a line with no prefix,
							// "5(3,2)" gives code 5 and argument "3,2".
							int start = op == 0 ? 0 : ScriptTables.operators[op].length();
							int paren = current.indexOf("(");
							String str = current.substring(start, paren).trim();
							// Only numbers 0 to 10 are condition codes.
							if (Integer.parseInt(str) <= 10) {
								conditionCodeList.add(new Short(Short.parseShort(str)));
							}

							int argStart = paren + 1;
							paren = current.indexOf(")", argStart);
							conditionArgList.add(current.substring(argStart, paren).trim());
						}
						break;

					case 2:
						if (!current.startsWith("[end]") && !current.startsWith("[if]")) {
							int argStart = 0;
							int paren = current.indexOf("(");
							String str = current.substring(argStart, paren).trim();
							// Command numbers 11 to 27 are stored minus 11, so "15(...)" becomes
							// command 4 in runSteps.
							if (Integer.parseInt(str) > 10 && Integer.parseInt(str) <= 27) {
								commandCodeList.add(new Short((short) (Short.parseShort(str) - 10 - 1)));
							}

							argStart = paren + 1;
							paren = current.indexOf(")", argStart);
							commandArgList.add(current.substring(argStart, paren).trim());
							break;
						}

						// An [if] or [end] in command mode closes the branch: its command lists
						// are filed and fresh lists are started for the next branch.
						commandCodeLists.add(commandCodeList);
						commandArgLists.add(commandArgList);
						conditionOpList = new ObjectList();
						conditionCodeList = new ObjectList();
						conditionArgList = new ObjectList();
						commandCodeList = new ObjectList();
						commandArgList = new ObjectList();
						if (current.startsWith("[end]")) {
							// At [end] the per-branch lists become the task's arrays, one row per
							// branch, and the task joins the list.
							task.conditionOperators = new byte[conditionOpLists.getSize()][];
							for (int j = 0; j < task.conditionOperators.length; j++) {
								ObjectList list = (ObjectList) conditionOpLists.get(j);
								task.conditionOperators[j] = new byte[list.getSize()];
								for (int k = 0; k < task.conditionOperators[j].length; k++) {
									task.conditionOperators[j][k] = (Byte) list.get(k);
								}
							}

							task.conditionCodes = new short[conditionCodeLists.getSize()][];
							for (int j = 0; j < task.conditionCodes.length; j++) {
								ObjectList list = (ObjectList) conditionCodeLists.get(j);
								task.conditionCodes[j] = new short[list.getSize()];
								for (int k = 0; k < task.conditionCodes[j].length; k++) {
									task.conditionCodes[j][k] = (Short) list.get(k);
								}
							}

							task.conditionArgs = new String[conditionArgLists.getSize()][];
							for (int j = 0; j < task.conditionArgs.length; j++) {
								ObjectList list = (ObjectList) conditionArgLists.get(j);
								task.conditionArgs[j] = new String[list.getSize()];
								for (int k = 0; k < task.conditionArgs[j].length; k++) {
									task.conditionArgs[j][k] = (String) list.get(k);
								}
							}

							task.commandCodes = new short[commandCodeLists.getSize()][];
							for (int j = 0; j < task.commandCodes.length; j++) {
								ObjectList list = (ObjectList) commandCodeLists.get(j);
								task.commandCodes[j] = new short[list.getSize()];
								for (int k = 0; k < task.commandCodes[j].length; k++) {
									task.commandCodes[j][k] = (Short) list.get(k);
								}
							}

							task.commandArgs = new String[commandArgLists.getSize()][];
							for (int j = 0; j < task.commandArgs.length; j++) {
								ObjectList list = (ObjectList) commandArgLists.get(j);
								task.commandArgs[j] = new String[list.getSize()];
								for (int k = 0; k < task.commandArgs[j].length; k++) {
									task.commandArgs[j][k] = (String) list.get(k);
								}
							}

							// Every command of every branch starts at state 0, not started.
							task.commandStates = new short[task.commandCodes.length][];
							for (int j = 0; j < task.commandStates.length; j++) {
								task.commandStates[j] = new short[task.commandCodes[j].length];
							}

							tasks.add(task);
							mode = 3;
							break;
						}
						// An [if] starts the next branch, so conditions are read again.
						mode = 1;
						break;

					case 3:
						if (current.startsWith("[task]")) {
							mode = 0;
							conditionOpLists.clear();
							conditionCodeLists.clear();
							conditionArgLists.clear();
							commandCodeLists.clear();
							commandArgLists.clear();
							task = new ScriptTables();
						}
						break;
					}
				}
			}

			// An existing table for this name is reused, which keeps finished tasks recorded;
			// otherwise a zeroed table is built from the sorted task ids and added to states.
			int index = indexOfState(name);
			if (index != -1) {
				currentState = (ScriptBuffer) states.get(index);
			} else {
				sortTasks();

				short[] ids = new short[tasks.getSize()];
				for (int j = 0; j < ids.length; j++) {
					ids[j] = ((ScriptTables) tasks.get(j)).taskId;
				}

				currentState = new ScriptBuffer();
				currentState.scriptName = name;
				currentState.taskIds = ids;
				currentState.taskStates = new byte[ids.length];
				states.add(currentState);
			}

			// removeFinished drops repeatMode 1 tasks already finished, then runTasks runs and
			// drops the one-shot tasks, leaving the rest for step().
			removeFinished();
			runTasks();
		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			try {
				if (dis != null) dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One pass over the remaining tasks: a waiting task tries to pick a branch, and a running task
	 * either finishes or advances its branch by one command.
	 */
	public final void step() throws IOException {
		running = true;

		for (int i = 0; i < tasks.getSize(); ++i) {
            ScriptTables t = (ScriptTables) tasks.get(i);

			currentTaskId = t.taskId;
			currentBranchState = t.activeBranch + 1;

			// runState is the task's run state. 0 means pick the first branch whose conditions
			// hold. 1 means keep stepping branch activeBranch.
			switch (t.runState) {
				case 0: {
					int j = 0;
					for (; j < t.conditionCodes.length && !checkConditions(t, j); j++) {
					}

					// When no branch matches, the task stays in runState 0 and is checked again on
					// the next call.
					if (j < t.conditionCodes.length) {
						t.runState = 1;
						t.activeBranch = (byte) j;
						runActions(t, j);
					}
					break;
				}

				case 1: {
					if (isComplete(t, t.activeBranch)) {
						int k = stateIndex(t.taskId);
						// The finished branch is recorded before the repeat handling, so even a
						// task removed here leaves its result in the table.
						setState(k, (byte) 0, (byte) (1 + t.activeBranch));

						// After a finished branch, repeatMode 1 drops the task and 2 clears
						// its flags so it can match again. Any other value keeps the task
						// finished, and its state is rewritten on every step.
						switch (t.repeatMode) {
						case 1:
							tasks.removeAtUnordered(i);
							i--;
							continue;
						case 2: {
							t.runState = 0;
							byte b = t.activeBranch;
							for (int j = 0; j < t.commandStates[b].length; ++j) {
								t.commandStates[b][j] = 0;
							}
							continue;
						}
						default:
							continue;
						}
					}

					// The branch is not complete, so one more command is advanced.
					runSteps(t, t.activeBranch);
					break;
				}
			}
		}

		running = false;
	}

	/**
	 * Writes every table in states into record recordId in the layout loadStates reads; setRecord
	 * replaces an existing record, so recordId should be one that initStorage created.
	 */
	public final void saveStates(int recordId) {
		ByteArrayOutputStream bytes = null;
		DataOutputStream dos = null;
		RecordStore store = null;
		byte live = 0;

		try {
			// When saving from inside step(), the in-progress branch is written for the current
			// task so the record reflects it. The finally block then puts the live value back.
			if (running) {
			    live = getState(stateIndex(currentTaskId), (byte) 0);
			    setState(stateIndex(currentTaskId), (byte) 0, (byte) currentBranchState);
			}

			store = RecordStore.openRecordStore("fuck_script_rms", true);
			bytes = new ByteArrayOutputStream();
			dos = new DataOutputStream(bytes);

			dos.writeShort(states.getSize());
			for (int i = 0; i < states.getSize(); ++i) {
				ScriptBuffer c = (ScriptBuffer) states.get(i);
				dos.writeUTF(c.scriptName);

				dos.writeShort(c.taskIds.length);
				for (int j = 0; j < c.taskIds.length; ++j) {
					dos.writeShort(c.taskIds[j]);
				}

				dos.writeShort(c.taskStates.length);
				dos.write(c.taskStates);
			}

			byte[] buf = bytes.toByteArray();
			store.setRecord(recordId, buf, 0, buf.length);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
		    try {
		        // Undo the temporary in-progress value so the live table reads as before.
		        if (running) setState(stateIndex(currentTaskId), (byte) 0, live);
		        if (bytes != null) bytes.close();
		        if (dos != null) dos.close();
		        if (store != null) store.closeRecordStore();
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
	}

	/**
	 * 0 means the task has finished no branch, n means branch n - 1 finished last;
	 * checkStateValue(12, 2) is true once task 12 has finished its second branch.
	 */
	public final boolean checkStateValue(int taskId, int state) {
		return getState(stateIndex(taskId), (byte) 0) == state;
	}

}
