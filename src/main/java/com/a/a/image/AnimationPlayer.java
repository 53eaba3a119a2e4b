/*
 * Steps and paints one animation sequence of a Sprite. start or changeSequence picks the sequence,
 * frame and play mode, and loads that frame's duration into frameTimer. advance is called once per
 * tick; it counts the timer down and moves to the next frame when the timer reaches zero, wrapping
 * in mode 0 and holding the last frame in modes 1 and 2. The draw methods pass a frame to
 * Sprite.paint, and in mode 2 a finished animation paints its last frame only once, tracked by
 * drawPending. Mode 3 is painted, but advance leaves it unchanged.
 */
package com.a.a.image;

import javax.microedition.lcdui.Graphics;
import com.game.battle.BattleScene;

public class AnimationPlayer {
    private Sprite sprite;
    private int sequenceId;
    private int frameIndex;
    private short frameTimer;
    /**
     * Play mode. 0 loops, 1 and 2 stop on the last frame, and 3 is never stepped by advance. For
     * any other value, draw paints nothing and advance does nothing.
     */
    private byte playMode;
    /**
     * start and changeSequence set this to true. The mode-2 draw path clears it after painting the
     * finished last frame once.
     */
    private boolean drawPending;
    /**
     * Shared by every player. When set, modes 1 and 2 decrement their timer only on ticks where
     * BattleScene.animTick is even.
     */
    public static boolean halfRate = false;

    public AnimationPlayer(Sprite sprite) {
        this.sprite = sprite;
    }

    /**
     * The duration is field 5 of the current frame's sprite bounds. It is the number of advance
     * calls the frame stays on screen before the next one is shown.
     */
    private short nextFrameDuration() {
        return this.sprite.getBoundsValue(this.sequenceId, this.frameIndex, (byte) 5);
    }

    public final short getBoxValue(int box, byte field) {
        return this.sprite.getBoxValue(this.sequenceId, this.frameIndex, box, field);
    }

    public final void start(int sequenceId, int frameIndex, byte playMode) {
        this.sequenceId = sequenceId;
        this.frameIndex = frameIndex;
        // frameIndex must be assigned before this call, because nextFrameDuration reads the
        // duration of the current frame.
        this.frameTimer = this.nextFrameDuration();
        this.playMode = playMode;
        this.drawPending = true;
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, x, y, this.sequenceId, this.frameIndex);
    }

    /**
     * The frame that is painted comes from the arguments. The finished check in mode 2 still uses
     * this player's own sequence and frame.
     */
    public final void drawFrame(Graphics g, int x, int y, int sequenceId, int frameIndex) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 3:
                this.sprite.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                break;
            case 2:
                if (!this.isFinished()) {
                    this.sprite.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                    break;
                }
                // once finished, the last frame is drawn a single time only
                if (this.drawPending) {
                    this.sprite.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                    this.drawPending = false;
                }
        }
    }

    /**
     * Works like drawFrame, but passes the clip offset and the extra clip size through to
     * Sprite.paint.
     */
    public final void drawFrameFull(Graphics g, int x, int y, int sequenceId, int frameIndex, int clipOffsetX, int clipOffsetY, int clipExtraW, int clipExtraH) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 3:
                this.sprite.paint(g, x, y, sequenceId, frameIndex, clipOffsetX, clipOffsetY, clipExtraW, clipExtraH);
                break;
            case 2:
                if (!this.isFinished()) {
                    this.sprite.paint(g, x, y, sequenceId, frameIndex, clipOffsetX, clipOffsetY, clipExtraW, clipExtraH);
                    break;
                }
                if (this.drawPending) {
                    this.sprite.paint(g, x, y, sequenceId, frameIndex, clipOffsetX, clipOffsetY, clipExtraW, clipExtraH);
                    this.drawPending = false;
                }
        }
    }

    public final int getLastFrameIndex(int sequenceId) {
        return this.sprite.getAnimLength(sequenceId) - 1;
    }

    public final void changeSequence(int sequenceId, byte playMode) {
        // Asking for the sequence that is already playing changes nothing, not even the play mode.
        // A caller can therefore request the same sequence every tick without restarting it.
        if (sequenceId != this.sequenceId) {
            this.sequenceId = sequenceId;
            this.frameIndex = 0;
            this.frameTimer = this.nextFrameDuration();
            this.playMode = playMode;
            this.drawPending = true;
        }
    }

    /**
     * Only the index changes. frameTimer keeps the value it had for the previous frame.
     */
    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public final int getFrameWidth(int sequenceId) {
        return this.sprite.getBoundsValue(sequenceId, 0, (byte) 3);
    }

    public final void setPlayMode(byte playMode) {
        this.playMode = playMode;
    }

    public final int getFrameHeight(int sequenceId) {
        return this.sprite.getBoundsValue(sequenceId, 0, (byte) 4);
    }

    public final Sprite getSprite() {
        return this.sprite;
    }

    public final byte getPlayMode() {
        return this.playMode;
    }

    public final short getBoxCount() {
        return this.sprite.getBoxCount(this.sequenceId, this.frameIndex);
    }

    public final int getSequenceId() {
        return this.sequenceId;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final void advance() {
        short totalFrames = this.sprite.getAnimLength(this.sequenceId);
        // An empty sequence, or a length of -1, is left untouched.
        if (totalFrames == -1 || totalFrames == 0) {
            return;
        }
        switch (this.playMode) {
            case 0: {
                if (AnimationPlayer.halfRate) {
                    long l = BattleScene.animTick % 2L;
                    if (l < 0L) {
                        int n = -1;
                    } else if (l == 0L) {
                        int n = 0;
                    } else {
                        int n = 1;
                    }
                }
                // In mode 0 the timer drops on every call, whatever halfRate says.
                --this.frameTimer;
                if (this.frameTimer <= 0) {
                    // Example with 3 frames: frameIndex 2 and timer 1 become timer 0. frameIndex
                    // then becomes 3 % 3 = 0, and the timer is reloaded from frame 0.
                    this.frameIndex = ++this.frameIndex % totalFrames;
                    this.frameTimer = this.nextFrameDuration();
                }
                break;
            }
            case 1: 
            case 2: {
                // Example with halfRate on: animTick 5 skips the decrement and animTick 6 performs
                // it, so each frame lasts twice as many ticks.
                if (!AnimationPlayer.halfRate || BattleScene.animTick % 2L == 0L) {
                    --this.frameTimer;
                }
                // On the last frame the index stops moving, but the timer keeps falling.
                // isFinished turns true once the timer has reached zero there.
                if (!this.isOnLastFrame() && this.frameTimer <= 0) {
                    this.frameIndex = ++this.frameIndex % totalFrames;
                    this.frameTimer = this.nextFrameDuration();
                }
            }
        }
    }

    public final boolean isFinished() {
        // The animation counts as finished only when it is on the last frame and that frame's
        // timer has run out.
        return this.frameIndex == this.sprite.getAnimLength(this.sequenceId) - 1 && this.frameTimer <= 0;
    }

    public final boolean isOnLastFrame() {
        // Unlike isFinished, this ignores the timer and is true as soon as the last frame is
        // shown.
        return this.frameIndex == this.sprite.getAnimLength(this.sequenceId) - 1;
    }
}
