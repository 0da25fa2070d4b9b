/*
 * One synchronous unit of work whose result execute returns directly.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

public interface Task<T> {
  T execute();
}
