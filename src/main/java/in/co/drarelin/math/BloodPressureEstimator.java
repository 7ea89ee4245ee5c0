package in.co.drarelin.math;

import in.co.drarelin.fitting.LinearRegression;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.util.ArrayList;

/**
 * Estimates systole, diastole and heart rate from paired time and magnitude samples and leaves
 * them in the public fields. Each call overwrites those fields, so one instance holds one result
 * at a time.
 */
public final class BloodPressureEstimator {
	/**
	 * These results are not reset at the start of a call. If analysis throws, they keep whatever
	 * the previous call left, and -1 in systole and diastole means computeBloodPressure found no
	 * usable extremum.
	 */
	public double systole = 0;
	public double diastole = 0;
	public double heartRate = 0;
	public double processTime = 0;
	public double rSquare = 0;
	public static double scaleFactor=0;
	public enum LogLevel{NONE,INFO,WARN,ERROR,DEBUG,VERBOSE}
	public static double gainFactor = 1.3;
	/**
	 * Static, so a change affects every instance. Only the first low-pass over the time series
	 * uses it; the other stages use filterOrder.
	 */
	static int lowPassOrder = 2;
	LogLevel logLevel = LogLevel.NONE;
	String storagePath = "/storage/sdcard0";
	int filterOrder = 2;

	// Helper Method :: Log
	private boolean isLoggable(LogLevel level){
		// If none, nothing is logged
		if(logLevel == LogLevel.NONE) return false;

		// If VERBOSE, always return true
		if(logLevel == LogLevel.VERBOSE) return true;

		// Else checking for specific levels
		if(level == LogLevel.INFO && logLevel == LogLevel.INFO) return true;
		else if((level == LogLevel.INFO || level == LogLevel.WARN) && logLevel == LogLevel.WARN) return true;
		else if((level == LogLevel.INFO || level == LogLevel.WARN || level == LogLevel.ERROR) && logLevel == LogLevel.ERROR) return true;
		else if((level == LogLevel.INFO || level == LogLevel.WARN || level == LogLevel.ERROR || level == LogLevel.DEBUG) && logLevel == LogLevel.DEBUG) return true;

		// At this point, returning false is always safe
		return false;
	}

	/**
	 * The license check runs before anything else, so no instance exists without it passing.
	 */
	public BloodPressureEstimator() throws VitalsLicenseException
	{
		Statistics.checkLicense();
	}

