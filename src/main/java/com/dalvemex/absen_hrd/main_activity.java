package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class main_activity extends AppCompatActivity {
    public void refreshIzin() {
    }
}
