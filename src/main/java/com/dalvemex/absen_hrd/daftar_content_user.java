/*
 * Shows the email, password and repeated-password fields of a registration step and keeps them in
 * step with the hosting daftar_activity. onCreateView inflates the layout and calls initialize.
 * initialize fills each field from activity.user positions 0, 1 and 2, then adds watchers that
 * write every change back through changeUser with the same index. The activity therefore holds the
 * entered values, and each new view of this fragment starts from what it last stored.
 */
package com.dalvemex.absen_hrd;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.dalvemex.absen_hrd.library.BaseRoute;
import com.dalvemex.absen_hrd.library.SecurePreferences;

public class daftar_content_user extends Fragment {
    daftar_activity activity;
    BaseRoute route;
    SecurePreferences session;

    EditText email, pass, repass;
    Context context;

    public daftar_content_user() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragmentLayout =  inflater.inflate(R.layout.daftar_userinfo, container, false);

        //Koneksi
        context = container.getContext();
        session = new SecurePreferences(context, "user-session", "Mfs!@#$", true);
        route = new BaseRoute();

        // initialize needs context set first, because it casts context to the host activity and
        // hideKeyboard reads it.
        initialize(fragmentLayout);

        return fragmentLayout;
    }

    private void initialize(View view){

        LinearLayout parent_layout = (LinearLayout) view.findViewById(R.id.parent_layout);
        // Returning false leaves the touch unconsumed, so the layout's own touch handling still
        // runs after the keyboard is hidden.
        parent_layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard(v);
                return false;
            }
        });

        email = (EditText) view.findViewById(R.id.emailTxt);
        pass = (EditText) view.findViewById(R.id.passTxt);
        repass = (EditText) view.findViewById(R.id.repassTxt);

        // The container's context must be the daftar_activity hosting this fragment; any other
        // host makes this cast throw ClassCastException.
        activity = (daftar_activity) context;

        // The fields are filled before the watchers are added, so these setText calls are not
        // echoed back through changeUser.
        email.setText(activity.user.get(0));
        pass.setText(activity.user.get(1));
        repass.setText(activity.user.get(2));

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit and sends the whole current text, not just the change, so
                // index 0 always holds the latest email; the watchers for indexes 1 and 2 below do
                // the same.
                activity.changeUser(0, email.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.changeUser(1, pass.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        repass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                activity.changeUser(2, repass.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    protected void hideKeyboard(View view) {
        // Uses the touched view's window token; HIDE_NOT_ALWAYS leaves open a keyboard that was
        // shown with SHOW_FORCED.
        InputMethodManager in = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
