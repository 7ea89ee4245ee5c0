/*
 * Holds one ECG recording (its sample series and sample time) together with the per-segment
 * analysis results and the summary counts and rates derived from them. The constructor allocates
 * both lists before calling init, because init clears them. init zeroes every result so an
 * instance can be reused for a new recording. clone copies the samples and every scalar, and
 * copies each ECGSegment through its own clone. DiagnosedCondition holds a bitwise OR of
 * ECG_DIAGNOSIS values, which getDiagnosedCondition turns back into names.
 */
package in.co.drarelin.ecg;

import java.util.ArrayList;

public class ECGData {
	public ArrayList<Double> ECG;
	public double SampleTime;
	
	public int SegmentsWithNoP;
	public int SegmentsWithMoreThanOneP;
	public boolean IrregularRhythm;
	public int SegmentsWithIrregularRhythm;
	public boolean IrregularPR;
	public int SegmentsWithIrregularPR;
	public int SegmentsWithProlongedPR;
	public int SegmentsWithIncreasingPR;
	public int SegmentsWithNoQRS;
	public int SegmentsWithShortQRS;
	public int SegmentsWithWideQRS;
	public int SegmentsWithT;
	public int SegmentsWithU;
	
	public double HRV;
	public double BPM;
	public double SDNN;
	public String SDNNL;
	public double RRMean;
	public int DiagnosedCondition;
	
	public ArrayList<ECGSegment> ecgSegment;
	public double TotalRRDurationInSec;
	
	/**
	 * Each value after NORMAL is a distinct single bit, so several diagnoses can be ORed into one
	 * int and tested independently.
	 */
	public static enum ECG_DIAGNOSIS{
		NORMAL(0),
		INVALID_ECG(1),
		BRADYCARDIA(1<<1),
		TACHYCARDIA(1<<2),
		ATRIAL_FIBRILLATION(1<<3),
		ATRIAL_FLUTTER(1<<4),
		PREMATURE_VENTRICULAR_CONTRACTION(1<<5),
		PREMATURE_ATRIAL_CONTRACTION(1<<6),
		JUNCTIONAL_BRADYCARDIA(1<<7),
		JUNCTIONAL_TACHYCARDIA(1<<8),
		FIRST_DEGREE_ATRIOVENTRICULAR_BLOCK(1<<9),
		SUPRAVENTRICULAR_TACHYCARDIA(1<<10),
		MOBITZ_1(1<<11),
		MOBITZ_2(1<<12),
		VENTRICULAR_TACHYCARDIA(1<<13),
		VENTRICULAR_BRADYCARDIA(1<<14),
		THIRD_DEGREE_COMPLETE_BLOCK(1<<15),
		VENTRICULAR_FIBRILLATION(1<<16),
		ASYSTOLE(1<<17),
		POSSIBLE_ABNORMALITY(1<<18),
		;
		
		private ECG_DIAGNOSIS(int value){
			this.value = value;
		}
		
		public final int getValue(){
			return value;
		}
		/**
		 * Builds a comma-separated list of every set flag, in declaration order; for example uid 6
		 * (2 | 4) gives "BRADYCARDIA,TACHYCARDIA", and uid 0 gives "NORMAL".
		 */
		public static String getDiagnosedCondition(long uid){
			String uids = "";
			for(ECG_DIAGNOSIS resultEnum: ECG_DIAGNOSIS.values()){
				// NORMAL is 0, and 0 & uid always equals 0, so it must be skipped here or it would
				// be listed for every uid.
				if(resultEnum.getValue() != ECG_DIAGNOSIS.NORMAL.getValue() && (resultEnum.getValue() & uid) == resultEnum.getValue()){
					if(uids.isEmpty() == false)
						uids += ",";
					uids += resultEnum.toString();
				}
			}
			// No bit matched, so the result falls back to the NORMAL name rather than an empty
			// string.
			if(uids.isEmpty() == true)
				uids = ECG_DIAGNOSIS.NORMAL.toString();
			
			return uids;
		}
		private final int value;
	}

	public ECGData(){
		ECG = new ArrayList<Double>();
		
		ecgSegment = new ArrayList<ECGSegment>();
		init();
	}
	
	@Override
	public ECGData clone(){
		ECGData myClone = new ECGData();
		for(int i = 0; i < ECG.size(); i++)
			myClone.ECG.add(ECG.get(i));
		
		// Segments are cloned one by one, so the copy's segments and their P lists are new
		// objects, not shared with this instance.
		for(int i = 0; i < ecgSegment.size(); i++)
			myClone.ecgSegment.add(ecgSegment.get(i).clone());
		
		myClone.SegmentsWithNoP = SegmentsWithNoP;
		myClone.SegmentsWithMoreThanOneP = SegmentsWithMoreThanOneP;
		myClone.IrregularRhythm = IrregularRhythm;
		myClone.SegmentsWithIrregularRhythm = SegmentsWithIrregularRhythm;
		myClone.IrregularPR = IrregularPR;
		myClone.SegmentsWithIrregularPR = SegmentsWithIrregularPR;
		myClone.SegmentsWithProlongedPR = SegmentsWithProlongedPR;
		myClone.SegmentsWithIncreasingPR = SegmentsWithIncreasingPR;
		myClone.SegmentsWithNoQRS = SegmentsWithNoQRS;
		myClone.SegmentsWithShortQRS = SegmentsWithShortQRS;
		myClone.SegmentsWithWideQRS = SegmentsWithWideQRS;
		myClone.SegmentsWithT = SegmentsWithT;
		myClone.SegmentsWithU = SegmentsWithU;
		
		myClone.HRV = HRV;
		myClone.BPM = BPM;
		myClone.SDNN = SDNN;
		myClone.SDNNL = SDNNL;
		myClone.RRMean = RRMean;
		myClone.DiagnosedCondition = DiagnosedCondition;
		myClone.TotalRRDurationInSec = TotalRRDurationInSec;
		myClone.SampleTime = SampleTime;
		
		return myClone;
	}
	/**
	 * SampleTime is not reset here, so a reused instance keeps its previous sample time until it
	 * is set again.
	 */
	public void init(){
		ECG.clear();
		ecgSegment.clear();
		
		SegmentsWithNoP = 0;
		SegmentsWithMoreThanOneP = 0;
		IrregularRhythm = false;
		SegmentsWithIrregularRhythm = 0;
		IrregularPR = false;
		SegmentsWithIrregularPR = 0;
		SegmentsWithProlongedPR = 0;
		SegmentsWithIncreasingPR = 0;
		SegmentsWithNoQRS = 0;
		SegmentsWithShortQRS = 0;
		SegmentsWithWideQRS = 0;
		SegmentsWithT = 0;
		SegmentsWithU = 0;
		
		HRV = 0;
		BPM = 0;
		SDNN = 0;
		SDNNL = "";
		RRMean= 0;
		DiagnosedCondition = 0;
		TotalRRDurationInSec = 0;
	}
}
