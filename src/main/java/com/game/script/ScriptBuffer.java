package com.game.script;

/**
 * Saved task states of one scene script: its task ids, one state byte per task and the script name.
 */
public final class ScriptBuffer {
	public byte taskStates[];
	public short taskIds[];
	public String scriptName;
}
