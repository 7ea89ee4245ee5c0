package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.Errors;
import com.ixviza.sanketlife.development.LongEcgConfig;

/**
 * Callback for a long ECG report. Failures arrive through onError and the record with its PDF
 * through onPdfAvailable.
 */
public interface LongPdfCallBack {
  void onError(Errors error);

  void onPdfAvailable(LongEcgConfig longEcgConfig);

}