	/**
	 * Splits the signal into beats between valleys, fits amplitude against time and reads systole
	 * and diastole off a smoothed version of that fit. On return both fields are set, either to
	 * rounded times or to -1.
	 */
	private void computeBloodPressure(double[] filteredSignal, double[] tSignal,double[] filteredSignalHBP, double dominantFrequency,double[] signal) throws Exception
	{
		//Finding all EEP and SEP points respectively from the filtered signal.
		int[] extremaIndexArr = PeakLocator.findPeaks(filteredSignal);	// Finds all the peaks
		int[] minimaIndexArr = PeakLocator.findValleys(filteredSignal);// Finds all the valleys

		// Adjusting the length of the minima array
		if(extremaIndexArr[extremaIndexArr.length -1] > minimaIndexArr[minimaIndexArr.length-1])
		{
			// If the last peak comes after the last valley, the final sample is appended as a
			// closing valley, so the trailing beat still gets a bounded segment.
			int[] tmp = new int[minimaIndexArr.length+1];
			System.arraycopy(minimaIndexArr, 0, tmp, 0, minimaIndexArr.length);
			tmp[tmp.length - 1] = filteredSignal.length-1;
			minimaIndexArr = tmp;
		}

		// One entry per gap between consecutive valleys. Fewer than three valleys make the next
		// array sizes negative and throw, and the caller's catch absorbs that.
		int[] startIndexArr = new int[minimaIndexArr.length - 1];	// Stores indices of EEP's
		int[] endIndexArr = new int[minimaIndexArr.length -1];		// Store indices of SEP's
		double[] diastoleArr = new double[minimaIndexArr.length -1];

		for(int i=0; i < minimaIndexArr.length - 1 ;i++)
		{
			startIndexArr[i] = Statistics.minWithIndexInRange(filteredSignal, minimaIndexArr[i], minimaIndexArr[i+1]).index; // Populating the start indices
			Extremum e=Statistics.minWithIndexInRange(filteredSignalHBP, minimaIndexArr[i], minimaIndexArr[i+1]); // Storing the minimum
			endIndexArr[i] = e.index;// Looking for the nadir from the HBP signal.
			diastoleArr[i] = tSignal[e.index];
		}

		// Finding the correspondent SSP's for the SEP's and EEP's found in the preceding blocks
		int[] systoleArr = new int[startIndexArr.length - 1];
		// One entry per pair of consecutive segments, so these are one shorter than startIndexArr.
		int[] TmpEffArr = new int[startIndexArr.length - 1];
		int[] trueEffArr = new int[startIndexArr.length - 1];
		double[] systoleTimeArr = new double[startIndexArr.length -1];
		for(int i = 0; i < startIndexArr.length -1; i++)
		{
			systoleArr[i] = Statistics.maxWithIndexInRange(filteredSignal, startIndexArr[i], startIndexArr[i+1]).index; // Finding the peak and storing them in an array
			TmpEffArr[i] = Statistics.maxWithIndexInRange(filteredSignalHBP, endIndexArr[i], endIndexArr[i+1]).index; //Tmp EFF
			Extremum e=Statistics.maxWithIndexInRange(signal, endIndexArr[i], endIndexArr[i+1]); //True EFF
			trueEffArr[i] = e.index;
			systoleTimeArr[i] = tSignal[e.index];
		}

		// Finding the amplitude difference between the peak and the nadir of the HBP signal
		double[] diffArray = new double[systoleTimeArr.length];
		for(int i=0; i < endIndexArr.length-1 ; i++)
		{
			// Error condition
			if(	i >= diffArray.length ) continue;

			diffArray[i] =	(Math.abs(filteredSignalHBP[TmpEffArr[i]] - filteredSignalHBP[endIndexArr[i]]))*100;
		}
		// End of amplitude difference finding

		// The number of beats kept after the largest difference depends on the heart rate (beats per minute)
		int thresholdIndex = 16;
		// Finding the maximum
		Extremum e = Statistics.maxWithIndexOfArray(diffArray);
		// Array length - maximum's index determines the number of elements after.
		int diffToClip = diffArray.length - (e.index + 1);

		// The casts bind before the division, so this is whole beats per minute divided by 10. For
		// example 1.2 Hz gives 72 bpm, case 7 and thresholdIndex 8. Rates below 30 or from 150 bpm
		// up keep 16.
		switch((short) (int) (60.0 * dominantFrequency) / 10)
		{
		case 3:
		case 4:
		case 5:
			thresholdIndex = 7;
			break;
		case 6:
		case 7:
			thresholdIndex = 8;
			break;
		case 8:
			thresholdIndex = 9;
			break;
		case 9:
			thresholdIndex = 10;
			break;
		case 10:
		case 11:
		case 12:
			thresholdIndex = 11;
			break;
		case 13:
		case 14:
			thresholdIndex = 12;
			break;
		}
		int clipIndex = 0;
		// Clipping only when enough beats follow the maximum
		if(diffToClip > thresholdIndex+5)
		{
			// Keeps the maximum plus thresholdIndex+5 later beats. For example e.index 3 and
			// thresholdIndex 8 give 17 entries, indices 0 to 16. The guard above ensures clipIndex
			// is less than the array length.
			clipIndex = e.index + thresholdIndex + 6; // The difference list should be shortened
		}

		// Adjusting the time and difference arrays depending on the necessity for clipping
		if(clipIndex > 0)
		{
			// Runs only when clipping was chosen, because clipIndex is at least 13 whenever it is
			// set.
			double[] tmp = new double[clipIndex];
			System.arraycopy(diffArray, 0, tmp, 0, clipIndex);
			diffArray = new double[clipIndex];
			System.arraycopy(tmp, 0, diffArray, 0, clipIndex);
			tmp = new double[clipIndex];
			System.arraycopy(systoleTimeArr, 0, tmp, 0, clipIndex);
			systoleTimeArr = new double[clipIndex];
			System.arraycopy(tmp, 0, systoleTimeArr, 0, clipIndex);
		}

		double xAxis[] = new double[systoleTimeArr.length];
		double yAxis[] = new double[diffArray.length];
		System.arraycopy(systoleTimeArr, 0, xAxis, 0, systoleTimeArr.length);
		System.arraycopy(diffArray, 0, yAxis, 0, diffArray.length);

		// Trying to find the longest segment using regression
		double[] t = new double[systoleTimeArr.length];
		double[] d = new double[diffArray.length];
		System.arraycopy(systoleTimeArr, 0, t, 0, systoleTimeArr.length);
		System.arraycopy(diffArray, 0, d, 0, diffArray.length);
		// d and t always have equal length (diffArray is sized from systoleTimeArr and both are
		// clipped alike), so one index serves both throughout the loop.
		double temporarySquare = new LinearRegression(t, d).rSquare;
		// Dropping the largest difference as long as the fit does not get worse
		while(true)
		{
			double previousSquare = temporarySquare;
			// Setting the difference array
			double []tmpData = new double[d.length];
			double[] tmpTime = new double[t.length];
			System.arraycopy(d, 0, tmpData, 0, d.length);
			System.arraycopy(t, 0, tmpTime, 0, t.length);
			Extremum ee = Statistics.maxWithIndexOfArray(tmpData);
			// Every row of d corresponds to a row of t.
			ArrayList<Double> t2 = new ArrayList<Double>();
			ArrayList<Double> d2 = new ArrayList<Double>();
			int i;
			// Copying on the left side
			for (i = 0; i <= ee.index - 1; i++)
			{
				t2.add(tmpTime[i]);
			}
			// Copy till the end
			for (i = ee.index + 1; i < tmpTime.length; i++)
			{
				t2.add(tmpTime[i]);
			}
			for (i = 0; i <= ee.index-1; i++)
			{
				d2.add(tmpData[i]);
			}
			for (i = ee.index+1; i <= tmpData.length - 1; i++)
			{
				d2.add(tmpData[i]);
			}
			double[] reducedData = new double[d2.size()];
			double[] reducedTime = new double[t2.size()];
			// Sizing by reducedTime is enough, because both lists skip the same index.
			for(i=0;i<reducedTime.length;i++) {
				reducedData[i]=d2.get(i);
				reducedTime[i]=t2.get(i);
			}
			temporarySquare = new LinearRegression(reducedTime, reducedData).rSquare;
			// Only a strict drop in R-square stops the loop; an equal value keeps removing. On
			// stopping, t and d are still the last accepted set, before this removal.
			if(temporarySquare < previousSquare)
			{
				// Fit got worse: smoothing the regression of the current segment
				double[] coeffData = new LinearRegression(t, d).coefficients;
				double[] syTmp = ZeroPhaseFilter.applyZeroPhase(BiquadDesigner.designBiquad(Interpolator.interpolate(t, coeffData, 10)).coeffs, xAxis);
				Extremum extreme = Statistics.maxWithIndexOfArray(syTmp);
				Extremum extreme2 = Statistics.minWithIndexOfArray(syTmp);
				// -1 marks a result that sits on an edge: the minimum at the first index, the
				// maximum at the last, or both on the same sample.
				if(extreme2.index ==0 || extreme.index==xAxis.length-1 || extreme2.index==extreme.index)
				{
					diastole=-1;
					systole=-1;
				}
				else
				{
					// Math.round yields a long, widened back to double. Note that diastole comes
					// from the maximum and systole from the minimum.
					diastole=Math.round(xAxis[extreme.index]);
					systole=Math.round(xAxis[extreme2.index]);
				}
				if(isLoggable(LogLevel.INFO))
				{
					System.out.println("Systole: "+systole+" Diastole: "+diastole+" R-Square: "+rSquare);
				}
				return;
			}
			// Adjusting the data
			d = new double[reducedData.length];
			t = new double[reducedTime.length];
			System.arraycopy(reducedData, 0, d, 0, reducedData.length);
			System.arraycopy(reducedTime, 0, t, 0, reducedTime.length);
		}
	}

