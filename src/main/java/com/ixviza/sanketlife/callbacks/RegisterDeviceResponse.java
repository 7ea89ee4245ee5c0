package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.Errors;

/**
 * Callback for registering an ECG device. Failures arrive through onError and the registered
 * device id through onSuccess.
 */
public interface RegisterDeviceResponse {
  void onError(Errors error);

  void onSuccess(String deviceId);

}
