package com.dalvemex.absen_hrd;

import androidx.appcompat.app.AppCompatActivity;

public class add_news_activity extends AppCompatActivity {}
