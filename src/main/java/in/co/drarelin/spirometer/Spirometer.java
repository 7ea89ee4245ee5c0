/*
 * Works out predicted lung values (PEFR, FEV1, FVC) for one person and grades measured values
 * against them. The constructor only stores the person's ethnicity, gender, age, height and
 * weight. SpiroResult then calls predictValues, which picks formulas or lookup tables for that
 * ethnicity, age and height and writes the three predictions into shared fields. It compares the
 * measured values with those fields as percentages and maps the percentages and the FEV1/FVC ratio
 * to a SPIROMETRY_RESULT. The percentage getters show the figures from the most recent SpiroResult
 * call.
 */
package in.co.drarelin.spirometer;

public class Spirometer {

    public enum ETHINICITY {
        NORTH_INDIAN, SOUTH_INDIAN, AFRICAN_AMERICAN, CAUCASIAN, MEXICAN_AMERICAN
    }
    public enum GENDER {
        MALE, FEMALE
    }

    public enum SPIROMETRY_RESULT {
        NORMAL, MILD_OBSTRUCTION, MODERATE_OBSTRUCTION, SEVERE_OBSTRUCTION, VERY_SEVERE_OBSTRUCTION,
        MILD_RESTRICTION, MODERATE_RESTRICTION, SEVERE_RESTRICTION, MODERATELY_SEVERE_RESTRICTION,
        MIXED_CASE
    }
    //PEFR - Peak expiratory flow rate in liters per minute
    // FEV1 - Forced expiratory volumn  after 1 secon in liters
    // FVC - Forced vital capacity in liters
    private double PEFR = 0;
    /**
     * Predicted values, not measured ones; predictValues overwrites them each time SpiroResult
     * runs.
     */
    private double FEV1 = 0;
    private double FVC = 0;


    /**
     * Measured value as a percentage of the prediction, set by SpiroResult; they stay 0 until it
     * has run.
     */
    private double percentFVC = 0;
    private double percentFEV1 = 0;

    private ETHINICITY type;
    private int age;
    private int height;
    private int weight;
    private GENDER gender;


    /**
     * Only stores the inputs; nothing is predicted until SpiroResult is called.
     */
    public Spirometer(ETHINICITY type, GENDER gender, int age, int height, int weight){
        this.type = type;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.gender = gender;
    }

    /**
     * Fallback formulas used when a height or age falls outside a lookup table. Only PEFR depends
     * on gender; FEV1 and FVC use the same formula for both. No ethnicity scaling is applied here.
     * For example, a male with height 170 and age 30 gives PEFR 662.32, FEV1 about 3.707 and FVC
     * about 4.335.
     */
    private void calculateValuesNoTable(int height, int age, GENDER gend)
    {
        if(gend == GENDER.MALE) {
            //Indian male
            PEFR = (3.38 * height) + (2.924 * age);
            FEV1 = (0.04071 * height) - (0.02147 * age) - 2.56958;
            FVC = (0.05557 * height) - (0.00739 * age) - 4.89036;

        } else {
            //Indian female
            PEFR = (3.05 * height) + (2.8 * age);
            FEV1 = (0.04071 * height) - (0.02147 * age) - 2.56958;
            FVC = (0.05557 * height) - (0.00739 * age) - 4.89036;
        }
    }

