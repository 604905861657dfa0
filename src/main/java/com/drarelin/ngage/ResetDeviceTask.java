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
      final String buildDeviceParams = this.apiClient.buildDeviceParams();
      try {
    	  new JSONObject(this.apiClient.sendRequest("resetdevice", buildDeviceParams)).getJSONObject("result");
          System.exit(0);
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
}
