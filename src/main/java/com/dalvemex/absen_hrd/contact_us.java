package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class contact_us extends AppCompatActivity {}
