/*
 * Decides whether to remind the user to enable alerts. It never reminds once alerts are enabled or
 * refused, always shows the first prompt, and stops after five. Later reminders wait ten minutes,
 * or a day when the system blocks alerts.
 */
package com.evtaren.parent;

final class NotificationPromptPolicy {
    static final long REMINDER_PAUSE_MS = 10L * 60L * 1000L;
    static final long BLOCKED_REMINDER_PAUSE_MS = 24L * 60L * 60L * 1000L;

    static boolean shouldPrompt(boolean enabled, boolean explicitlyDisabled, boolean systemBlocked,
            long lastPromptAt, int promptCount, long now) {
        if (enabled || explicitlyDisabled) return false;
        if (lastPromptAt == 0L) return true;
        if (promptCount >= 5) return false;
        if (now < lastPromptAt) return false;
        long pauseMs = systemBlocked ? BLOCKED_REMINDER_PAUSE_MS : REMINDER_PAUSE_MS;
        return now - lastPromptAt >= pauseMs;
    }
}
