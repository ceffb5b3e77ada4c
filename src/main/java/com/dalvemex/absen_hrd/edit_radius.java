package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class edit_radius extends AppCompatActivity {
    public void changeKar(String id, String cek) {
    }
}
