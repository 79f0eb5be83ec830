/*
 * Runs a camera preview limited to QR codes and ends with the first decoded text or a cancel. The
 * scanner view is built once in onCreate, started in onResume when the camera permission is held,
 * and stopped in onPause. Without the permission, onResume asks for it, and a refusal closes the
 * screen as cancelled. handleResult and the cancel button both finish the activity with the
 * matching result code.
 */
package com.ralnevel.android.eventedge.qr;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.ralnevel.android.eventedge.socialgoodsummit18.R;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans a QR code with the camera and returns its text as RESULT_OK with extra_scanned_code.
 */
public class QRCodeScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler, View.OnClickListener {

    /**
     * Boolean extra: true keeps the screen from rotating while scanning.
     */
    public static final String HIDE_ROTATION = "hide_rotation";
    public static final String EXTRA_SCANNED_CODE = "extra_scanned_code";
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored there.
     */
    private static final int REQ_CAMERA_PERMISSION = 1;

    private ZXingScannerView scannerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra(HIDE_ROTATION, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.qr_scanner);

        scannerView = new ZXingScannerView(this);
        // Decoding is limited to QR_CODE, so other barcode types in view are never returned.
        scannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        ((ViewGroup) findViewById(R.id.qr_scanner_container)).addView(scannerView);
        findViewById(R.id.qr_btn_cancel).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Also runs after the user grants the permission, because closing the permission
            // dialog resumes this activity again.
            startScanner();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            scannerView.stopCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_CAMERA_PERMISSION) {
            // Without the camera nothing can be scanned, so the screen closes.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    private void startScanner() {
        try {
            // The handler is set again on every start, before the camera runs.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void handleResult(Result result) {
        Intent data = new Intent();
        data.putExtra(EXTRA_SCANNED_CODE, result.getText());
        // The text is passed back exactly as the QR code held it, with no check of its form.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.qr_btn_cancel) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
