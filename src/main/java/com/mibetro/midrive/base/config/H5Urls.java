/*
 * Process-wide page addresses kept as public static fields, so every reader sees whatever value
 * was last assigned.
 */
package com.mibetro.midrive.base.config;

/**
 * Addresses of the H5 pages. They are empty until the cloud config assigns them.
 */
public class H5Urls {

    public static String usingSkillsUrl = "";
    public static String installGuideUrl = "";
    public static String instructionUrl = "";
    public static String faqUrl = "";
    public static String wifiHelpUrl = "";
    public static String agreementUrl = "";
    public static String privacyUrl = "";
    public static String combinedAgreementUrl = "";
}
