/*
 * Builds a square factor `result` and a column order `permutation` from Aprecon, temp and CParray.
 * When Aprecon is missing, has no rows, has fewer rows than columns, or its column count differs
 * from temp's size, it returns a diagonal built from temp and CParray. Otherwise upperband chooses
 * the method: zero gives a scaled identity, xcols-1 or more gives a regularized QR factor, and
 * values in between give a factor of a banded normal matrix.
 */
package in.co.drarelin.fitting;

import in.co.drarelin.math.Statistics;
import in.co.drarelin.matrix.Matrix;
import in.co.drarelin.matrix.eigenvectors;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

/** Preconditioner
*
*/

public final class Preconditioner {

    public int[] permutation;
    public Matrix result;

    Preconditioner(Matrix Aprecon,
    Double upperband,
    Matrix temp, Matrix CParray) throws VitalsLicenseException{
    	Statistics.checkLicense();
        int Arows = (Aprecon == null)?0:Aprecon.getRowDimension();
        int Acols = (Aprecon == null)?0:Aprecon.getColumnDimension();
       	int xcols = temp.size();
       	permutation = new int[xcols];
       	// Starts as the identity order, which stays unchanged on the diagonal and no-band paths.
       	for (int i=0; i<xcols; i++) permutation[i] = i;
       	
       	if(Aprecon == null | Arows == 0 | Arows < Acols | xcols !=Acols){
       	    Matrix temp2=temp.diag();
       	    // Elementwise, each entry is sqrt(temp² + |CParray|), placed on a diagonal.
       	    result = temp2.arrayTimes(temp2).plus(CParray.abs()).sqrt().diag();
       	    return;
       	}
       	
       	// A NaN band width is treated as zero, which selects the no-band path.
       	if (Double.isNaN(upperband)) upperband = 0.0;

       	Matrix ApreconTa = Aprecon.times(temp);
       	
       	if (upperband != 0.0) {
       	   /* banded matrix */
       	   if (upperband>=xcols-1){
       	      /* regularize until the diagonal of R is large enough */
       	      Matrix regular = CParray.sqrt();
       	      Matrix At = ApreconTa.stack(regular);
       	      // Repeats the QR until the smallest |diagonal of R| reaches sqrt(EPSILON).
       	      while(true){
       	      	 permutation = At.permutation();
           	     result=At.selectColumns(At.getRowDimension()-1, permutation).qr().getR();
       	         result = result.subMatrix(xcols-1, 0, xcols-1);
       	         Double minDiag=result.diag().abs().min().get(0,0);
       	         Double threshold=Math.sqrt(Matrix.EPSILON);
       	         Boolean tooSmall=minDiag<threshold;
       	         if(!tooSmall)
       	         	break;
                 
                 // Each pass adds one identity to regular, so after k passes it is sqrt(CParray) +
                 // kI.
                 At=(ApreconTa = Aprecon.times(temp)).stack(regular=regular.plus(Matrix.scaledIdentity(xcols,xcols,1.0)));
       	      }
       	      
       	   }else if ((upperband > 0.0) && (upperband < xcols -1)){
       	      Matrix Areg = ApreconTa.transpose().times(ApreconTa).plus(CParray);
       	      int[] BM = new int[xcols];
       	      for (int i=0; i<xcols; i++) BM[i] = i;

       	      Matrix Breg = Areg.select(BM,BM);
       	     
       	      Matrix At = (Breg.bandFrom(upperband*-1.0)).bandTo(upperband);
       	      eigenvectors ev = At.eigen();

       	     result = ev.getFactor();
       	     permutation = BM;
       	     boolean flag = ev.isSingular();
             int scale=1;
       	     // shift the diagonal with growing steps until the decomposition succeeds
       	     while(flag){
                  // scale grows 1, 4, 16, so the total shift after three failures is 21.
                  At=At.plus(Matrix.scaledIdentity(xcols,xcols,scale));
                  ev = At.eigen();
                  result = ev.getFactor();
                  flag = ev.isSingular();
                  scale*=4;
                }
                
       	  } else{
        	  throw new IllegalArgumentException("Aprecon - Upperband should be >=0");
      	  }
       	
       	} else{
       	   /* no band */
       	   Matrix ApreconTApred = ApreconTa.transpose().times(ApreconTa).plus(CParray);
       	   // sqrt of the Frobenius norm: a norm of 16 gives 4 times the identity.
       	   result = Matrix.scaledIdentity(xcols,xcols,Math.max(Math.sqrt(Math.sqrt(ApreconTApred.arrayTimes(ApreconTApred).sum().get(0,0))), Math.sqrt(Matrix.EPSILON)));
       	}
    
    }

}
