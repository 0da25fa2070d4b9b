/*
 * Labels a background task as short-running or long-running.
 */
package com.amazon.tv.concurrent;

/** How long a background task runs, which picks the executor it goes to. */
public enum TaskType {
    SHORT_LIVED,
    LONG_LIVED
}
