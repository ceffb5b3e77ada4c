/*
 * Shows a subscription bill taken from the launching intent's extras and lets the user pick a
 * payment method, loaded from rest_adv/payment_method into a spinner. The fetched JSON array is
 * kept in methods. When the pay button is pressed, the spinner's selected position indexes back
 * into that array, and the order id, the raw harga string and the chosen entry's bank_code and
 * product_code go on to espay_payment. Until a response arrives, methods is empty and pressing pay
 * only shows a toast.
 */
package com.dalvemex.absen_hrd;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.dalvemex.absen_hrd.library.BaseRoute;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The subscription bill (extras harga, status, order_id, ket) and a choice of payment method;
 * paying opens the gateway page in espay_payment.
 */
public class payment extends AppCompatActivity {
    BaseRoute route;
    /**
     * It starts as an empty array rather than null, so the pay handler's optJSONObject lookup
     * returns null instead of throwing before the fetch completes. The response replaces it whole.
     */
    JSONArray methods = new JSONArray();
    Spinner methodSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.abs_layout);
        AppCompatTextView textviewTitle = findViewById(R.id.tvTitle);
        textviewTitle.setText("Pembayaran");
        ImageView back = findViewById(R.id.backAction);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payment.this.finish();
            }
        });

        route = new BaseRoute();
        // The pattern and the symbols together give dot grouping and a comma decimal. For example,
        // 150000 would format as 150,000.00 with standard symbols, and after the two separators
        // are swapped it shows as "150.000,00".
        DecimalFormat formatter = new DecimalFormat("#,##0.00");
        // The symbols start from the device locale, but both separators are overridden, so
        // grouping and decimals look the same under any locale.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.getDefault());
        symbols.setDecimalSeparator(',');
        symbols.setGroupingSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);
        ((TextView) findViewById(R.id.ketTxt)).setText(getIntent().getStringExtra("ket"));
        ((TextView) findViewById(R.id.hargaTxt)).setText("Rp. " + formatter.format(new BigDecimal(getIntent().getStringExtra("harga"))));
        ((TextView) findViewById(R.id.statusTxt)).setText("Langganan: " + getIntent().getStringExtra("status"));
        ((TextView) findViewById(R.id.orderTxt)).setText("Order ID: " + getIntent().getStringExtra("order_id"));
        methodSpinner = findViewById(R.id.methodSpinner);

        Button bayarBtn = findViewById(R.id.bayarBtn);
        bayarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no items, getSelectedItemPosition returns -1. optJSONObject returns null
                // for an out-of-range index or a non-object entry, so an empty list and a missing
                // selection both end at the toast.
                JSONObject method = methods.optJSONObject(methodSpinner.getSelectedItemPosition());
                if (method == null) {
                    Toast.makeText(payment.this, "Pilih metode pembayaran", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(payment.this, espay_payment.class);
                intent.putExtra("id_order", getIntent().getStringExtra("order_id"));
                // The raw harga extra is passed on, not the formatted text shown in hargaTxt.
                intent.putExtra("total", getIntent().getStringExtra("harga"));
                intent.putExtra("bank_code", method.optString("bank_code"));
                intent.putExtra("product_code", method.optString("product_code"));
                startActivity(intent);
            }
        });
        // The fetch starts only after the button listener is in place; the spinner stays empty
        // until the response arrives.
        loadMethod();
    }

    private void loadMethod() {
        String url = route.getURL() + "rest_adv/payment_method";
        RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
        // Each call builds its own request queue from the application context.
        queue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                // Stored before the names are built, so the pay handler reads the same array the
                // spinner was filled from.
                methods = response;
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < response.length(); i++) {
                    // An element that is not an object, or has no nama, throws JSONException; its
                    // trace is printed and it is left out while the remaining names still load.
                    try {
                        names.add(response.getJSONObject(i).getString("nama"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // spinner_item styles the closed spinner and spinner_dropdown the open list.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(payment.this, R.layout.spinner_item, names);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown);
                methodSpinner.setAdapter(adapter);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No loading dialog is used here, so the isFinishing check guards only the alert.
                AlertDialog.Builder builder = new AlertDialog.Builder(payment.this);
                builder.setMessage("Gagal terhubung ke server").setPositiveButton("OK", null);
                AlertDialog dialog = builder.create();
                dialog.setTitle("Network Error");
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        }));
    }
}
