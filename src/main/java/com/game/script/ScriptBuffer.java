package com.game.script;

/**
 * Holds a byte payload, a short code table and a label, with no logic of its own.
 */
public final class ScriptBuffer {
	public byte payload[];
	public short codes[];
	public String label;
}