	/**
	 * Returns {start value, peak value, rSquare}, taken from systoleData at the indices found on
	 * the filtered curve.
	 */
	private static double[] refineFit(double[] systoleData,double[] xAxisValues,double[] MWT,int biquadThreshold,double rSquare) throws Exception
	{
		double[] x; // Contains the freshly computed X and Y points, and R-Square value.
		x=new double[3];
		x[2]=rSquare;
		// Maximum of the now filtered curve. Look for matching condition with the original
		double[] biquadFilteredSignal=ZeroPhaseFilter.applyZeroPhase(BiquadDesigner.designBiquad(Interpolator.interpolate(systoleData, xAxisValues, biquadThreshold)).coeffs, systoleData);
		Extremum e=Statistics.maxWithIndexOfArray(biquadFilteredSignal);
		// Getting the Y and X values from both SP and DP sides.
		x[1]=systoleData[e.index]; // Looking for the maximum
		// The minimum is searched only up to and including the position of MWT's maximum, so the
		// filtered signal must be at least that long.
		double[] leadingPart = new double[Statistics.maxWithIndexOfArray(MWT).index+1];
		System.arraycopy(biquadFilteredSignal,0,leadingPart,0,leadingPart.length);
		// Finding the nadir up to the maximum of MWT
		e = Statistics.minWithIndexOfArray(leadingPart);
		// With a weak fit the point one sample later is taken. The length test keeps e.index+1
		// inside systoleData.
		if( rSquare < 0.9 && systoleData.length > e.index +1)
		{
			x[0]=systoleData[e.index+1]; // Taking the next point when the fit is weak
		}
		else
		{
			x[0]=systoleData[e.index];
		}
		return x;
	}

	private static double dominantFrequency(double[] twoAxsis) throws VitalsLicenseException
	{
		int length = twoAxsis.length;
		// bit is the next power of two at or above length. For example 300 samples give 512, and
		// fftData then has 1025 slots.
		int bit = (int)Math.pow(2, Math.ceil(Math.log(length)/Math.log(2)));
		int nextPowerOfTwo = 2 * bit + 1;
		// Initializing the array which contains the Fourier data.
		double fftData[] = new double[nextPowerOfTwo];
		for(int i=0; i < length; i++)
		{
			// Interleaved 1-based layout: the real part goes in 2i+1 and the imaginary part in
			// 2i+2, and slot 0 is never used.
			fftData[2 * i + 1] = twoAxsis[i];
			fftData[2 * i + 2] = 0;
		}
		// Filling the remaining.
		for(int i=length; i < bit; i++)
		{
			fftData[2 * i + 1] = 0;
			fftData[2 * i + 2] = 0;				
		}
		// Performing the Fourier transform
		FftUtils fourier = new FftUtils();
		fourier.fft(fftData, bit);
		// Normalizing the real and the imaginary parts.
		for(int i=0; i < bit ; i++)
		{
			// Divides by the original sample count, not by the padded size bit.
			fftData[2* i + 1] = fftData[2 * i + 1]/length;	
			fftData[2* i + 2] = fftData[2 * i + 2]/length;
		}
		// Finding the dominant frequency.
		// Magnitude of the fourier components.
		double[] magnitudes = new double[bit / 2 + 1];
		// bit/2+1 bins, covering both the first bin and the middle one.
		magnitudes = FftUtils.magnitudes(magnitudes.length, fftData);
		double[] percentages = new double[magnitudes.length];
		percentages = FftUtils.percentRamp(percentages.length);
		Extremum e=Statistics.maxWithIndexOfArray(magnitudes);
		// Returns the ramp table entry at the strongest bin, not the bin index itself.
		return percentages[e.index]; // Contains the dominant frequency.
	}

