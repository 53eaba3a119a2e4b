package com.a.a.image;

import javax.microedition.lcdui.Graphics;
import com.game.battle.BattleScene;

/**
 * Plays one frame sequence of a Sprite. Mode 0 loops, modes 1 and 2 stop on the last frame, and
 * mode 2 draws that frame only once after finishing. advance has no case for mode 3, so mode 3
 * never moves.
 */
public class AnimationPlayer {
    private Sprite sprites;
    private int sequenceId;
    private int frameIndex;
    /**
     * Counts advance calls left on the current frame. It is reloaded from the new frame's bounds
     * value 5 each time the frame changes.
     */
    private short frameTimer;
    private byte playMode;
    private boolean drawPending;
    /**
     * Shared by every player. In modes 1 and 2 it halves the speed by counting down only on even
     * animation ticks.
     */
    public static boolean halfRate = false;

    public AnimationPlayer(Sprite sprites) {
        this.sprites = sprites;
    }

    private short nextFrameDuration() {
        return this.sprites.getBoundsValue(this.sequenceId, this.frameIndex, (byte) 5);
    }

    public final short getValue(int subIndex, byte offsetIndex) {
        return this.sprites.getPartValue(this.sequenceId, this.frameIndex, subIndex, offsetIndex);
    }

    /**
     * The timer is read after the sequence and frame are set, so it takes the new frame's
     * duration.
     */
    public final void start(int sequenceId, int frameIndex, byte playMode) {
        this.sequenceId = sequenceId;
        this.frameIndex = frameIndex;
        this.frameTimer = this.nextFrameDuration();
        this.playMode = playMode;
        this.drawPending = true;
    }

    public final void draw(Graphics g, int x, int y) {
        this.drawFrame(g, x, y, this.sequenceId, this.frameIndex);
    }

    /**
     * Mode and finished state come from this player even when another sequence or frame is passed
     * in.
     */
    public final void drawFrame(Graphics g, int x, int y, int sequenceId, int frameIndex) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 3:
                this.sprites.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                break;
            case 2:
                if (!this.isFinished()) {
                    this.sprites.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                    break;
                }
                // once finished, the last frame is drawn a single time only
                if (this.drawPending) {
                    this.sprites.paint(g, x, y, sequenceId, frameIndex, 0, 0, 0, 0);
                    this.drawPending = false;
                }
        }
    }

    public final void drawFrameFull(Graphics g, int x, int y, int sequenceId, int frameIndex, int colorOffset, int colorTint, int colorMul, int colorAdd) {
        switch (this.playMode) {
            case 0:
            case 1:
            case 3:
                this.sprites.paint(g, x, y, sequenceId, frameIndex, colorOffset, colorTint, colorMul, colorAdd);
                break;
            case 2:
                if (!this.isFinished()) {
                    this.sprites.paint(g, x, y, sequenceId, frameIndex, colorOffset, colorTint, colorMul, colorAdd);
                    break;
                }
                if (this.drawPending) {
                    this.sprites.paint(g, x, y, sequenceId, frameIndex, colorOffset, colorTint, colorMul, colorAdd);
                    this.drawPending = false;
                }
        }
    }

    /**
     * Returns -1 for an empty sequence.
     */
    public final int getLastFrameIndex(int sequenceId) {
        int animCount = this.sprites.getAnimCount(sequenceId);
        return animCount - 1;
    }

    /**
     * Asking for the sequence already playing does nothing, so neither the frame nor the play mode
     * changes.
     */
    public final void changeSequence(int sequenceId, byte playMode) {
        if (sequenceId != this.sequenceId) {
            this.sequenceId = sequenceId;
            this.frameIndex = 0;
            this.frameTimer = this.nextFrameDuration();
            this.playMode = playMode;
            this.drawPending = true;
        }
    }

    /**
     * The frame timer is kept, so the new frame runs out the old frame's remaining time.
     */
    public final void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public final int randomAnimDelay(int sequenceId) {
        return this.sprites.getBoundsValue(sequenceId, 0, (byte) 3);
    }

    public final void setPlayMode(byte playMode) {
        this.playMode = playMode;
    }

    public final int randomAnimOffset(int sequenceId) {
        return this.sprites.getBoundsValue(sequenceId, 0, (byte) 4);
    }

    public final Sprite getSprites() {
        return this.sprites;
    }

    public final byte getPlayMode() {
        return this.playMode;
    }

    public final short getCurrentValue() {
        return this.sprites.getPartCount(this.sequenceId, this.frameIndex);
    }

    public final int getSequenceId() {
        return this.sequenceId;
    }

    public final int getFrameIndex() {
        return this.frameIndex;
    }

    public final void advance() {
        short totalFrames = this.sprites.getAnimCount(this.sequenceId);
        // Guards the modulo below against a zero frame count.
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
                --this.frameTimer;
                if (this.frameTimer <= 0) {
                    // Wraps to the start: with 4 frames, index 3 goes to 0.
                    this.frameIndex = ++this.frameIndex % totalFrames;
                    this.frameTimer = this.nextFrameDuration();
                }
                break;
            }
            case 1: 
            case 2: {
                if (!AnimationPlayer.halfRate || BattleScene.animTick % 2L == 0L) {
                    --this.frameTimer;
                }
                // On the last frame the timer keeps counting down past zero, which is what makes
                // isFinished true.
                if (!this.isOnLastFrame() && this.frameTimer <= 0) {
                    this.frameIndex = ++this.frameIndex % totalFrames;
                    this.frameTimer = this.nextFrameDuration();
                }
            }
        }
    }

    /**
     * True only once the last frame's time has run out, not merely on reaching it.
     */
    public final boolean isFinished() {
        return this.frameIndex == this.sprites.getAnimCount(this.sequenceId) - 1 && this.frameTimer <= 0;
    }

    public final boolean isOnLastFrame() {
        return this.frameIndex == this.sprites.getAnimCount(this.sequenceId) - 1;
    }
}
