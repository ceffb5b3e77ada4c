package com.dalvemex.absen_hrd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.dalvemex.absen_hrd.library.SecurePreferences;

/**
 * The launcher, also opened by a notification (with its "tipe"). login_activity needs the phone
 * state permission to read the device id, so it is asked for first; then main_activity opens when
 * the session holds an account, login_activity when it does not.
 */
public class splash_activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            next();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            next();
        } else {
            Toast.makeText(this, "Izin telepon diperlukan untuk membaca ID perangkat", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void next() {
        SecurePreferences session = new SecurePreferences(this, "user-session", "Mfs!@#$", true);
        Intent intent = new Intent(this, session.containsKey("id") ? main_activity.class : login_activity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
