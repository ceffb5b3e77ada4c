package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class editinfo_hrd extends AppCompatActivity {}
