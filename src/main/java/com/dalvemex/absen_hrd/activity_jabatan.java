package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class activity_jabatan extends AppCompatActivity {
    public void refresh() {
    }
}
