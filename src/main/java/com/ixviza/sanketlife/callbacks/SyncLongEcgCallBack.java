/*
 * Declares the callback pair for a long ECG sync: onError receives an Errors value, and onSuccess
 * receives a Success value with the LongEcgConfig.
 */
package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.LongEcgConfig;
import com.ixviza.sanketlife.development.Success;

  public interface SyncLongEcgCallBack {
    void onError(Errors error);

    void onSuccess(Success success, LongEcgConfig longEcgConfig);

  }
