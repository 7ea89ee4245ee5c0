package in.co.drarelin.fitting;

import in.co.drarelin.math.Statistics;
import in.co.drarelin.matrix.LUDecomposition;
import in.co.drarelin.matrix.Matrix;
import in.co.drarelin.vitalslicense.VitalsLicenseException;

/** TrustRegionSolver 
*
* Computes a trust-region step for H and d within the given radius.
*/

public final class TrustRegionSolver {
	
	public Matrix x = null;              /* Output - the step */
    public Matrix rssq = null;          /* Output - 0.5*x'*d*x + H'*x */
    public int mode = 0;               /* Output - 1 if the unshifted step was computed, otherwise 0 */
    public int nevals = 0;             /* Output - Function evaluations used to find lambda */
    public double lambda = 0.0;          /* Output - lambda, the damping parameter */

    TrustRegionSolver(Matrix H, Matrix d, double radius) throws VitalsLicenseException {
    	Statistics.checkLicense();
        double tolerance = Math.pow(10.0,-12.0);
        double epsilon = Math.pow(10.0,-8.0);
        int size = H.size();
        Matrix v = new Matrix(size,1);

        LUDecomposition V =new LUDecomposition(d);
        Matrix PT = V.getBasis();
        Matrix U = V.getValues().diag();
        U.sort();
        int p = U.columnIndices[0];
       
        int n = U.rowIndices[0];

        double maxRdiag = U.min().get(0, 0);
    
    // Transform H into the basis PT
        Matrix HR = PT.copy().transpose().times(H);

        // The sign is forced to ±1 and fixes the direction of the basis vector added to x below.
        double penalty = HR.sign().get(n,p)+((HR.get(n,p)==0.0)?1:0); // Sign of HR(n,p), 1 when it is zero
     	boolean done;
     	double shift;
        // The unshifted step is tried only when maxRdiag is positive. Otherwise the shift starts
        // at -maxRdiag.
        if (maxRdiag > 0.0) {
// Compute the unshifted step
           Matrix hn = HR.arrayDivide(U);
           lambda = 0.0;
           x = PT.times(hn);
           mode = 1;
           // The step is accepted up to 1.2 times the radius. With radius 2, any norm up to 2.4
           // passes.
           if(x.norm() <= radius * 1.2 ) { //within the trust region
              done = true;
	    }else{
	      done = false;
	    }
           shift = 0.0;
	} else {
           done = false;
           mode = 0;
           shift = -1*maxRdiag;
        }

        if(!done){
    	    int tfind;
    	    // The root search runs only when the residual is positive at the starting shift.
    	    double h1 = evaluate(shift, U, HR, radius);
          	if (h1 > 0) {
                BrentRootFinder  step = new  BrentRootFinder(shift,U, HR, radius);
                nevals = step.evaluations;
                
// See what is the value of the residual at the root found.
                h1 = Math.abs(evaluate(step.right, U, HR,radius)); 
                // A root counts only if its residual is within 1e-8. tfind codes: 2 is success; 3
                // means no root to that accuracy; 4 means the start residual was not positive; 5
                // means the norm fell outside 0.8 to 1.2 times the radius. Codes above 2 fall back
                // to lambda = -maxRdiag.
                if (h1 <= epsilon) {
                   lambda = step.right;  
                   x = PT.times(divideElementwise(U.plus(Matrix.constant(size,1,lambda)), HR));
                   double Xnorm = x.norm();
                   if ((Xnorm > radius * 1.2) || (Xnorm < radius * 0.8) ) {
                      tfind=5; // Step norm outside the accepted band
                      lambda = -1*maxRdiag;
                   } else {
                        tfind=2;
                   }
                } else {
                     lambda = -1*maxRdiag;
                     tfind=3; // No root to working accuracy
                }
       	    } else {
                     tfind=4;
                     lambda = -1*maxRdiag;
            }

            Matrix I = (new Matrix(size)).scale(lambda);
       	    // cancellation when tfind > 2
       	    if(tfind>2){  
      		   // This zeroes entries of HR in place, so every later use of HR sees them.
      		   zeroIfCancelled(U,I,HR);
       	    }
       	    
       	    x = PT.times(divideElementwise(U.plus(I), HR));
       	    double Xnorm = x.norm();
       	    if(tfind>2 && Xnorm < radius*0.8) { // Need to add a multiple of a basis vector to x to reach the radius
	           // v1 makes Xnorm^2 + v1^2 = radius^2. Radius 5 and Xnorm 3 give v1 = 4. The root is
	           // real because Xnorm < 0.8·radius.
	           double v1 = Math.sqrt(Math.pow(radius,2.0) - Math.pow(Xnorm,2.0));
	           Matrix v1temp = PT.getColumn(p).scale(v1*penalty);
               x = x.plus(v1temp);
            }

            // This uses the norm from before the basis vector was added. With the 0.8 and 1.2
            // bounds, at most one of the two corrections applies.
            if( (tfind>2) && (Xnorm > radius * 1.2)) {
               BrentRootFinder  step = new BrentRootFinder(shift, U, HR, radius);
               nevals = step.evaluations;
               lambda = step.right;  
               I = Matrix.constant(size, 1, 1.0).scale(lambda);
               x = PT.times(divideElementwise(U.plus(I), HR));
          	} 
	    }

       	 Matrix r = d.times(x);
       	 // rssq = 0.5·x'·d·x + H'·x.
       	 rssq = x.scale(0.5).transpose().times(r).plus(H.transpose().times(x));
    }
    
