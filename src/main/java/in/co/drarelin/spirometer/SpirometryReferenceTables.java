/*
 * Holds fixed reference values for FVC, FEV1 and PEF, each a grid with one row per height band and
 * three age-group columns. Spirometer picks the row with heightIndex and the column with ageGroup,
 * then reads a cell through the gender-specific getters. The male grids have 12 rows and the
 * female grids 13. The getters do plain array indexing, so an index outside a grid throws
 * ArrayIndexOutOfBoundsException.
 */
package in.co.drarelin.spirometer;

/**
 * Reference values indexed by height band (row) and age group (column).
 */
public final class SpirometryReferenceTables
{
    /**
     * Twelve height rows, with values rising row by row; within a row, column 2 (the youngest ages
     * under ageGroup) is the largest.
     */
    private double[][] coefficientsMaleFvc = {
            {1.23,1.20,1.38},
            {1.55,1.52,1.70},
            {1.89,1.85,2.04},
            {2.24,2.21,2.40},
            {2.62,2.59,2.78},
            {3.02,2.98,3.17},
            {3.43,3.40,3.59},
            {3.87,3.84,4.02},
            {4.32,4.29,4.48},
            {4.80,4.76,4.95},
            {5.29,5.26,5.44},
            {5.80,5.77,5.96}};

    /**
     * Same 12 × 3 layout as the male FVC grid. For example, row 5, column 1 holds 2.53.
     */
    private double[][] coefficientsMaleFev1 = {
            {1.08,1.12,1.37},
            {1.33,1.37,1.62},
            {1.60,1.64,1.89},
            {1.88,1.92,2.18},
            {2.18,2.22,2.47},
            {2.49,2.53,2.79},
            {2.82,2.86,3.12},
            {3.17,3.21,3.46},
            {3.53,3.57,3.82},
            {3.90,3.94,4.20},
            {4.29,4.33,4.59},
            {4.70,4.74,4.99}};

    /**
     * One value per age-group column, in the same column order as the grids.
     */
    private double[] coefficientsMaleFactor = {0.88, 0.87, 0.86};

    /**
     * Spirometer multiplies these by 60 before storing them as PEFR. For example, row 5, column 1
     * holds 5.75, which becomes 345.
     */
    private double[][] coefficientsMalePef = {
            {2.72,2.81,3.69},
            {3.24,3.34,4.21},
            {3.80,3.89,4.77},
            {4.38,4.48,5.35},
            {5.00,5.10,5.97},
            {5.65,5.75,6.62},
            {6.34,6.43,7.31},
            {7.05,7.15,8.02},
            {7.80,7.89,8.77},
            {8.57,8.67,9.54},
            {9.38,9.48,10.35},
            {10.23,10.32,11.19}};

    /**
     * Thirteen rows, one more than the male grids, matching the uncapped female heightIndex bands.
     * For example, row 5, column 0 holds 2.40.
     */
    private double[][] coefficientsFemaleFvc = {
            {1.02,1.05,1.27},
            {1.26,1.30,1.51},
            {1.52,1.56,1.77},
            {1.80,1.83,2.05},
            {2.09,2.13,2.34},
            {2.40,2.43,2.65},
            {2.72,2.76,2.97},
            {3.06,3.10,3.31},
            {3.42,3.45,3.67},
            {3.79,3.83,4.04},
            {4.18,4.21,4.43},
            {4.58,4.62,4.83},
            {5.00,5.03,5.25}};

    /**
     * Same 13 × 3 layout as the female FVC grid. For example, row 5, column 0 holds 2.02.
     */
    private double[][] coefficientsFemaleFev1 = {
            {0.92,1.03,1.32},
            {1.11,1.23,1.52},
            {1.32,1.44,1.73},
            {1.54,1.66,1.95},
            {1.77,1.89,2.18},
            {2.02,2.14,2.43},
            {2.28,2.39,2.68},
            {2.55,2.66,2.95},
            {2.83,2.95,3.24},
            {3.13,3.24,3.53},
            {3.44,3.55,3.84},
            {3.76,3.87,4.16},
            {4.09,4.21,4.50}};

    /**
     * One value per age-group column, in the same column order as the grids.
     */
    private double[] coefficientsFemaleFactor = {0.90, 0.90, 0.89};

