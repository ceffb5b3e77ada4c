package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class change_password extends AppCompatActivity {}