    final class BrentRootFinder {
    	public double left;
    	public double right;
    	public int evaluations;
        
        public BrentRootFinder(double x, Matrix f, Matrix H, double radius) throws VitalsLicenseException {
        	double epsilon = Matrix.EPSILON;
            evaluations=0;
            // The first probe is at x + 1. Later probes step by h, which doubles each pass and
            // starts at |x|/2, or 1 when x is 0.
            double h = (x!=0.0) ? Math.abs(x)/2.0  : 1.0  ;
            left = x;
            double h2;
            double y4;
       	 	double y1=evaluate(x,f,H,radius);
            evaluations++;
            right = x+1.0;
            double y2=evaluate(right,f,H,radius);
            evaluations++;
            // The bracket search stops at 50 evaluations, so it may end without a sign change.
            while ((y1>0) == (y2>0)){ // Search to obtain values of different sign
            	h = 2.0 * h;
                if ((y1>0) != (y2>0)){
                	break;
                }
                right = x + h;
                y2 = evaluate(right, f,H, radius);
                evaluations++;
                // Prevent infinite loop
                if (evaluations > 50){
                	break;
                }
            }
            y4=y2;
            h2  = h = 0.0; // last and previous step sizes
            while(y2!=0.0){
       	 		boolean sameSign=((y2>0)==(y4>0));
                // When the new value keeps the sign of y4, the far end resets to the previous
                // point so that a sign change stays bracketed.
                if(sameSign){
                	left = x;
                    h = right - x;
                    y4 = y1;
                    h2 = h;
                }

// Keep the better estimate in right
                if (Math.abs(y4) < Math.abs(y2)){
                	x = right;   right = left;  left = x;  y1 = y4;  y4 = y2;
                } else {
                	double swap = y2;  y2 = y1;  y1 = swap;
                }

            	// Prevent infinite loop
                if (evaluations > 50){
                	break;
                }
            	
/*****  Check root found  *****/
      	        double half = (left-right)*0.5;
      	        // The tolerance is relative above 1 and absolute below: 2·EPSILON·max(|right|, 1).
      	        double tol = 2.0*epsilon*Math.max(Math.abs(right),1.0); 
      	        if ((Math.abs(half) <= tol)  ||  (y1 == 0.0)){
      	            break;
      	        }
      	        if (!(Math.abs(h) < tol)  &&  !(Math.abs(y2) <= Math.abs(y1))){
      	            double divider = y1/y2;
      	            double yn;
      	            double yd;
      	            if( x == left){  /*  Linear interpolation if only two points */
       	   				yd = 1.0 - divider;
       	   				yn = half * 2.0 * divider;
      	            }else{  
              /*  Inverse quadratic fit */
      	                double wd = y2/y4;
      	                double we = y1/y4;
      	                double delx = right - x;
      	                double wem1 = we - 1.0;
      	                yn = divider*(half * 2.0 * wd*(wd - we) - delx * wem1);
      	                yd = (divider - 1.0)*((wd - 1.0)*wem1);
      	            }
              
      	            if(yn > 0.0){
      	                yd = -yd;
      	            } else {
      	                yn = -yn;
      	            }

      	            // The interpolated step is accepted only inside 3/4 of the half-bracket and
      	            // below half the older step. Otherwise the routine bisects.
      	            if ((yn * 2.0 < 3.0 * half * yd - Math.abs(tol * yd))  &&  (yn < Math.abs(h * 0.5 * yd))){
      	                h = h2;
      	                h2 = yn / yd;
      	            }else{
      	                h = half; h2 = h;
      	            } // Bisection when interpolation is not acceptable
      	        } else {
      	            h = half; h2 = h;
      	        }
          
      	        x = right; // Move best guess to previous value of right
      	        // A step of at least tol is taken, moving right toward left, so progress continues
      	        // when the interpolation step is tiny.
      	        if (Math.abs(h2) > tol){
      	            right = right + h2;
      	        }else{
      	            right = (right > left)  ?  (right - tol)  :  (right + tol);
      	        }
      	        y2 = evaluate(right, f,H,radius);
      	        evaluations++;
            }  		
        
        }
    
    }

    
/* Residual of the trust-region radius equation at shift R */
    private static double evaluate(double R, Matrix H, Matrix d, double radius)throws VitalsLicenseException {   
      // Callers pass U as H and HR as d.
      int size = H.size();
      Matrix I = new Matrix(size);
      Matrix d1=new Matrix(1);
      Matrix A = H.times(d1.transpose()).plus((I).scale(R));
      Matrix B = d.times(d1.transpose());
      for(int i=0; i< A.getRowDimension(); i++){
          for (int j=0;j< A.getColumnDimension(); j++) { 
              if(A.get(i,j)!=0.0){
                      A.set(i,j,B.get(i,j)/A.get(i,j));
               }
           }
       }
      for(int i=0; i< A.getRowDimension(); i++){
          for (int j=0;j< A.getColumnDimension(); j++) { 
     	     // Any entry still zero, from a zero shifted value or a zero numerator, becomes
     	     // +infinity.
     	     if(A.get(i,j)==0.0){
     	     	    A.set(i,j,Double.POSITIVE_INFINITY);
     	     }
          }
      }

      Matrix r = d1.arrayDivide(A.arrayTimes(A).transpose().times(I)).sqrt().reduce();
      
      for(int i=0; i< r.getRowDimension(); i++){
          for (int j=0;j< r.getColumnDimension(); j++) {
              // A NaN from 0/0 or infinite terms is read as 0.
              if (Double.isNaN(r.get(i,j))){
                	  r.set(i,j,0.0);
              }
          }
      }
      // The residual is 1/radius minus r.
      double e = d1.scale(1.0/radius).minus(r).get(0,0);
      return e;
  }
    

