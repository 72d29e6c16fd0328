package com.welritro.helper;

/**
 * Listener for presses of the Home key. PasswordCheckActivity only declares a field of this type
 * and never sets or calls it, so it carries no callback here.
 */
public interface HomeWatcherListener {
}
