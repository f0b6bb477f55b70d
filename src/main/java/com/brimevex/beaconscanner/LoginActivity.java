/*
 * Entry screen that goes straight to the agenda when a user is already stored, and otherwise shows
 * the login layout. login checks both fields, then sends a GET for the user to the access-control
 * URL with Basic credentials. On success it stores the user, the password and the response's role
 * in ApplicationPreferences and opens the agenda. Any error goes to Utility.handleError and leaves
 * the screen open.
 */
package com.brimevex.beaconscanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.brimevex.beaconscanner.constant.Constants;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * The launcher screen. Checks the user and password against the platform, stores them with the
 * user's role and opens the agenda. A stored user goes straight to the agenda.
 */
public class LoginActivity extends AppCompatActivity {

    EditText user;

    EditText password;

    private ApplicationPreferences ap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ap = ApplicationPreferences.getInstance(this);
        // Only the user is checked. On this path setContentView is skipped, so the fields are
        // never bound and the activity finishes at once.
        if (ap.getUser() != null) {
            openAgenda();
            return;
        }
        setContentView(R.layout.activity_login);
    }

    void login() {
        // The name is trimmed because it becomes part of both the URL and the credentials; the
        // password is used exactly as typed.
        final String name = user.getText().toString().trim();
        final String pass = password.getText().toString();
        if (name.isEmpty() || pass.isEmpty()) {
            showMessage(getString(R.string.empty_credentials));
            return;
        }
        // The trimmed name is appended to the URL unchanged, so "u1" requests ACCESS_CONTROL_URL +
        // "u1". The null body makes this a plain GET.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, Constants.ACCESS_CONTROL_URL + name, null,
                response -> {
                    // Preferences are written only after the platform accepts the credentials, so
                    // a failed login stores nothing.
                    ap.setUser(name);
                    ap.setPass(pass);
                    // optString yields an empty string when the response carries no role.
                    ap.setRole(response.optString("role"));
                    openAgenda();
                },
                error -> Utility.handleError(null, getApplicationContext(), error, LoginActivity.class.getName() + ":onErrorResponse: ")) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same credential form as every other call: "user/metalsarta:pass".
                Map<String, String> headers = new HashMap<>();
                String creds = name + "/metalsarta:" + pass;
                headers.put("Authorization", "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    private void openAgenda() {
        // finish() removes the login screen, so pressing back in the agenda does not return here.
        startActivity(new Intent(this, AgendaActivity.class));
        finish();
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
