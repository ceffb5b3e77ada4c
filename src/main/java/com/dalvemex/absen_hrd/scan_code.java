package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class scan_code extends AppCompatActivity {}