    /**
     * Fills PEFR, FEV1 and FVC for the stored person by branching on ethnicity, then age, gender
     * and height. Each branch assigns all three fields, so no earlier value carries over. Both
     * Indian cases share their formulas and differ only in the final scale factor. The other three
     * cases read lookup tables, or fall back to calculateValuesNoTable when the height or age is
     * outside the table range.
     */
    private void predictValues()
    {
        double HFEV, HFVC;
        switch(type)
        {
            case NORTH_INDIAN:
                // Under 18 uses the weight-based PEFR formula and power-law FEV1 and FVC. For
                // example, a male with height 150 gets HFEV = 1.218 and FEV1 = 1.218^2.77, which
                // is about 1.73.
                if (age < 18)
                {
                    PEFR = (9.7 * age) - 617.5 + (4.78 * height) + (2.66 * weight);
                    if (gender == GENDER.MALE)
                    {
                        HFEV = 0.812 * height / 100;
                        FEV1 = java.lang.Math.pow(HFEV, 2.77);
                        HFVC = 1.004 * height / 100;
                        FVC = java.lang.Math.pow(HFVC, 2.72);
                    }
                    else
                    {
                        HFEV = 0.788 * height / 100;
                        FEV1 = java.lang.Math.pow(HFEV, 2.73);
                        HFVC = 0.946 * height / 100;
                        FVC = java.lang.Math.pow(HFVC, 2.61);
                    }
                }
                else
                {
                    if (gender == GENDER.MALE)
                    {
                        PEFR = (3.38 * height) + (2.924 * age);
                    }
                    else
                    {
                        PEFR = (3.05 * height) + (2.8 * age);
                    }
                    FEV1 = (0.04071 * height) - (0.02147 * age) - 2.56958;
                    FVC = (0.05557 * height) - (0.00739 * age) - 4.89036;
                    // At exactly 18, FEV1 and FVC come from the adult formulas but PEFR is
                    // replaced by the under-18 formula. Above 60, PEFR is set to -1, which the
                    // scaling below turns into -0.9.
                    if (age == 18)
                    {
                        PEFR = (9.7 * age) - 617.5 + (4.78 * height) + (2.66 * weight);
                    }
                    else if (age > 60)
                    {
                        PEFR = -1;
                    }
                }

                // North Indian predictions are 0.9 of the shared formulas. An adult male with
                // height 170 and age 30 ends at PEFR 596.088, FEV1 about 3.336 and FVC about
                // 3.901.
                PEFR *= 0.9;
                FEV1 *= 0.9;
                FVC *= 0.9;
                break;

            case SOUTH_INDIAN:
                if (age < 18)
                {
                    PEFR = (9.7 * age) - 617.5 + (4.78 * height) + (2.66 * weight);
                    if (gender == GENDER.MALE)
                    {
                        HFEV = 0.812 * height / 100;
                        FEV1 = java.lang.Math.pow(HFEV, 2.77);
                        HFVC = 1.004 * height / 100;
                        FVC = java.lang.Math.pow(HFVC, 2.72);
                    }
                    else
                    {
                        HFEV = 0.788 * height / 100;
                        FEV1 = java.lang.Math.pow(HFEV, 2.73);
                        HFVC = 0.946 * height / 100;
                        FVC = java.lang.Math.pow(HFVC, 2.61);
                    }
                }
                else
                {

                    if (gender == GENDER.MALE)
                    {
                        PEFR = (3.38 * height) + (2.924 * age);
                    }
                    else
                    {
                        PEFR = (3.05 * height) + (2.8 * age);
                    }
                    FEV1 = (0.04071 * height) - (0.02147 * age) - 2.56958;
                    FVC = (0.05557 * height) - (0.00739 * age) - 4.89036;
                    if (age == 18)
                    {
                        PEFR = (9.7 * age) - 617.5 + (4.78 * height) + (2.66 * weight);
                    }
                    else if (age > 60)
                    {
                        PEFR = -1;
                    }
                }
                // South Indian predictions use the same formulas as North Indian but are scaled by
                // 0.875 instead of 0.9.
                PEFR *= 0.875;
                FEV1 *= 0.875;
                FVC *= 0.875;
                break;

            case AFRICAN_AMERICAN:
                // Ages outside 16 to 80 use the band tables, with the row from heightIndex and the
                // column from ageGroup. PEF table values are multiplied by 60 before being stored
                // in PEFR. For example, a male aged 14 with height 160 gets row 5, column 1: FVC
                // 2.98, FEV1 2.53, PEFR 60 × 5.75 = 345.
                if (age > 80 || age < 16) {
                    SpirometryReferenceTables sp=new SpirometryReferenceTables();
                    if(gender == GENDER.MALE) {
                        PEFR = 60 * sp.getMalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = sp.getMaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = sp.getMaleFvc(heightIndex(height,gender),ageGroup(age));
                    }else {
                        PEFR = 60 * sp.getFemalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = sp.getFemaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = sp.getFemaleFvc(heightIndex(height,gender),ageGroup(age));
                    }
                }else {
                    if(gender == GENDER.MALE) {
                        // The male table covers heights 153 to 203 and is indexed from age 16 and
                        // height 153. For example, age 30 and height 170 read cell [14][17].
                        if (height > 203 || height < 153) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            AfricanAmericanMaleTable PM=new AfricanAmericanMaleTable();
                            AfricanAmericanMaleFev1Table FEVS=new AfricanAmericanMaleFev1Table();
                            PEFR = 60 * PM.getPef(age-16, height-153);
                            FEV1 = FEVS.getFev1(age-16, height-153);
                            FVC = PM.getFvc(age-16, height-153);
                        }
                    } else if(gender == GENDER.FEMALE) {
                        // Females also need age 18 or more, because the table is indexed from age
                        // 18. Unlike the male branch, the PEF read here is not multiplied by 60.
                        if(height > 184 || height < 136 || age < 18) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            AfricanAmericanFemaleTable PF=new AfricanAmericanFemaleTable();
                            AfricanAmericanFemaleFev1Table FEVS=new AfricanAmericanFemaleFev1Table();
                            PEFR = PF.getPef(age-18, height-136);
                            FEV1 = FEVS.getFev1(age-18, height-136);
                            FVC = PF.getFvc(age-18, height-136);
                        }
                    }
                }
                break;

