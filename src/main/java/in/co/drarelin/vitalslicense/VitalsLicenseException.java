/*
 * Checked exception built from a message, a cause or both; the VitalsBT constructor and the client
 * calls declare it, so callers must catch or rethrow it.
 */
package in.co.drarelin.vitalslicense;

/**
 * Custom Exception Class for Vitals & Bluetooth Devices SDK
 * 
 */
public class VitalsLicenseException extends Exception {
    private static final long serialVersionUID = 1L;
    public VitalsLicenseException(String message){
    	super(message);
    }
    public VitalsLicenseException(String message, Throwable cause){
    	super(message, cause);
    }
    public VitalsLicenseException(Throwable cause){
    	super(cause);
    }
}
