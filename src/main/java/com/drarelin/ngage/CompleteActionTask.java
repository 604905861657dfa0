/*
 * Carries the arguments of one completeAction call onto a worker thread; run passes name,
 * actionValue and isNumber to EngageApiClient.completeAction unchanged.
 */
package com.drarelin.ngage;

final class CompleteActionTask implements Runnable
{
  final EngageApiClient apiClient;
  private final String name;
  private final long actionValue;
  private final boolean isNumber;
  
  CompleteActionTask(final EngageApiClient apiClient, final String name, final long actionValue, final boolean isNumber) {
      this.apiClient = apiClient;
      this.name = name;
      this.actionValue = actionValue;
      this.isNumber = isNumber;
  }
  
  @Override
  public final void run() {
      this.apiClient.completeAction(this.name, this.actionValue, this.isNumber);
  }
}
