package com.norlelin.models.ui;

/**
 * One test tile: a schedule (or "CUSTOM" for the fixed monitor tiles) with its vital.
 * The type is the device test code (com.velbenia.devicelibrary.core.TestConstants: 100 BP,
 * 101 ECG, 102 glucose, 103 pulse oximeter, 104 thermometer, 106 heart rate, 107 pulse; 108 weight)
 * and goes to TestScreen as TEST_NAME. Unless set, it is worked out from the vital id and name.
 */
public class Test {

    private static final int TYPE_UNSET = Integer.MIN_VALUE;

    private final String id;
    private final String name;
    private final String vitalId;
    private int type = TYPE_UNSET;
    private boolean completedInOffline;

    public Test(String id, String name, String vitalId) {
        this.id = id;
        this.name = name;
        this.vitalId = vitalId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getVitalId() {
        return vitalId;
    }

    public int getType() {
        return type != TYPE_UNSET ? type : typeOf(vitalId, name);
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isCompletedInOffline() {
        return completedInOffline;
    }

    public void setCompletedInOffline(boolean completedInOffline) {
        this.completedInOffline = completedInOffline;
    }

    /** The vital ids the screens use (2 BP, 3 glucose, 5 SpO2, 6 temperature, 9 weight), else the name. */
    private static int typeOf(String vitalId, String name) {
        String n = name == null ? "" : name.toLowerCase();
        if (n.contains("ecg")) return 101;
        if (vitalId != null) {
            switch (vitalId) {
                case "2": return 100;
                case "3": return 102;
                case "5": return 103;
                case "6": return 104;
                case "9": return 108;
                default: break;
            }
        }
        if (n.equals("bp") || n.contains("blood pressure")) return 100;
        if (n.contains("glucose") || n.contains("sugar")) return 102;
        if (n.contains("oxygen") || n.contains("spo2") || n.contains("oximet")) return 103;
        if (n.contains("temperature")) return 104;
        if (n.contains("heart")) return 106;
        if (n.contains("pulse")) return 107;
        if (n.contains("weight")) return 108;
        return 0;
    }
}
