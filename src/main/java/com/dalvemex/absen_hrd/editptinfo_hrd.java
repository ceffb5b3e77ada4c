package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class editptinfo_hrd extends AppCompatActivity {}
