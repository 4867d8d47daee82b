/*
 * Start and stop contract for whatever coordinates task runners.
 */
package com.calnelor.cloudshell.runner;

import com.calnelor.utils.lifecycle.Lifecycle;

public interface TaskCoordinator extends Lifecycle {

  void startUp();

  void shutdown();

}
