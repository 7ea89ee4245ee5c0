/*
 * Holds the measurements for one ECG segment: integer markers for the Q, S, T and U parts, a list
 * of ECGP entries, the irregularity flags, and interval and rate values. The constructor creates
 * the P list before calling init, because init clears it. clone copies every scalar and adds a
 * clone of each ECGP, so the copy's P list shares no entries with the original. init resets every
 * field to zero or false and empties P, so an instance can be reused.
 */
package in.co.drarelin.ecg;

import java.util.ArrayList;

public class ECGSegment {
	public double HRV;

	
	public int startI;
	public int endI;
	public int startR;
	public int endR;
	public int startQ;
	public int Q;
	public int startnQ;
	public int nQ;
	public int S;
	public int endS;
	public int startT;
	public int T;
	public int endT;
	public boolean TInverted;

	public int startU;
	public int U;
	public int endU;
	public ArrayList<ECGP> P;
	public boolean PInverted;
	public boolean PCrestsFound;
	
	public boolean IrregularRhythm;
	public boolean IrregularPR;
	public boolean IrregularQRS;
	public double BPM;
	public double P_BPM;
	public double QRS;
	public double QT;
	public int STS;
	public double ST;
	public double PR;
	public int PRS;
	
	public int DiagnosedCondition;

	/**
	 * P must exist before init runs, since init calls P.clear().
	 */
	public ECGSegment(){
		P = new ArrayList<ECGP>();
		init();
	}
	
	@Override
	public ECGSegment clone(){
		ECGSegment clone = new ECGSegment();
		clone.HRV = HRV;
		
		clone.startI = startI;
		clone.endI = endI;
		clone.startR = startR;
		clone.endR = endR;
		clone.startQ = startQ;
		clone.Q = Q;
		clone.startnQ = startnQ;
		clone.nQ = nQ;
		clone.S = S;
		clone.endS = endS;
		clone.startT = startT;
		clone.T = T;
		clone.endT = endT;
		clone.TInverted = TInverted;
		clone.startU = startU;
		clone.U = U;
		clone.endU = endU;
		// Each entry is copied through ECGP.clone, so changing the clone's P entries leaves this
		// segment unchanged.
		for(int i=0; i<P.size(); i++)
			clone.P.add(P.get(i).clone());
		
		clone.PInverted = PInverted;
		clone.PCrestsFound = PCrestsFound;
		clone.IrregularRhythm = IrregularRhythm;
		clone.IrregularPR = IrregularPR;
		clone.IrregularQRS = IrregularQRS;
		clone.BPM = BPM;
		clone.P_BPM = P_BPM;
		clone.QRS = QRS;
		clone.QT = QT;
		clone.STS = STS;
		clone.ST = ST;
		clone.PR = PR;
		clone.PRS = PRS;
		clone.DiagnosedCondition = DiagnosedCondition;

		return clone;
	}
	public void init(){
		HRV = 0;
		
		startI = 0;
		endI = 0;
		startR = 0;
		endR = 0;
		startQ = 0;
		Q = 0;
		startnQ = 0;
		nQ = 0;
		S = 0;
		endS = 0;
		startT = 0;
		T = 0;
		endT = 0;
		TInverted = false;
		startU = 0;
		U = 0;
		endU = 0;
		P.clear();
		PInverted = false;
		PCrestsFound = false;
		IrregularRhythm = false;
		IrregularPR = false;
		IrregularQRS = false;
		BPM = 0;
		P_BPM = 0;
		QRS = 0;
		QT = 0;
		STS = 0;
		ST = 0;
		PR = 0;
		PRS = 0;
		DiagnosedCondition = 0;
	}
   }
