/*
 * Declares the callback pair for an ECG result: onError receives an Errors value, and onSuccess
 * receives a Success value together with the EcgConfig.
 */
package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.EcgConfig;
import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.Success;

public interface SaveEcgCallBack {
  void onError(Errors error);

  void onSuccess(Success success, EcgConfig ecgConfig);

}
