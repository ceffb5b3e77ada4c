package com.dalvemex.absen_hrd.library;

public class BaseRoute {

    public String getURL(){
        return "http://203.0.113.10:35623/absensi_adv/";
    }

}
