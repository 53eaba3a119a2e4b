/*
 * Tracks key state as bit masks for a game loop. Key events call press and release with masks from
 * getKeyMask. Each change to the held set is queued in a small ring buffer. update is called once
 * per frame and consumes one queued state, or the live state when the queue is empty, so a tap
 * that starts and ends between frames is still seen. update derives the held keys, the newly
 * pressed keys and quick repeats of the same press.
 */
package com.a.a.image;

import javax.microedition.lcdui.Canvas;

import dream.GameCore;

public final class KeyInput {
    /**
     * Bits that went down in the most recent update.
     */
    private int pressed;
    /**
     * Set for one update when the same mask is pressed again soon after the previous press.
     */
    private int repeatKeys;
    private int down;
    private int lastPressed;
    private int repeatCount;
    /**
     * The live held set that press and release edit.
     */
    private int pending;
    /**
     * Ring buffer from queueHead to queueTail. One slot stays empty so a full buffer can be told
     * apart from an empty one, leaving room for three states.
     */
    private int[] keyQueue = new int[4];
    private int queueHead;
    private int queueTail;
    private Canvas canvas;

    public KeyInput(Canvas canvas) {
        this.canvas = canvas;
    }

    private final boolean enqueue(int state) {
        // When the buffer is full the snapshot is dropped, but pending still carries the change.
        // press and release ignore the return value.
        if ((this.queueTail + 1) % this.keyQueue.length == this.queueHead) {
            return false;
        }
        this.keyQueue[this.queueTail] = state;
        this.queueTail = (this.queueTail + 1) % this.keyQueue.length;
        return true;
    }

    public final void press(int mask) {
        this.pending |= mask;
        this.enqueue(this.pending);
    }

    public final int getKeyMask(int keyCode) {
        // Maps each known key code to a single bit and returns −1 for any other code.
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        this.canvas.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM0) {
            return 1;
        }
        if (keyCode == Canvas.KEY_NUM1) {
            return 2;
        }
        if (keyCode == Canvas.KEY_NUM3) {
            return 8;
        }
        if (keyCode == Canvas.KEY_NUM5) {
            // With centerKeyEnabled set, or nextStage 39, NUM5 gets its own bit. Otherwise it
            // shares bit 32 with code −5.
            if (GameCore.centerKeyEnabled || GameCore.nextStage == 39) {
                return 262144;
            }
            return 32;
        } else {
            if (keyCode == -5) {
                return 32;
            }
            if (keyCode == Canvas.KEY_NUM7) {
                return 128;
            }
            if (keyCode == Canvas.KEY_NUM9) {
                return 512;
            }
            if (keyCode == Canvas.KEY_NUM2) {
                return 16384;
            }
            if (keyCode == Canvas.KEY_NUM4) {
                return 32768;
            }
            if (keyCode == Canvas.KEY_NUM6) {
                return 65536;
            }
            if (keyCode == Canvas.KEY_NUM8) {
                return 131072;
            }
            if (keyCode == Canvas.KEY_STAR) {
                return 1024;
            }
            if (keyCode == Canvas.KEY_POUND) {
                return 2048;
            }
            if (keyCode == -1) {
                return 4;
            }
            if (keyCode == -2) {
                return 256;
            }
            if (keyCode == -3) {
                return 16;
            }
            if (keyCode == -4) {
                return 64;
            }
        }
        return -1;
    }

    public final boolean isDown(int bit) {
        return (this.down & bit) != 0;
    }

    public final boolean isPressed(int bit) {
        return (this.pressed & bit) != 0;
    }

    public final void release(int mask) {
        // Clears the bits from the live state and queues the result, just as press sets and
        // queues.
        this.pending &= ~mask;
        this.enqueue(this.pending);
    }

    public final void reset() {
        this.repeatKeys = 0;
        this.lastPressed = 0;
        this.repeatCount = 0;
        this.pending = 0;
        this.down = 0;
        this.pressed = 0;
        for (int i = 0; i < this.keyQueue.length; ++i) {
            this.keyQueue[i] = 0;
        }
        this.queueTail = 0;
        this.queueHead = 0;
    }

    public final void update() {
        int incoming;
        if (this.queueTail != this.queueHead) {
            incoming = this.keyQueue[this.queueHead];
            this.queueHead = (this.queueHead + 1) % this.keyQueue.length;
        } else {
            incoming = this.pending;
        }
        // Example: previous down 0b0100 and incoming 0b0110 give pressed 0b0010.
        this.pressed = ~this.down & incoming;
        this.down = incoming;
        ++this.repeatCount;
        if (this.pressed != 0) {
            // the same key pressed again within a few updates counts as a repeat
            if (this.lastPressed == 0 || this.repeatCount >= 4 || this.lastPressed != this.pressed) {
                this.repeatCount = 0;
                this.repeatKeys = 0;
                this.lastPressed = this.pressed;
            } else {
                this.repeatKeys = this.pressed;
                this.lastPressed = 0;
            }
        } else if (this.repeatKeys != 0) {
            this.repeatKeys = 0;
        }
    }

    static {
        int[] ls = new int[]{21, -21};
        int[] rs = new int[]{22, -22};
    }
}
