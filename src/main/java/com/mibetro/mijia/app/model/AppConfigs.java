/*
 * Plain data holder for app-wide settings: a minimum app version, an agreement version, server
 * hosts and endpoint paths grouped in Interfaces, and the addresses of in-app web pages. The
 * fields are public and there is no logic, so each nested object stays null until something
 * assigns it.
 */
package com.mibetro.mijia.app.model;

public class AppConfigs {

    public static class AppVersion {
        public String minVersion;
    }



    public AppVersion appVersion;

    /**
     * Starts at 1 when nothing else assigns a value.
     */
    public int agreementVersion = 1;

    public static class Interfaces {
        public String host;
        public String backupHost;
        public String tsPath;
        public String reportDevicePath;
        public String otaPath;
        public String getUserAgreement;
        public String reportUserAgreement;
        public String userFeedbackPath;
    }

    public Interfaces interfaces;

    public String h5Privacy;
    public String h5Agreement;
    public String h5CombinedAgreement;
    public String h5Instruction;
    public String h5Faq;
    public String h5WifiHelp;
    public String h5UsingSkills;
    public String h5InstallGuide;
}
