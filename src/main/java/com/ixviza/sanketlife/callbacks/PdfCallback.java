package com.ixviza.sanketlife.callbacks;

import com.ixviza.sanketlife.development.EcgConfig;
import com.ixviza.sanketlife.development.Errors;

/**
 * Callback for a standard ECG report. Failures arrive through onError and the record with its
 * PDF through onPdfAvailable.
 */
public interface PdfCallback {
  void onError(Errors error);

  void onPdfAvailable(EcgConfig ecgConfig);

}
