/*
 * Names the four provisioning tasks. Each carries a fixed flag that is true for starting and
 * stopping a session and false for both token tasks.
 */
package com.amazon.tv.ffsprovisioneeclientlib.provisioning.task;

public enum TaskId {
  START_PROVISIONING(true),
  STOP_PROVISIONING(true),
  SYNC_NETWORK_TOKEN(false),
  CLEAR_NETWORK_TOKEN(false);

  private final boolean isProvisionerRequired;

  TaskId(boolean isProvisionerRequired) {
    this.isProvisionerRequired = isProvisionerRequired;
  }

  public boolean isProvisionerRequired() {
    return isProvisionerRequired;
  }
}
