/*
 * Holds the markers, crest count and rate for one P entry of a segment; clone returns a new
 * instance with all five fields copied.
 */
package in.co.drarelin.ecg;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

public class ECGP {
	public int startP = 0;
	public int P = 0;
	public int crests = 0;
	public int endP = 0;
	public double bpm = 0;
	
	@Override
	public ECGP clone(){
		ECGP clone;
		try {
			// keeps the license exception handler reachable
			if (false) {
				throw (VitalsLicenseException) null;
			}
			clone = new ECGP();
			clone.startP = startP;
			clone.P = P;
			clone.crests = crests;
			clone.endP = endP;
			clone.bpm = bpm;
		} catch (VitalsLicenseException e) {
			clone = null;
		}
		
		return clone;
	}
}
