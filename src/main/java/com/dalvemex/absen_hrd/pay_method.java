package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class pay_method extends AppCompatActivity {}
