/*
 * Fits an intercept against a Gaussian basis, or against a column of ones when h2 is 0, and stores
 * residual weights equal to the scaled basis minus y, which becomes -y when h2 is 0.
 */
package in.co.drarelin.fitting;

import in.co.drarelin.matrix.Matrix;
import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

public final class KernelSmoother{
    public Matrix weights;
	public double intercept;
	
	public KernelSmoother(Matrix x, Matrix y, Matrix p, double h1, double h2) throws VitalsLicenseException{
		Statistics.checkLicense();
		Matrix pDiag = p.inverse();
		
		Matrix X = h2 == 0 ? Matrix.filled(x.getRowCount(), 1, 1) : gaussianBasis(x, 1, h1, h2);
		intercept = p.divide(X).solve(pDiag.divide(y)).get(0, 0);
		
		weights = h2 == 0 ? Matrix.filled(x.getRowCount(), 1, 0) : gaussianBasis(x, intercept, h1, h2);
		weights = weights.minus(y);
	}

	/**
	 * Each row i becomes f·exp(-((d_i - s)/sd)²); for example, d_i = s + sd gives about 0.368·f.
	 */
	public static Matrix gaussianBasis(Matrix d, double f, double s, double sd) throws VitalsLicenseException {
		Matrix R = Matrix.filled(d.getRowCount(), 1, 0);
		for(int i = 0; i < R.size(); i++){
			if(i < d.size())
				R.set(i, 0, f * Math.exp(-1 * Math.pow((d.get(i, 0) - s)/sd, 2)));
		}
		return R;
	}
}
