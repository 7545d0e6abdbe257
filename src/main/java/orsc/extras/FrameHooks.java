/*
 * Runs the raid HUD, sound, quest guide and GE window hooks in that order, each in its own try so
 * one failing still lets the rest run.
 */
package orsc.extras;

import orsc.mudclient;

/**
 * The hooks run once per frame. Each call is contained: a hook that throws can
 * be no worse than one that never ran.
 */
public final class FrameHooks {

    private FrameHooks() {}

    public static void frame(final mudclient mc) {
        try {
            RaidHud.frame(mc);
        } catch (final Throwable ignored) {}

        try {
            EnhancedSound.frame(mc);
        } catch (final Throwable ignored) {}

        try {
            QuestGuideHud.frame(mc);
        } catch (final Throwable ignored) {}

        try {
            GeWindow.frame(mc);
        } catch (final Throwable ignored) {}
    }
}
