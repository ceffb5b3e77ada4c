package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class edit_infohrd_detail extends AppCompatActivity {}
