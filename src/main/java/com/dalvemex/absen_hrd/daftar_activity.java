package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class daftar_activity extends AppCompatActivity {
    public java.util.ArrayList<String> user = new java.util.ArrayList<>();

    public void changeUser(int index, String value) {
    }
}
