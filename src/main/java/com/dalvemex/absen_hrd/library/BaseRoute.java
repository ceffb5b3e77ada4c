package com.dalvemex.absen_hrd.library;

public class BaseRoute {

    public String getURL(){
        // The system property absen_hrd.url points the app at another server (see README.md).
        return System.getProperty("absen_hrd.url", "http://203.0.113.10:35623/absensi_adv/");
    }

}
