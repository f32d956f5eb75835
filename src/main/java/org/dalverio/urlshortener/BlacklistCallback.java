package org.dalverio.urlshortener;

/**
 * A marker that the blacklist screens and the error dialog implement; it declares nothing.
 */
public interface BlacklistCallback {
}
