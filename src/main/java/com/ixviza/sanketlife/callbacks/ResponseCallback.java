package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.Success;

/**
 * Callback for the capture screens. Failures arrive through onError and a finished capture
 * through onSuccess.
 */
public interface ResponseCallback {
  void onError(Errors error);

  void onSuccess(Success success);

}
