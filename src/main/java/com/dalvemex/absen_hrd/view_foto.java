package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class view_foto extends AppCompatActivity {}
