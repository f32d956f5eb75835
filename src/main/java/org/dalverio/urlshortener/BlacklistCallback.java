package org.dalverio.urlshortener;

/**
 * Marks the screens that the blacklist's work is done from.
 */
public interface BlacklistCallback {
}
