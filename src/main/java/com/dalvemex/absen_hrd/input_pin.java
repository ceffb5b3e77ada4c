package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class input_pin extends AppCompatActivity {}
