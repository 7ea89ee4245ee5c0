/*
 * Immutable complex number whose arithmetic returns new instances and never changes the receiver.
 * Both constructors call Statistics.checkLicense, so every operation that builds a result throws
 * VitalsLicenseException until a valid, unexpired license has been verified. The getters and
 * magnitude create no instance and work without a license.
 */
package in.co.drarelin.math;

import in.co.drarelin.vitalslicense.VitalsLicenseException;

public final class Complex {
  private final double real;
  private final double imaginary;

  public Complex() throws VitalsLicenseException {
      Statistics.checkLicense();
      real = 0.0;
      imaginary = 0.0;
  }

  public Complex(double real, double imaginary) throws VitalsLicenseException {
	  Statistics.checkLicense();
      this.real = real;
      this.imaginary = imaginary;
  }

  /**
   * Treats array0[i] as the real part and array1[i] as the imaginary part, and returns the product
   * of all those numbers; for length 3 it is z0*z1*z2. With fewer than two elements the loop never
   * runs and 0+0i is returned. array1 needs at least as many entries as array0.
   */
  public static Complex productOfPairs(double[] array0, double[] array1) throws VitalsLicenseException{
      boolean flag = true;
      Complex result = new Complex(0, 0);
      for(int i = 0; i < array0.length - 1; ){
          Complex comp1 = new Complex(array0[i], array1[i]);
          // The ++i runs before array1[i] is read, so both parts come from the next index; this is
          // also the loop's only increment.
          Complex comp2 = new Complex(array0[++i], array1[i]);
          if(flag){
              result = comp1.multiply(comp2);
              flag = false;
          }else{
              result = result.multiply(comp2);
          }
      }
      return result;
  }

  public final Complex scale(double factor) throws VitalsLicenseException {
      return new Complex(real * factor, imaginary * factor);
  }

  public final Complex add(Complex c) throws VitalsLicenseException {
      double real = this.real + c.real;
      double imaginary = this.imaginary + c.imaginary;
      return new Complex(real, imaginary);
  }

  public final Complex subtract(Complex c) throws VitalsLicenseException {
      double real = this.real - c.real;
      double imaginary = this.imaginary - c.imaginary;
      return new Complex(real, imaginary);
  }

  /**
   * Uses (a+bi)(c+di) = (ac−bd)+(ad+bc)i; for example (1+2i)(3+4i) = (3−8)+(4+6)i = −5+10i.
   */
  public final Complex multiply(Complex c) throws VitalsLicenseException {
      final double real1 = this.real;
      final double real2 = c.real;
      final double img1 = this.imaginary;
      final double img2 = c.imaginary;

      final double real = (real1 * real2 - img1 * img2);
      final double imaginary = (real1 * img2 + img1 * real2);

      return new Complex(real, imaginary);
  }

  /**
   * Divides by multiplying with the reciprocal of c, so a zero divisor gives non-finite parts
   * instead of an exception.
   */
  public final Complex divide(Complex c) throws VitalsLicenseException{
      return multiply(c.reciprocal());
  }

  public final double magnitude() {
      final double x = this.real;
      final double y = this.imaginary;
      return Math.sqrt((x * x) + (y * y));
  }

  public final Complex conjugate() throws VitalsLicenseException {
      return new Complex(this.real, -this.imaginary);
  }

  /**
   * Uses 1/(x+iy) = (x−iy)/(x²+y²); for example 1/(3+4i) = 0.12−0.16i.
   */
  public final Complex reciprocal() throws VitalsLicenseException {
      final double x = this.real;
      final double y = this.imaginary;

      final double normSquared = ((x * x) + (y * y));
      final double real = (x / normSquared);
      final double imaginary = (-y / normSquared);

      return new Complex(real, imaginary);
  }

  public final double getReal() {
      return real;
  }

  public final double getImaginary() {
      return imaginary;
  }

  /**
   * Principal square root: the real part is sqrt((|z|+x)/2), the imaginary part is
   * sqrt((|z|−x)/2), and the imaginary part takes the sign of the input's. squaredNorm holds |z|
   * itself, not its square. For example −4+0i gives |z|=4, real sqrt(0)=0 and imaginary sqrt(4)=2,
   * so the result is 0+2i.
   */
  public final Complex squareRoot() throws VitalsLicenseException {
      final double squaredNorm = StrictMath.sqrt(this.real * this.real + this.imaginary * this.imaginary);
      final double real = StrictMath.sqrt((squaredNorm + this.real) * 0.5f);
      final double im = StrictMath.sqrt((squaredNorm - this.real) * 0.5f);
      return new Complex(real, this.imaginary < 0 ? -im : im);
  }
}
