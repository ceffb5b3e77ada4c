package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class bug_report extends AppCompatActivity {}
