/*
 * Builds a fixed table of test-strip calibration records once, when the class loads, and exposes
 * it through getStrips. The private constructor runs the three adders. Each adder fills three
 * four-element coefficient arrays, passes them to addStrip, then overwrites the same arrays in
 * place before the next record. addStrip turns each set of arguments into one comma-separated
 * string ending with a hash-based check value, so later changes to the arrays do not affect
 * records already added.
 */
package in.co.drarelin.gluchobin;

import java.util.ArrayList;

public class VitalsStrips {
    /**
     * Single instance created when the class loads; its constructor fills strips, so getStrips
     * always sees the full table.
     */
    private static VitalsStrips vStrips = new VitalsStrips();
    public static String VERSION = "1.3.2.0";
    public static String RELEASE_DATE = "09-01-2017";

    /**
     * Only the ordinal is written into a record, so GLUCOSE is 0, HEAMOGLOBIN 1 and CHOLESTEROL 2;
     * reordering the constants changes every record and its check value.
     */
    private enum STRIP_TYPE {GLUCOSE, HEAMOGLOBIN, CHOLESTEROL};

    /**
     * Records are kept in the order added: the glucose records first, then HEAMOGLOBIN, then
     * CHOLESTEROL.
     */
    private ArrayList<String> strips = new ArrayList<>();

    private VitalsStrips() {
        addGlucoseStrips();
        addHeamoglobinStrips();
        addCholesterolStrips();
    }

