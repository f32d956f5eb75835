/*
 * Holds one static int count, shared across the app, starting at zero.
 */
package org.dalverio.urlshortener;

public class Counter {

    protected static int count = 0;

}