            case CAUCASIAN:
                if(age > 80 || age < 16) {
                    CaucasianReferenceTables SM=new CaucasianReferenceTables();
                    if(gender == GENDER.MALE) {
                        PEFR = 60 * SM.getMalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = SM.getMaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = SM.getMaleFvc(heightIndex(height,gender),ageGroup(age));
                    } else {
                        PEFR = 60 * SM.getFemalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = SM.getFemaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = SM.getFemaleFvc(heightIndex(height,gender),ageGroup(age));
                    }
                } else {
                    if (gender == GENDER.MALE) {
                        // The accepted heights are 153 to 203, but the column index subtracts 147,
                        // so the lowest accepted height 153 lands on column 6.
                        if (height > 203 || height < 153) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            CaucasianMaleTable PM = new CaucasianMaleTable();
                            CaucasianMaleFev1Table FEVS = new CaucasianMaleFev1Table();
                            PEFR = 60 * PM.getPef(age - 16, height - 147);
                            FEV1 = FEVS.getFev1(age - 16, height - 147);
                            FVC = PM.getFvc(age - 16, height - 147);
                        }
                    } else if (gender == GENDER.FEMALE) {
                        // The female table is indexed from age 18 and height 145. Heights 145 to
                        // 184 are accepted.
                        if (height > 184 || height < 145 || age < 18) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            CaucasianFemaleTable PF = new CaucasianFemaleTable();
                            CaucasianFemaleFev1Table FEVS = new CaucasianFemaleFev1Table();
                            PEFR = 60 * PF.getPef(age - 18, height - 145);
                            FEV1 = FEVS.getFev1(age - 18, height - 145);
                            FVC = PF.getFvc(age - 18, height - 145);
                        }
                    }
                }
                break;

            case MEXICAN_AMERICAN:
                if(age > 80 || age < 16) {
                    MexicanAmericanReferenceTables SM = new MexicanAmericanReferenceTables();
                    if(gender == GENDER.MALE) {
                        PEFR = 60 * SM.getMalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = SM.getMaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = SM.getMaleFvc(heightIndex(height,gender),ageGroup(age));
                    } else {
                        PEFR = 60 * SM.getFemalePef(heightIndex(height,gender),ageGroup(age));
                        FEV1 = SM.getFemaleFev1(heightIndex(height,gender),ageGroup(age));
                        FVC = SM.getFemaleFvc(heightIndex(height,gender),ageGroup(age));
                    }
                } else {
                    if (gender == GENDER.MALE) {
                        // Same bounds and offsets as the Caucasian branch, read from the Mexican
                        // American tables.
                        if (height > 203 || height < 153) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            MexicanAmericanMaleTable PM = new MexicanAmericanMaleTable();
                            MexicanAmericanMaleFev1Table FEVS = new MexicanAmericanMaleFev1Table();
                            PEFR = 60 * PM.getPef(age - 16, height - 147);
                            FEV1 = FEVS.getFev1(age - 16, height - 147);
                            FVC = PM.getFvc(age - 16, height - 147);
                        }
                    } else if (gender == GENDER.FEMALE) {
                        if (height > 184 || height < 145 || age < 18) {
                            calculateValuesNoTable(height,age,gender);
                        } else {
                            MexicanAmericanFemaleTable PF = new MexicanAmericanFemaleTable();
                            MexicanAmericanFemaleFev1Table FEVS = new MexicanAmericanFemaleFev1Table();
                            PEFR = 60 * PF.getPef(age - 18, height - 145);
                            FEV1 = FEVS.getFev1(age - 18, height - 145);
                            FVC = PF.getFvc(age - 18, height - 145);
                        }
                    }
                }
                break;
        }

    }

    /**
     * FVC1 and FEV1 are measured volumes and AA is the FEV1/FVC ratio compared on a 0–100 scale;
     * PF is not read. The FEV1 parameter shadows the field, so the prediction must be read as
     * this.FEV1. predictValues has to run before the percentages are computed, because it fills
     * the predicted fields. A predicted value of zero gives an infinite or NaN percentage rather
     * than an exception.
     */
    public SPIROMETRY_RESULT SpiroResult(double FVC1, double FEV1, double PF, double AA)
    {
        double fev1 = FEV1;
        double FEV_FVC_Ratio = AA;
        predictValues();
        percentFVC = 100 * (FVC1 / FVC);
        percentFEV1 = 100 * (fev1 / this.FEV1);

        // With a ratio of 70 or more, the result is normal if either percentage reaches 80.
        // Otherwise restriction is graded by percentFVC at 70 and 50. For example, a ratio of 75
        // with percentFVC 65 and percentFEV1 60 gives MODERATE_RESTRICTION.
        if (FEV_FVC_Ratio >= 70)
        {
            if (percentFVC >= 80 || percentFEV1 >= 80)
            {
                return SPIROMETRY_RESULT.NORMAL;
            }
            else if (percentFVC >= 70)
            {
                return SPIROMETRY_RESULT.MILD_RESTRICTION;
            }
            else if (percentFVC >= 50)
            {
                return SPIROMETRY_RESULT.MODERATE_RESTRICTION;
            }
            else
            {
                return SPIROMETRY_RESULT.SEVERE_RESTRICTION;
            }
        }
        else if (percentFVC < 80)
        {
            return SPIROMETRY_RESULT.MIXED_CASE;
        }
        else if (percentFEV1 >= 70)
        {
            return SPIROMETRY_RESULT.MILD_OBSTRUCTION;
        }
        else if (percentFEV1 >= 60)
        {
            return SPIROMETRY_RESULT.MODERATE_OBSTRUCTION;
        }
        else if (percentFEV1 >= 35)
        {
            return SPIROMETRY_RESULT.SEVERE_OBSTRUCTION;
        }
        else
        {
            return SPIROMETRY_RESULT.VERY_SEVERE_OBSTRUCTION;
        }

    }

    // Column of the reference tables for the given age
    int ageGroup(int age)
    {
        // The columns are not in age order: ages over 12 map to 1, ages 10–12 to 0, and 9 or under
        // to 2. Ages over 80 also land on column 1.
        if (age > 12)
        {
            return 1;
        }
        else if (age > 9)
        {
            return 0;
        }
        else
        {
            return 2;
        }
    }

    // Row of the reference tables for the given height
    int heightIndex(int height, GENDER sex)
    {
        int index;
        if (sex == GENDER.MALE)
        {
            // Male rows are 7-unit bands from 122 and female rows are 8-unit bands from 110, using
            // integer division. For example, male 160 gives 38/7 = 5 and female 150 gives 40/8 =
            // 5. Only the male index is capped, at 12.
            index = (height - 122) / 7;
            if (index >= 12)
                return 12;
            return index;
        }
        return (height - 110) / 8;
    }

    /**
     * Reflects the last SpiroResult call; it is 0 before the first call.
     */
    public double getPercentFEV1() {
        return percentFEV1;
    }

    public double getPercentFVC() {
        return percentFVC;
    }

}
