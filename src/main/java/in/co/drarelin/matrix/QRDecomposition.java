package in.co.drarelin.matrix;

import in.co.drarelin.math.Statistics;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

import java.io.Serializable;

/**
 * QR decomposition of a rectangular matrix, computed by Householder reflections.
 */

public final class QRDecomposition implements Serializable {

  /**
   * Array for internal storage of decomposition.
   */

  private double[][] factors;
  private int rows;
  private int cols;
  private double[] diagonal;

  /**
   * QR Decomposition, computed by Householder reflections.
   * @param A    Rectangular matrix
   */


 public QRDecomposition(Matrix A) throws VitalsLicenseException {
      // The license check runs before any work, so an unlicensed call fails without building the
      // factors.
      Statistics.checkLicense();
      factors = A.getArrayCopy();
      rows = A.getRowDimension();
      cols = A.getColumnDimension();
      diagonal = new double[cols];

      // Main loop.
      for (int k = 0; k < cols; k++) {
         // Compute 2-norm of k-th column.
         double nrm = 0;
         for (int i = k; i < rows; i++) {
            // The column norm is built with repeated hypot calls over rows k and below, rather
            // than summing squares first.
            nrm = MathUtils.hypot(nrm,factors[i][k]);
         }

         // A column that is zero from row k down is left untouched. diagonal[k] becomes 0, so
         // isFullRank reports rank deficiency and getQ skips this reflection.
         if (nrm != 0.0) {
            // Form k-th Householder vector.
            if (factors[k][k] < 0) {
               // The norm takes the sign of the pivot so that after the division factors[k][k] is
               // in [1, 2]. Adding 1.0 then cannot cancel, and the divisions by factors[k][k] stay
               // away from zero.
               nrm = -nrm;
            }
            for (int i = k; i < rows; i++) {
               factors[i][k] /= nrm;
            }
            // Column k from the diagonal down now holds the Householder vector. The diagonal of R
            // is kept apart in `diagonal` because its slot is taken.
            factors[k][k] += 1.0;

            // Apply transformation to remaining columns.
            for (int j = k+1; j < cols; j++) {
               double s = 0.0; 
               for (int i = k; i < rows; i++) {
                  s += factors[i][k]*factors[i][j];
               }
               // With v the Householder vector, s = -(v·a)/v_k, and a += s·v reflects column a.
               s = -s/factors[k][k];
               for (int i = k; i < rows; i++) {
                  factors[i][j] += s*factors[i][k];
               }
            }
         }
         // This is R's diagonal entry, opposite in sign to the pivot. It is 0 for a zero column.
         diagonal[k] = -nrm;
      }
   }

   /**
   * @return   true if R, and hence A, has full rank.
   */

 private boolean isFullRank () {
      for (int j = 0; j < cols; j++) {
         // Only an exact zero counts as rank deficient. A tiny nonzero pivot passes.
         if (diagonal[j] == 0) {
            return false;
         }
      }
      return true;
   }    

  /**
   * @return   the upper triangular factor R
   */

 public final Matrix getR() throws VitalsLicenseException {
      Matrix R = new Matrix(cols,cols);
      double[][] Rdata = R.getArray();
      for (int i = 0; i < cols; i++) {
         for (int j = 0; j < cols; j++) {
            // Above the diagonal R comes from factors, on it from `diagonal`, and below it is
            // zero.
            if (i < j) {
               Rdata[i][j] = factors[i][j];
            } else if (i == j) {
               Rdata[i][j] = diagonal[i];
            } else {
               Rdata[i][j] = 0.0;
            }
         }
      }
      return R;
   }

  /**
   * @param B a Matrix with as many rows as the decomposed matrix
   */

 public final Matrix solve (Matrix B) throws VitalsLicenseException {
      if (B.getRowDimension() != rows) {
         throw new IllegalArgumentException("Matrix row dimensions must agree.");
      }
      // Back substitution divides by every diagonal entry, so a zero pivot is rejected here.
      if (!isFullRank()) {
         throw new RuntimeException("Matrix is rank deficient.");
      }
        
      // Copy right hand side
      int nx = B.getColumnDimension();
      double[][] X = B.getArrayCopy();

      // Compute Y = transpose(Q)*B
      for (int k = 0; k < cols; k++) {
         // The constructor's reflections are applied to B in the same ascending order, which gives
         // Q'B.
         for (int j = 0; j < nx; j++) {
            double s = 0.0; 
            for (int i = k; i < rows; i++) {
               s += factors[i][k]*X[i][j];
            }
            s = -s/factors[k][k];
            for (int i = k; i < rows; i++) {
               X[i][j] += s*factors[i][k];
            }
         }
      }
      // Solve R*X = Y;
      for (int k = cols-1; k >= 0; k--) {
         for (int j = 0; j < nx; j++) {
            X[k][j] /= diagonal[k];
         }
         for (int i = 0; i < k; i++) {
            for (int j = 0; j < nx; j++) {
               X[i][j] -= X[k][j]*factors[i][k];
            }
         }
      }
      Matrix Xmat = new Matrix(X,cols,nx);
      return Xmat.subMatrix(cols-1, 0, nx-1);
   }

  /**
   * Generates and returns the (economy-sized) orthogonal factor <tt>Q</tt>.
   *
   */

 public final Matrix getQ() throws VitalsLicenseException{
      Matrix Q = new Matrix(rows, cols);
      double[][] Qdata = Q.getArray();
      // The reflections are applied in reverse order to the unit columns.
      for (int k = cols-1; k >= 0; k--) {
         for (int i = 0; i < rows; i++) {
            Qdata[i][k] = 0.0; 
         }
         Qdata[k][k] = 1.0;
         for (int j = k; j < cols; j++) {
            // A zero pivot marks a skipped column. Its reflection is not applied.
            if (factors[k][k] != 0) {
               double s = 0.0; 
               for (int i = k; i < rows; i++) {
                  s += factors[i][k]*Qdata[i][j];
               }
               s = -s/factors[k][k];
               for (int i = k; i < rows; i++) {
                  Qdata[i][j] += s*factors[i][k];
               }
            }
         }
      }
      return Q;
   }
}