    /**
     * This returns A/B entry by entry. 0/0 gives 0, a nonzero value over 0 gives +infinity
     * whatever its sign, and a NaN gives 0.
     */
    private static Matrix divideElementwise(Matrix B, Matrix A) throws VitalsLicenseException {
       Matrix C = new Matrix(B.getRowDimension(),B.getColumnDimension());
    	for(int i=0; i< B.getRowDimension(); i++){
    		for (int j=0;j< B.getColumnDimension(); j++) { 
    		    if (B.get(i,j)!=0.0){
            	    C.set(i, j, A.get(i,j)/B.get(i,j));
    		    }
            	if (B.get(i,j)==0.0 & A.get(i,j)==0.0){
            		C.set(i,j,0.0);
            	}
            	if (B.get(i,j)==0.0 & A.get(i,j)!=0.0){
            		C.set(i,j,Double.POSITIVE_INFINITY);
            	}
            	if (Double.isNaN(C.get(i,j))){
            		C.set(i,j,0.0);
            	}
    		}
       }
    	return C;
    }
   
 /* Set target entries to 0 where values and shift cancel to working accuracy */
    private static void zeroIfCancelled(Matrix values, Matrix shift, Matrix target) {
       double cancel = 10.0 * Matrix.EPSILON;
       
       for(int i=0; i< values.getRowDimension(); i++){
    	   for(int j=0; j< values.getColumnDimension(); j++){
    		   // The level is 10·EPSILON·max(|value|, 1). A value of 1e6 gives 1e7·EPSILON.
    		   double cancelLevel = cancel * Math.max(Math.abs(values.get(i, j)), 1.0);
    	        if (Math.abs(values.get(i, j)+shift.get(i,j)) < cancelLevel) {
    			   target.set(i, j, 0.0);
    		    }
    	    }
        }
   }
    
}
