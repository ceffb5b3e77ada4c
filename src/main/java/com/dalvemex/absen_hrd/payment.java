package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class payment extends AppCompatActivity {}