	private static int findStartIndex(double[] tDiastole,double[] yDataPoints) throws VitalsLicenseException
	{
		int maximaDetector;
		int decMargin = 10; // Sampling step
		int systoleStartIndex;
		Extremum maximum = Statistics.maxWithIndexOfArray(tDiastole);
		// The element after the time maximum. If the maximum is the last element, the later lookup
		// at this index throws.
		systoleStartIndex = maximum.index + 1;
		// Decimates by 10 up to the maximum, with integer division. For example a maximum at 237
		// gives 23 samples taken from indices 0 to 220.
		double[] t = new double[maximum.index/decMargin];
		double[] y = new double[maximum.index/decMargin];
		int ii=0;
		for(int i=0; i < t.length; i++,ii+=decMargin)
		{
			t[i] = tDiastole[ii]; // Copying time
			y[i] = yDataPoints[ii]; // Copying every 10th element only
		}
		double[] yValueCopy = CurveFitter.smooth(y);
		ArrayList<Integer> systoleIndices = new ArrayList<Integer>();
		ArrayList<Double> systolePoints = new ArrayList<Double>();
		ArrayList<Double> systoleTimePoints = new ArrayList<Double>();
		ArrayList<Double> diastolePoints = new ArrayList<Double>();
		ArrayList<Integer> diastoleIndices = new ArrayList<Integer>();
		maximaDetector = 0;
		double deviation;
		double maxDeviation = 0;
		double tmpDiastoleTime = 300;
		// Starts at 1 and stops one short of the end so both neighbours exist. The state
		// alternates: wait for a local top, then for the following local bottom. The <= and >=
		// tests let a flat run count as the turning point.
		for(int i=1; i < yValueCopy.length - 1; i++)
		{
			deviation = yValueCopy[i-1] - yValueCopy[i];
			double nextDeviation = yValueCopy[i] - yValueCopy[i+1];
			if(maximaDetector == 0) // Looking for systole
			{
				if(deviation <= 0 && nextDeviation > 0)
				{
					systoleIndices.add(i);
					systolePoints.add(yValueCopy[i]);
					systoleTimePoints.add(t[i]);
					maximaDetector = 1;
				}
			}
			else if(deviation >= 0 && nextDeviation < 0) // Diastolic point found
			{
				diastoleIndices.add(i);

				diastolePoints.add(yValueCopy[i]);
				// Compares this bottom with the most recent top. There is always one, because
				// state 1 is reached only after a top is added.
				double di=Math.abs(systolePoints.get(systolePoints.size() - 1) - diastolePoints.get(diastolePoints.size() -1));
				// Swings of 0.02 or less are ignored. If none qualifies, the candidate stays at
				// its initial 300.
				if(di > 0.02)
				{
					// A new largest swing puts the candidate 50 after that top's time.
					if( di >= maxDeviation )
					{
						maxDeviation = di;
						tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1);
						tmpDiastoleTime += 50;
					}
					else
					{
						// Smaller swings offset by their share of the largest one. For example a
						// swing half as large gives 50 percent, so the offset is +25.
						double percentageOfDeviation=(di/maxDeviation) * 100;
						long roundedQuotient = Math.round(percentageOfDeviation);
						if(roundedQuotient < 25) tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1);
						else if(roundedQuotient < 45) tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1)+15;
						else if(roundedQuotient < 55) tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1)+25;
						else if(roundedQuotient < 65) tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1)+30;
						else if(roundedQuotient < 90) tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1)+35;
						else tmpDiastoleTime = systoleTimePoints.get(systoleTimePoints.size() -1)+40;
						// Any candidate above 275 is pinned to 285.
						if( tmpDiastoleTime > 275 )
						{
							tmpDiastoleTime = 285;
						}
					}
				}
				maximaDetector=0;
			}
		}
		// Applies on every path, so the default becomes 310.
		tmpDiastoleTime+=10;
		// Time to find the appropriate diastole position
		boolean factor=(tDiastole[systoleStartIndex] - tmpDiastoleTime) > 20;

		// Searches only when the time at the start index lies more than 20 beyond the candidate.
		if(factor)
		{
			// Returns the first index from the start onward whose rounded time equals the rounded
			// candidate.
			for(int i=systoleStartIndex; i < tDiastole.length; i++)
				if(Math.round((double)tmpDiastoleTime) == Math.round(tDiastole[i]))
				{
					return i;
				}
		}
		// Fallback whenever there is no large enough gap or no match.
		return systoleStartIndex;
	}

	/**
	 * Runs the pipeline on the shorter of the two lists. Every exception is printed and swallowed,
	 * so callers see failure only through unchanged result fields.
	 */
	public final void analyze(ArrayList<Double> toList,ArrayList<Double> toList2)
	{
		long startTime = System.currentTimeMillis();
		try
		{
			int number;
			if (toList2.size() > toList.size())
			{
				number = toList.size();
			}
			else
			{
				number = toList2.size();
			}
			// Error condition exists below
			int initial = 400;
			// At least 400 samples are needed, and the first 399 are skipped.
			if (number < initial)
			{
				throw new IllegalArgumentException("Data too less to compute");
			}
			// Takes elements 399 to number-1. For example 1000 samples give 601.
			double temporaryInstance[] = new double[number-initial+1];
			double tIns[] = new double[number-initial+1];
			for(int i=initial; i <= number; i++)
			{
				tIns[i-initial]=toList.get(i-1);
				temporaryInstance[i-initial]=toList2.get(i-1);
			}
			// Cuts after the largest time value, inclusive, and reverses both arrays, so
			// processing starts from that maximum.
			int toAnalyzeDataLength = Statistics.maxWithIndexOfArray(tIns).index + 1;
			double toAnalyzeData[] = new double[toAnalyzeDataLength];
			double toAnalyzeTime[] = new double[toAnalyzeDataLength];
			System.arraycopy(tIns, 0, toAnalyzeTime, 0, toAnalyzeDataLength);
			System.arraycopy(temporaryInstance, 0, toAnalyzeData, 0, toAnalyzeDataLength);
			Statistics.reverse(toAnalyzeTime);
			Statistics.reverse(toAnalyzeData);
			double dfSample[] = new double[2];
			double temp[],temp1[],temp2[];
			dfSample[0]=0.003;
			dfSample[1]=0;
			// LPF at 0.003 Hz
			temp = filterSignal(lowPassOrder,dfSample,FilterDesign.FilterType.LOWPASS,toAnalyzeTime);
			// HPF at 0.005 Hz
			dfSample[0]=0.005;
			dfSample[1]=0;
			temp1 = filterSignal(filterOrder,dfSample, FilterDesign.FilterType.HIGHPASS,toAnalyzeTime);
			// LPF at 0.15 Hz
			dfSample[0]=0.15;
			dfSample[1]=0;
			temp2 = filterSignal(filterOrder,dfSample, FilterDesign.FilterType.LOWPASS,temp1);
			// Performing second HPF at 0.003 Hz
			dfSample[0]=0.003;
			dfSample[1]=0;
			temp1 = filterSignal(filterOrder,dfSample,FilterDesign.FilterType.HIGHPASS,temp2);
			// Performing second LPF at 0.04 Hz
			dfSample[0]=0.04;
			dfSample[1]=0;
			temp2 = filterSignal(filterOrder,dfSample,FilterDesign.FilterType.LOWPASS,temp1);
			double heartRateFrequency =dominantFrequency(temp2);
			if(isLoggable(LogLevel.DEBUG))
				System.out.println("frequency "+heartRateFrequency);
			// For example 1.2 Hz gives 72.
			heartRate = Math.round((60.0*heartRateFrequency)); // Finding the heart rate
			// Applying the proper filters

			int cleanLen = toAnalyzeData.length;
			double cleanVa[]=new double[toAnalyzeData.length];
			System.arraycopy(toAnalyzeData,0,cleanVa,0,toAnalyzeData.length);
			// For example 300 samples give fftBit 512.
			int fftBit = (int) Math.pow(2, Math.ceil(Math.log(toAnalyzeData.length)/Math.log(2)));
			// Filling the data. Will be reflected.
			double[] filledDouble = new double[fftBit];
			int j = 0;
			// The first cleanLen slots hold the data reversed, and the rest continue with the data
			// forward. For example cleanLen 300 and fftBit 512 give slots 300 to 511 =
			// data[0..211].
			for(int i = toAnalyzeData.length -1;i>=0; i--)
			{
				filledDouble[j] = toAnalyzeData[i];
				if (j + cleanLen < fftBit)
				{
					filledDouble[j + cleanLen] = toAnalyzeData[j];
				}
				j++;
			}
			double tempCopy[]=new double[filledDouble.length];
			System.arraycopy(filledDouble,0,tempCopy,0,filledDouble.length);
			double[] tFftData = new double[fftBit];
			System.arraycopy(tempCopy, 0, tFftData, 0, fftBit);
			tFftData = FourierTransform.fourierTransform(tFftData);
			double[] sineCosComps = new double[2];
			// Low-Pass Filter
			sineCosComps[0] = 0.04;
			sineCosComps[1] = 0;
			double data[] = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, tFftData);
			// Applying the HPF
			sineCosComps[0] = 0.003;
			sineCosComps[1] = 0;
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.HIGHPASS, data);
			// Applying the HPF below the heart rate
			sineCosComps[0] = (heartRateFrequency -0.3) / 100;
			sineCosComps[1] = 0;
			// A band of plus or minus 0.3 around the heart-rate frequency, scaled by 1/100 like
			// the other cutoffs.
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.HIGHPASS,  data);
			// Applying the LPF
			sineCosComps[0] = (0.3 + heartRateFrequency) / 100;
			sineCosComps[1] = 0;
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, data);
			sineCosComps[0] = 0.25;
			sineCosComps[1] = 0;
			// The result of this filter is not used.
			filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, toAnalyzeTime);
			double[] continueData = new double[cleanLen];
			// Copying the first part of the data in reverse order
			for(int i = cleanLen;i>0;i--)
			{
				// continueData[k] = data[cleanLen-1-k]. This reverses the first cleanLen outputs,
				// which undoes the reflection made before the transform.
				continueData[i-1] = data[cleanLen - i];
			}
			// Finding the blood pressure with the processed data.
			computeBloodPressure(continueData,temp,continueData,heartRateFrequency,cleanVa);

		}
		catch(ArrayIndexOutOfBoundsException ae)
		{
			// Both handlers only print, then fall through to timing.
			ae.printStackTrace();
			if(isLoggable(LogLevel.ERROR))System.out.println("ArrayIndexOutOfBoundsException:"+ae.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(isLoggable(LogLevel.ERROR))System.out.println("Exception:"+e.getMessage());
		}
		// Set on success and on failure alike.
		processTime = (System.currentTimeMillis() - startTime) / 1000D;
		if(isLoggable(LogLevel.DEBUG))
			System.out.println("Process time (seconds):"+ processTime);
	}



	public final void analyzeTrimmed(ArrayList<Double> toList,ArrayList<Double> magList)
	{
		long startTime = System.currentTimeMillis();
		try
		{
			int number=0;
			if (magList.size() > toList.size())
			{
				number = toList.size();
			}
			else
			{
				number = magList.size();
			}

			// Error condition exists below
			int initial = 400;
			if (number < initial)
			{
				throw new IllegalArgumentException("Data too less to compute");
			}
			// Unlike analyze, this skips exactly 400 samples. With exactly 400 the arrays are
			// empty.
			int size=number-400;
			double magListCopy[]=new double[size];
			double toListCopy[] = new double[size];
			for(int i=400; i < number; i++)
			{
				toListCopy[i-initial]=toList.get(i);
				magListCopy[i-initial]=magList.get(i);
			}
			int index = findStartIndex(toListCopy,magListCopy);
			// Now consuming this data.
			double trimmedMagCopy[] = new double[magListCopy.length-index];
			double trimmedToCopy[] = new double[toListCopy.length-index];
			// Drops everything before the start index, in both series alike.
			System.arraycopy(toListCopy,index,trimmedToCopy,0,trimmedToCopy.length);
			System.arraycopy(magListCopy, index, trimmedMagCopy,0,trimmedMagCopy.length);

			double dfSample[] = new double[2];
			double temp[],temp1[],temp2[];
			dfSample[0] = 0.003;
			dfSample[1] =0;
			// LPF at 0.003 Hz
			temp = filterSignal(lowPassOrder,dfSample,FilterDesign.FilterType.LOWPASS,trimmedToCopy);
			// HPF at 0.005 Hz
			dfSample[0]=0.005;
			dfSample[1]=0;
			temp1 = filterSignal(filterOrder,dfSample, FilterDesign.FilterType.HIGHPASS,trimmedToCopy);
			// LPF at 0.15 Hz
			dfSample[0]=0.15;
			dfSample[1]=0;
			temp2 = filterSignal(filterOrder,dfSample, FilterDesign.FilterType.LOWPASS,temp1);
			// Performing second HPF at 0.003 Hz
			dfSample[0]=0.003;
			dfSample[1]=0;
			temp1 = filterSignal(filterOrder,dfSample,FilterDesign.FilterType.HIGHPASS,temp2);
			// Performing second LPF at 0.04 Hz
			dfSample[0]=0.04;
			dfSample[1]=0;
			temp2 = filterSignal(filterOrder,dfSample,FilterDesign.FilterType.LOWPASS,temp1);
			double heartRateFrequency =dominantFrequency(temp2);
			if(isLoggable(LogLevel.DEBUG))
				System.out.println("frequency "+heartRateFrequency);
			heartRate = Math.round((60.0*heartRateFrequency)); // Finding the heart rate
			// Applying the proper filters
			int cleanLen = trimmedMagCopy.length;
			double[] temp4=new double[trimmedMagCopy.length];
			System.arraycopy(trimmedMagCopy,0,temp4,0,trimmedMagCopy.length);
			int fftBit =(int) Math.pow(2, Math.ceil(Math.log(trimmedMagCopy.length)/Math.log(2)));
			// Filling the data. Will be reflected.
			double[] filledDouble = new double[fftBit];
			int j = 0;
			for(int i = trimmedMagCopy.length-1;i>=0; i--)
			{
				filledDouble[j] = trimmedMagCopy[i];
				if(j + cleanLen < fftBit) filledDouble[j + cleanLen] = trimmedMagCopy[j];
				j++;
			}
			double tempCopy[]=new double[filledDouble.length];
			System.arraycopy(filledDouble,0,tempCopy,0,filledDouble.length);
			double[] tFftData = new double[fftBit];
			System.arraycopy(tempCopy, 0, tFftData, 0, fftBit);
			tFftData = FourierTransform.fourierTransform(tFftData);
			double[] sineCosComps = new double[2];
			// Low-Pass Filter
			sineCosComps[0] = 0.04;
			sineCosComps[1] = 0;
			double data[] = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, tFftData);
			// Applying the HPF
			sineCosComps[0] = 0.003;
			sineCosComps[1] = 0;
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.HIGHPASS, data);
			// Applying the HPF below the heart rate
			sineCosComps[0] = (heartRateFrequency-0.3) / 100;
			sineCosComps[1] = 0;
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.HIGHPASS,  data);
			// Applying the LPF
			sineCosComps[0] = (heartRateFrequency+0.3) / 100;
			sineCosComps[1] = 0;
			data = filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, data);
			sineCosComps[0] = 0.25;
			sineCosComps[1] = 0;
			// The result of this filter is not used.
			filterSignal(filterOrder,sineCosComps, FilterDesign.FilterType.LOWPASS, trimmedToCopy);
			double[] continueData = new double[cleanLen];
			// Copying the first part of the data in reverse order
			for(int i = cleanLen;i>0;i--)
			{
				continueData[i-1] = data[cleanLen - i];
			}
			// Finding the blood pressure with the processed data.
			estimateByTriangles(continueData,temp,continueData,temp4);
		}
		catch(ArrayIndexOutOfBoundsException ae)
		{
			ae.printStackTrace();
			if(isLoggable(LogLevel.ERROR))System.out.println("ArrayIndexOutOfBoundsException:"+ae.getMessage());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(isLoggable(LogLevel.ERROR))System.out.println("Exception:"+e.getMessage());
		}
		processTime=(System.currentTimeMillis()-startTime)/1000d;
		if(isLoggable(LogLevel.DEBUG))
			System.out.println("Process time (seconds):"+processTime);
	}


	/**
	 * design returns the numerator coefficients and fills d with the denominator. Both are then
	 * passed to CurveFitter.fit.
	 */
	private static double[] filterSignal(int order, double[] frequencyComponents,FilterDesign.FilterType type,double[] inputData) throws VitalsLicenseException
	{
		// To obtain the filter coefficients
		ArrayList<Double> d = new ArrayList<Double>();
		double[] filterMeta = FilterDesign.design(order, frequencyComponents, type,d);
		// Copying the filter coefficients obtained
		double[] filterCoeff=new double[d.size()];
		int i=0;
		for(i=0;i<filterCoeff.length;i++)
		{
			filterCoeff[i]=d.get(i);
		}
		d.clear();
		return CurveFitter.fit(filterMeta,filterCoeff, inputData);
	}

	// Method to find the triangular area under the signal topped by second derivative
	private void estimateByTriangles(double[] filteredSignal, double[] tSignal, double[] filteredSignalHBP, double[] signal) throws Exception
	{
		//Finding all EEP and SEP points respectively from the filtered signal.
		int[] extremaIndexArr = PeakLocator.findPeaks(filteredSignal);	// Finds all the peaks
		int[] minimaIndexArr = PeakLocator.findValleys(filteredSignal);// Finds all the valleys

		// Adjusting the length of the minima array
		if(extremaIndexArr[extremaIndexArr.length -1] > minimaIndexArr[minimaIndexArr.length-1])
		{
			int[] tmp = new int[minimaIndexArr.length+1];
			System.arraycopy(minimaIndexArr, 0, tmp, 0, minimaIndexArr.length);
			tmp[tmp.length - 1] = filteredSignal.length-1;
			minimaIndexArr = tmp;
		}

		int[] startIndexArr = new int[minimaIndexArr.length - 1];	// Stores indices of EEP's
		int[] endIndexArr = new int[minimaIndexArr.length -1];		// Store indices of SEP's
		double[] diastoleArr = new double[minimaIndexArr.length -1];

		for(int i=0; i < minimaIndexArr.length - 1 ;i++)
		{
			startIndexArr[i] = Statistics.minWithIndexInRange(filteredSignal, minimaIndexArr[i], minimaIndexArr[i+1]).index; // Populating the start indices
			Extremum e=Statistics.minWithIndexInRange(filteredSignalHBP, minimaIndexArr[i], minimaIndexArr[i+1]); // Storing the minimum
			endIndexArr[i] = e.index;// Looking for the nadir from the HBP signal.
			diastoleArr[i] = tSignal[e.index];
		}

		// Finding the correspondent SSP's for the SEP's and EEP's found in the preceding blocks
		int[] systoleArr = new int[startIndexArr.length - 1];
		int[] TmpEffArr = new int[startIndexArr.length - 1];
		int[] trueEffArr = new int[startIndexArr.length - 1];
		double[] systoleTimeArr = new double[startIndexArr.length -1];
		for(int i = 0; i < startIndexArr.length -1; i++)
		{
			systoleArr[i] = Statistics.maxWithIndexInRange(filteredSignal, startIndexArr[i], startIndexArr[i+1]).index; // Finding the peak and storing them in an array
			TmpEffArr[i] = Statistics.maxWithIndexInRange(filteredSignalHBP, endIndexArr[i], endIndexArr[i+1]).index; //Tmp EFF
			Extremum e=Statistics.maxWithIndexInRange(signal, endIndexArr[i], endIndexArr[i+1]); //True EFF
			trueEffArr[i] = e.index;
			systoleTimeArr[i] = tSignal[e.index];
		}

		// Find the area of every triangle joining the SSP, corresponding SEP and the EEP. Store it in an array
		double[] area = new double[endIndexArr.length-1];
		double[] xAxisPoints = new double[endIndexArr.length - 1];
		double[] x;
		double[] y;
		double[] yAxisPointCoordinates;
		double A,B,C,S;	// Peak position, peak value, start position and start value of the triangle.
		// One triangle per pair of consecutive HBP nadirs: start (C,S), highest sample (A,B) and
		// end. A and C are sample indices while B and S are amplitudes, so the area mixes those
		// units.
		for(int i = 0; i < endIndexArr.length - 1 ;i++)
		{
			x = new double[2];
			y = new double[2];
			x[0] =endIndexArr[i];
			x[1]= endIndexArr[i+1];
			y[0] = filteredSignalHBP[(int)x[0]];
			y[1] =filteredSignalHBP[(int)x[1]];
			yAxisPointCoordinates = new double[(int) x[1] - ((int)x[0])+1];
			for(int j = (int)x[0]; j <= (int)x[1];j++) { yAxisPointCoordinates[ j -(int)x[0]] = j; }
			double []yInterPolated = Interpolator.interpolate(x,y,1);
			yInterPolated = ZeroPhaseFilter.applyZeroPhase(yInterPolated,yAxisPointCoordinates);
			double[] redData = new double[yAxisPointCoordinates.length];
			for(int j = 0;j<redData.length;j++)redData[j] = filteredSignalHBP[(int)yAxisPointCoordinates[j]];
			Extremum e = Statistics.maxWithIndexOfArray(redData);
			A = e.index+yAxisPointCoordinates[0];
			B = e.value;	// Max position from the HBP SBP signal
			C = yAxisPointCoordinates[0];
			S = yInterPolated[0];
			xAxisPoints[i] = tSignal[(int)C];
			double endX = yAxisPointCoordinates[yAxisPointCoordinates.length-1];
			double endY = yInterPolated[yInterPolated.length -1];
			double a,b,c,s;
			// Heron's formula. For example sides 3, 4 and 5 give s=6 and area sqrt(6*3*2*1)=6.
			a = Math.sqrt(Math.pow((B - S), 2) + Math.pow((A - C),2));
			b = Math.sqrt(Math.pow((B - endY), 2) + Math.pow((A - endX),2));
			c = Math.sqrt(Math.pow((S - endY), 2) + Math.pow((C - endX),2));
			s = (a + b + c)/2;
			area[i] = Math.sqrt((s-a) * s * (s-b) *(s-c));
		}
		// Find the maximum area triangle
		Extremum e = Statistics.maxWithIndexOfArray(area);
		// Walks back from the largest triangle to the nearest one at or below 20 percent of it.
		// For example areas [1,8,3,10] give bound 2 and j=0.
		double bound = 0.2*e.value;
		// Setting the TSP point
		int j;
		// If nothing qualifies, j ends at -1 and is clamped to 0 below.
		for(j = e.index;j>=(0);j--)
		{
			if(bound >= area[j]) {
				break;
			}
		}
		// Trimming the arrays
		if(j<0) j=0;

		// xAxisPoints and area have equal length, so both copies take the same count.
		double[] tmpTimeToMeasureArray = new double[xAxisPoints.length - j];
		System.arraycopy(xAxisPoints, j, tmpTimeToMeasureArray, 0, xAxisPoints.length - j);
		double[] rmsPower=new double[xAxisPoints.length - j];
		System.arraycopy(area, j, rmsPower, 0, area.length - j);
		double[] riseTime=rmsPower.clone();
		// The regression coefficients serve as weights over the trimmed times. Their count must
		// not exceed that array's length.
		LinearRegression r=new LinearRegression(tmpTimeToMeasureArray,rmsPower);
		double[] analogPercentage=r.coefficients;
		Extremum e1=Statistics.maxWithIndexOfArray(analogPercentage);
		double denominator=0;
		double numerator=0;
		for(int i=0;i< analogPercentage.length;i++)
		{
			numerator+= analogPercentage[i]*tmpTimeToMeasureArray[i];
			denominator+= analogPercentage[i];
		}
		// If the weights sum to zero, the mean and the deviation are not finite.
		double mean=numerator/denominator; //time
		double tmpLen=0;

		for(int i=0;i< analogPercentage.length;i++)
		{
			tmpLen+=Math.pow(tmpTimeToMeasureArray[i]-mean,2)*analogPercentage[i];
		}
		double standardDeviation=Math.sqrt(tmpLen/denominator);
		double []dTmp; // Holds the X and Y points and the rSquare value
		dTmp=refineFit(tmpTimeToMeasureArray,analogPercentage,riseTime,4,r.rSquare);
		double []info;
		// Increasing the interpolation factor until two consecutive results match
		for(int i=6;i < 17;i+=2)
		{
			// Tries factors 6, 8 and so on up to 16. Without a repeat, the factor 16 result is
			// kept.
			info=refineFit(tmpTimeToMeasureArray,analogPercentage,riseTime,i,r.rSquare);
			if(info[0]== dTmp[0] && info[1]== dTmp[1])
			{
				dTmp[2]=r.rSquare;
				break;
			}
			// Update the data
			dTmp = info;
		}
		// Add the standardDeviation where a point lies on the border
		if(dTmp[0]==tmpTimeToMeasureArray[0])
		{
			// A start stuck on the first time is replaced by the time at the largest weight plus
			// one deviation.
			dTmp[0]=standardDeviation+tmpTimeToMeasureArray[e1.index];
		}
		if(dTmp[1]==tmpTimeToMeasureArray[tmpTimeToMeasureArray.length-1])
		{
			// An end stuck on the last time is replaced by the time at the largest weight minus
			// one deviation.
			dTmp[1]=tmpTimeToMeasureArray[e1.index]-standardDeviation;
		}
		dTmp[0]= Math.round(dTmp[0]);
		dTmp[1]=Math.round(dTmp[1]);
		// systole comes from the first point and diastole from the second.
		systole= Math.round(dTmp[0]);
		diastole= Math.round(dTmp[1]);
		rSquare = dTmp[2];
		if(isLoggable(LogLevel.INFO))
			System.out.println("Systole: "+systole+" Diastole: "+diastole+" R-Square: "+rSquare);
	}
}