    /**
     * Thirteen rows. Spirometer scales these by 60 for PEFR, so row 5, column 0 (4.66) becomes
     * 279.6.
     */
    private double[][] coefficientsFemalePef = {
            {2.65,2.98,3.80},
            {3.01,3.33,4.15},
            {3.38,3.71,4.53},
            {3.78,4.11,4.93},
            {4.21,4.54,5.36},
            {4.66,4.98,5.80},
            {5.13,5.45,6.27},
            {5.62,5.95,6.77},
            {6.14,6.46,7.28},
            {6.67,7.00,7.82},
            {7.24,7.56,8.38},
            {7.82,8.15,8.97},
            {8.43,8.76,9.57}};

    /**
     * Twelve rows of three columns, the same shape as the male grids.
     */
    private double[][] coefficientsSecondFvc = {
            {0.79,0.76,0.95},
            {1.05,1.02,1.21},
            {1.33,1.30,1.49},
            {1.63,1.59,1.78},
            {1.94,1.91,2.09},
            {2.26,2.23,2.42},
            {2.61,2.57,2.76},
            {2.96,2.93,3.12},
            {3.34,3.31,3.49},
            {3.73,3.70,3.88},
            {4.13,4.10,4.29},
            {4.56,4.52,4.71}};

    private double[][] coefficientsSecondFev1 = {
            {0.69,0.73,0.99},
            {0.89,0.93,1.19},
            {1.11,1.15,1.40},
            {1.34,1.38,1.63},
            {1.58,1.62,1.87},
            {1.83,1.87,2.12},
            {2.09,2.13,2.39},
            {2.37,2.41,2.67},
            {2.66,2.70,2.95},
            {2.96,3.00,3.26},
            {3.28,3.32,3.57},
            {3.60,3.64,3.90}};

    private double[] coefficientsSecondFactor = {0.77, 0.77, 0.76};

    private double[][] coefficientsSecondPef = {
            {1.46,1.56,2.43},
            {1.83,1.92,2.80},
            {2.21,2.31,3.18},
            {2.62,2.71,3.59},
            {3.04,3.14,4.01},
            {3.49,3.59,4.46},
            {3.97,4.06,4.94},
            {4.46,4.56,5.43},
            {4.98,5.07,5.95},
            {5.51,5.61,6.48},
            {6.07,6.17,7.04},
            {6.66,6.75,7.62}};

    /**
     * Thirteen rows, while the matching FEV1 grid below has twelve.
     */
    private double[][] coefficientsThirdFvc = {
            {0.66,0.70,0.91},
            {0.86,0.90,1.11},
            {1.07,1.10,1.32},
            {1.29,1.33,1.54},
            {1.52,1.56,1.78},
            {1.77,1.81,2.02},
            {2.03,2.07,2.28},
            {2.30,2.34,2.55},
            {2.59,2.62,2.84},
            {2.88,2.92,3.14},
            {3.19,3.23,3.45},
            {3.52,3.55,3.77},
            {3.85,3.89,4.10}};

    private double[][] coefficientsThirdFev1 = {
            {0.77,0.89,1.18},
            {0.94,1.05,1.34},
            {1.11,1.23,1.52},
            {1.29,1.41,1.70},
            {1.49,1.60,1.89},
            {1.69,1.81,2.10},
            {1.90,2.02,2.31},
            {2.13,2.24,2.53},
            {2.36,2.48,2.77},
            {2.60,2.72,3.01},
            {2.86,2.97,3.26},
            {3.12,3.24,3.53}};

    private double[] coefficientsThirdFactor = {0.79, 0.79, 0.78};

    private double[][] coefficientsThirdPef = {
            {1.66,1.99,2.81},
            {1.88,2.21,3.03},
            {2.12,2.44,3.26},
            {2.37,2.69,3.51},
            {2.63,2.95,3.77},
            {2.90,3.23,4.05},
            {3.19,3.52,4.34},
            {3.50,3.83,4.65},
            {3.82,4.15,4.96},
            {4.15,4.48,5.30},
            {4.50,4.83,5.64},
            {4.86,5.19,6.01},
            {5.23,5.56,6.38}};

    /**
     * x is the height row and y is the age-group column. For example, getMaleFvc(5, 1) returns
     * 2.98.
     */
    public final double getMaleFvc(int x,int y) { return coefficientsMaleFvc[x][y];}

    public final double getMaleFev1(int x,int y) { return coefficientsMaleFev1[x][y];}

    public final double getMalePef(int x,int y) { return coefficientsMalePef[x][y];}

    /**
     * Female getters accept row 12, which the male grids do not have.
     */
    public final double getFemaleFvc(int x,int y) { return coefficientsFemaleFvc[x][y];}

    public final double getFemaleFev1(int x,int y) { return coefficientsFemaleFev1[x][y];}

    public final double getFemalePef(int x,int y) { return coefficientsFemalePef[x][y];}
}
