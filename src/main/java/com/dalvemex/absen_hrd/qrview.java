/*
 * Shows the "kode" extra both as text and as a QR code. ZXing's QRCodeWriter encodes the string
 * into a BitMatrix, which is copied pixel by pixel into a bitmap of the matrix's own size: set
 * modules become black and the rest white. If encoding throws WriterException, the text is still
 * shown and the image view is left empty.
 */
package com.dalvemex.absen_hrd;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the company code (extra "kode") as a QR code and as text, for employees to scan.
 */
public class qrview extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrview);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("QR Code Perusahaan");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String kode = getIntent().getStringExtra("kode");
        TextView kodeTxt = findViewById(R.id.kodeTxt);
        kodeTxt.setText(kode);
        ImageView qrImage = findViewById(R.id.qrImage);
        try {
            // 512 by 512 is the requested size; the loops below use the matrix's own getWidth and
            // getHeight, so they follow whatever size the writer returns.
            BitMatrix matrix = new QRCodeWriter().encode(kode, BarcodeFormat.QR_CODE, 512, 512);
            // RGB_565 is enough because only opaque black and white are written, and it uses half
            // the memory of ARGB_8888.
            Bitmap qr = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.RGB_565);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    // get(x, y) takes column then row, matching setPixel's order, so the code is
                    // not transposed.
                    qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            qrImage.setImageBitmap(qr);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}
