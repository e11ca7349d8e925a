/*
 * Names every user-facing message. getKey lowercases the constant name to form the YAML key, so
 * HELP_START is looked up as help_start. Renaming a constant therefore changes the key that every
 * language file must contain.
 */
package org.example.allitems;

import java.util.Locale;

enum Msg {
    NO_PERMISSION,
    SAFE_ERROR,

    BROADCAST_START,
    BROADCAST_FINISH,

    CMD_STOPPED,
    CMD_RESET,
    CMD_RELOAD,

    HELP_START,
    HELP_STOP,
    HELP_RESET,
    HELP_SHOW,
    HELP_SKIP,
    HELP_TIMER,
    HELP_RELOAD,

    SHOW_NOT_RUNNING,
    SHOW_ALL_DONE,
    CURRENT_TARGET_TIMER_OFF,
    CURRENT_TARGET_TIMER_ON,
    TIMER_STATE_PAUSED,

    SKIP_NONE,
    SKIP_DONE,

    TIMER_USAGE,
    TIMER_ALREADY_ON,
    TIMER_ENABLED,
    TIMER_ALREADY_OFF,
    TIMER_DISABLED_CONF,
    TIMER_IS_DISABLED,
    TIMER_ALREADY_PAUSED,
    TIMER_PAUSED,
    TIMER_NEED_ON,
    TIMER_ALREADY_RUNNING,
    TIMER_RESUMED,
    TIMER_RESET_DONE,
    TIMER_UNKNOWN,

    ACTIONBAR_HINT,
    HANDIN_SUCCESS_WITH_TIME,
    HANDIN_SUCCESS_NO_TIME,
    BOSSBAR_TIMER_OFF,
    BOSSBAR_TIMER_SEGMENT,
    BOSSBAR_PAUSED_SUFFIX,
    BOSSBAR_TITLE,
    BAR_TARGET_DONE,
    
    UPDATE_AVAILABLE,
    UPDATE_DOWNLOAD;
    
    String getKey() {
        // Locale.ROOT keeps the lowercase mapping the same on every server locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
