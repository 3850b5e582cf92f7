/*
 * Drives a looping idle animation. at(now) is polled with rising timestamps and alternates random
 * pauses with randomly picked scenes, reporting the scene and how far it has progressed. Its state
 * lives in the fields between calls, so calls must come in time order.
 */
package com.bravavio.financeiro;

import java.util.Random;

final class BugMoodMotion {
    static final int IDLE = 0;
    static final int DROOP = 1;
    static final int TEAR = 2;
    static final int CRY = 3;
    static final int RAIN = 4;
    static final int TRY_FLY = 5;

    static final class Frame {
        int scene;
        float progress;
    }

    /**
     * The one Frame is returned and overwritten by every call, so callers must read it before
     * calling at() again.
     */
    private final Frame frame = new Frame();
    private final Random random;

    private long nextAt = -1L;
    private long started;
    private long lastTick = -1L;
    private int duration;
    private int lastScene;

    BugMoodMotion(Random random) {
        this.random = random;
    }

    BugMoodMotion() {
        this(new Random());
    }

    /**
     * lastScene is kept, so the first scene after resuming still differs from the one played
     * before the pause.
     */
    void pause() {
        nextAt = -1L;
        lastTick = -1L;
        frame.scene = IDLE;
        frame.progress = 0f;
    }

    Frame at(long now) {
        // A fresh pause starts if the motion was paused, if time went backwards, or if more than
        // 1000 passed since the last tick.
        if (nextAt < 0L
                || now < lastTick
                || now - lastTick > 1000L) {
            frame.scene = IDLE;
            frame.progress = 0f;
            nextAt = now + pauseLength();
        }
        lastTick = now;

        if (frame.scene != IDLE) {
            if (now - started >= duration) {
                frame.scene = IDLE;
                frame.progress = 0f;
                nextAt = now + pauseLength();
            } else {
                frame.progress = Math.max(0f, Math.min(
                        1f, (now - started) / (float) duration));
            }
            return frame;
        }

        if (now < nextAt) {
            return frame;
        }

        // Picks evenly among scenes other than lastScene. With lastScene CRY (3), choices 0, 1, 2
        // and 3 become 1, 2, 4 and 5. Before any scene has played, all five are possible.
        int choice = random
                .nextInt(lastScene == IDLE ? 5 : 4);
        int scene = choice + 1;

        // Skip over the previous scene so the same one never plays twice in a row.
        if (lastScene != IDLE
                && scene >= lastScene) {
            scene = choice + 2;
        }

        lastScene = scene;
        frame.scene = scene;
        started = now;
        duration = length(scene);
        frame.progress = 0f;

        return frame;
    }

    /**
     * Gives a pause of 1400 to 3400 inclusive.
     */
    private long pauseLength() {
        return 1400L + random.nextInt(2001);
    }

    static int length(int scene) {
        switch (scene) {
            case DROOP:
                return 3400;

            case TEAR:
                return 2600;

            case CRY:
                return 3800;

            case RAIN:
                return 4400;

            case TRY_FLY:
                return 3600;

            default:
                return 0;
        }
    }
}
