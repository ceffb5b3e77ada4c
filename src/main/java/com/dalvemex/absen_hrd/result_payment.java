package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class result_payment extends AppCompatActivity {}
