package com.ixviza.sanketlife.development;

/**
 * The patient printed on the reports. The report writers read these static fields, so the host
 * sets them before asking for a report.
 */
public class UserDetails {
    public static String name;
    public static String gender;
    public static String age;
    public static String fnameOfPatient;
    public static String emailOfPatient;
    public static String phoneOfPatient;
}