    /**
     * Every record here has temperature bounds 30800 to 31000 and limit Integer.MAX_VALUE; only
     * the last two aPoly coefficients differ between codes.
     */
    private void addCholesterolStrips() {
        double[] aPoly = {0, 0, 0.268536209371197, -24.661625170219505};
        // bPoly and cPoly stay at zero for every record in this group.
        double[] bPoly = {0,0,0,0};
        double[] cPoly = {0,0,0,0};
        STRIP_TYPE sType = STRIP_TYPE.CHOLESTEROL;

        addStrip(sType,"9761", (byte) 'A', 0, 0, 0, 0, 30800, 31000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        // Overwriting aPoly in place is fine because addStrip has already copied the previous
        // values into its string.
        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 0.268536209371197;
        aPoly[3] = -48.6616251702195;

        // Resets bPoly and cPoly to the zeros they already hold, leaving the arrays unchanged.
        bPoly[0] = 0;
        bPoly[1] = 0;
        bPoly[2] = 0;
        bPoly[3] = 0;

        cPoly[0] = 0;
        cPoly[1] = 0;
        cPoly[2] = 0;
        cPoly[3] = 0;

        addStrip(sType,"9703", (byte) 'A', 0, 0, 0, 0, 30800, 31000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 0.14601465886006;
        aPoly[3] = 68.8344994348529;

        bPoly[0] = 0;
        bPoly[1] = 0;
        bPoly[2] = 0;
        bPoly[3] = 0;

        cPoly[0] = 0;
        cPoly[1] = 0;
        cPoly[2] = 0;
        cPoly[3] = 0;

        addStrip(sType,"9784", (byte) 'A', 0, 0, 0, 0, 30800, 31000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 0.274802383884299;
        aPoly[3] = -40.2922520298624;

        bPoly[0] = 0;
        bPoly[1] = 0;
        bPoly[2] = 0;
        bPoly[3] = 0;

        cPoly[0] = 0;
        cPoly[1] = 0;
        cPoly[2] = 0;
        cPoly[3] = 0;

        addStrip(sType,"9293", (byte) 'A', 0, 0, 0, 0, 30800, 31000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);
    }

    /**
     * The two code 25 records use group byte 'V'; the others use 'A'.
     */
    private void addGlucoseStrips() {
        double[] aPoly = {0, -0.010300, 3.854200, -130.000000};
        double[] bPoly = {0,0.000000,-0.003318500693946,1.082986261745266};
        double[] cPoly = {0,0.000000,0.000000,-1.460000};
        STRIP_TYPE sType = STRIP_TYPE.GLUCOSE;

        // Code 25 is added twice with identical bounds, first with limit 130 and then with
        // Integer.MAX_VALUE and a different aPoly, so the table holds two records for it in that
        // order.
        addStrip(sType,"25", (byte) 'V', 0, 0, 0, 0, 1060, 1076, 130, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 2.216100;
        aPoly[3] = -91.270000;


        // bPoly and cPoly are not reset here, so this record reuses the first record's values.
        addStrip(sType,"25", (byte) 'V', 0, 0, 0, 0, 1060, 1076, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0.001062155671782;
        aPoly[2] = -1.441000;
        aPoly[3] = 403.1236299872172;

        // From code 7065 on, bPoly and cPoly are rewritten with the same values for each record;
        // only aPoly varies.
        bPoly[0] = -0.00003733017979957797;
        bPoly[1] = 0.003189430158594;
        bPoly[2] = -0.095941070737655;
        bPoly[3] = 1.989284405246029;

        cPoly[0] = 0;
        cPoly[1] = -0.0004989990425973822;
        cPoly[2] = -0.006554620230107;
        cPoly[3] = 0.413626407837535;

        addStrip(sType,"7065", (byte) 'A', 0, 0, 0, 0, 1950, 2000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = -6.71599974109011e-05;
        aPoly[2] = 1.039464623603361;
        aPoly[3] = -951.15985138526;

        bPoly[0] = -0.00003733017979957797;
        bPoly[1] = 0.003189430158594;
        bPoly[2] = -0.095941070737655;
        bPoly[3] = 1.989284405246029;

        cPoly[0] = 0;
        cPoly[1] = -0.0004989990425973822;
        cPoly[2] = -0.006554620230107;
        cPoly[3] = 0.413626407837535;

        addStrip(sType,"7251", (byte) 'A', 0, 0, 0, 0, 1950, 2000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0.002830112915558850;
        aPoly[2] = -5.496176362527440;
        aPoly[3] = 2730.74565206754;

        bPoly[0] = -0.00003733017979957797;
        bPoly[1] = 0.003189430158594;
        bPoly[2] = -0.095941070737655;
        bPoly[3] = 1.989284405246029;

        cPoly[0] = 0;
        cPoly[1] = -0.0004989990425973822;
        cPoly[2] = -0.006554620230107;
        cPoly[3] = 0.413626407837535;

        addStrip(sType,"7273", (byte) 'A', 0, 0, 0, 0, 1950, 2000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0.000655153463943592;
        aPoly[2] = -0.603201584373418;
        aPoly[3] = -15.6826642396124;

        bPoly[0] = -0.00003733017979957797;
        bPoly[1] = 0.003189430158594;
        bPoly[2] = -0.095941070737655;
        bPoly[3] = 1.989284405246029;

        cPoly[0] = 0;
        cPoly[1] = -0.0004989990425973822;
        cPoly[2] = -0.006554620230107;
        cPoly[3] = 0.413626407837535;

        addStrip(sType,"7298", (byte) 'A', 0, 0, 0, 0, 1950, 2000, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

    }

    /**
     * Records here share temperature bounds 550 to 600, limit Integer.MAX_VALUE and the same bPoly
     * and cPoly; only aPoly changes.
     */
    private void addHeamoglobinStrips() {
        double[] aPoly = {0, -0.00008677032109251050, 0.302038546682341, -239.6873771401487};
        double[] bPoly = {-2.532579132668942e-05, 0.003886688739631, -0.191993018159059, 3.757266880691102};
        double[] cPoly = {0.0002851244486715225, -0.028602237969837, 0.941120648627352, -10.132403511918923};
        STRIP_TYPE sType = STRIP_TYPE.HEAMOGLOBIN;

        addStrip(sType,"8525", (byte) 'A', 0, 0, 0, 0, 550, 600, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 0.061591071915883000;
        aPoly[3] = -72.83104750198414;
        bPoly[0] = -2.532579132668942e-05;
        bPoly[1] = 0.003886688739631;
        bPoly[2] = -0.191993018159059;
        bPoly[3] = 3.757266880691102;
        cPoly[0] = 0.0002851244486715225;
        cPoly[1] = -0.028602237969837;
        cPoly[2] = 0.941120648627352;
        cPoly[3] = -10.132403511918923;

        addStrip(sType,"8545", (byte) 'A', 0, 0, 0, 0, 550, 600, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = 0;
        aPoly[2] = 0.0594522715715498;
        aPoly[3] = -69.2227510264921;
        bPoly[0] = -2.532579132668942e-05;
        bPoly[1] = 0.003886688739631;
        bPoly[2] = -0.191993018159059;
        bPoly[3] = 3.757266880691102;
        cPoly[0] = 0.0002851244486715225;
        cPoly[1] = -0.028602237969837;
        cPoly[2] = 0.941120648627352;
        cPoly[3] = -10.132403511918923;

        addStrip(sType,"8548", (byte) 'A', 0, 0, 0, 0, 550, 600, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        // String concatenation prints -0.0 as "-0.0", unlike 0, so it changes both the record text
        // and its check value.
        aPoly[1] = -0.0;
        aPoly[2] = 0.05840071232388590;
        aPoly[3] = -68.9386801879745;
        bPoly[0] = -2.532579132668942e-05;
        bPoly[1] = 0.003886688739631;
        bPoly[2] = -0.191993018159059;
        bPoly[3] = 3.757266880691102;
        cPoly[0] = 0.0002851244486715225;
        cPoly[1] = -0.028602237969837;
        cPoly[2] = 0.941120648627352;
        cPoly[3] = -10.132403511918923;

        addStrip(sType,"8564", (byte) 'A', 0, 0, 0, 0, 550, 600, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

        aPoly[0] = 0;
        aPoly[1] = -0.00028264758517948800;
        aPoly[2] = 0.833852469350238;
        aPoly[3] = -598.148750610831;
        bPoly[0] = -2.532579132668942e-05;
        bPoly[1] = 0.003886688739631;
        bPoly[2] = -0.191993018159059;
        bPoly[3] = 3.757266880691102;
        cPoly[0] = 0.0002851244486715225;
        cPoly[1] = -0.028602237969837;
        cPoly[2] = 0.941120648627352;
        cPoly[3] = -10.132403511918923;

        addStrip(sType,"8604", (byte) 'A', 0, 0, 0, 0, 550, 600, Integer.MAX_VALUE, aPoly, bPoly, cPoly);

    }

    /**
     * The header holds the type ordinal, code, group, the four integers, the two temperatures and
     * limit. group is a byte formatted with %d, so 'A' is written as 65 and 'V' as 86. Every
     * caller here passes zeros for alpha, beta, psi and xi.
     */
    private void addStrip(STRIP_TYPE type, String code, byte group, int alpha, int beta, int psi, int xi,int startTemperature, int endTemperature, int limit, double[] aPoly, double[] bPoly, double[] cPoly) {
        StringBuilder str = new StringBuilder();
        str.append(String.format("%d,%s,%d,%d,%d,%d,%d,%d,%d,%d",type.ordinal(),code,group,alpha,beta,psi,xi,startTemperature, endTemperature, limit));
        // Each coefficient is appended in Double.toString form, so 0 appears as 0.0 and small
        // values may use exponent form such as -2.532579132668942E-5.
        for(int i=0;i<aPoly.length;i++) {
            str.append("," + aPoly[i]);
        }
        for(int i=0;i<bPoly.length;i++) {
            str.append("," + bPoly[i]);
        }
        for(int i=0;i<cPoly.length;i++) {
            str.append("," + cPoly[i]);
        }
        // checksum over the record plus every seventh character of it
        String hashStr = str.toString();
        // The check string is the record followed by its characters at positions 0, 7, 14 and so
        // on; a 20-character record adds three characters.
        for(int i=0;i<str.length();i+=7) {
            hashStr += str.charAt(i);
        }
        // String.hashCode is a fixed, documented function, so the value can be recomputed by
        // splitting off the last field and repeating these steps; any edit to a coefficient or to
        // the field order changes it.
        str.append(",").append(hashStr.hashCode());
        strips.add(str.toString());
    }

    /**
     * Returns the live list, not a copy; a caller that modifies it changes the table for every
     * later caller.
     */
    public static ArrayList<String> getStrips() {
        return vStrips.strips;
    }
}
