/*
 * Sends "resetdevice" with the device params on a worker thread, then ends the process with
 * System.exit(0). The exit happens only if the reply parses as JSON with a "result" object;
 * otherwise the exception is printed and the app keeps running.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class ResetDeviceTask implements Runnable
{
  final EngageApiClient apiClient;
  
  ResetDeviceTask(final EngageApiClient apiClient) {
      this.apiClient = apiClient;
  }
  
  @Override
  public final void run() {
      final String params = this.apiClient.buildDeviceParams();
      try {
    	  new JSONObject(this.apiClient.sendRequest("resetdevice", params)).getJSONObject("result");
          System.exit(0);
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
}
