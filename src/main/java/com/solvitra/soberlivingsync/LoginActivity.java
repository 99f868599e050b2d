package com.solvitra.soberlivingsync;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Signs the user in. On success the user is kept in AppHelper and in the preferences, and
 * MainActivity opens with the fetchLocations extra that starts the first fetch. The showDialog
 * extra, sent after a 403, says that the server signed the account out.
 */
public class LoginActivity extends AppCompatActivity {

    private ApiEndpoints apiService;
    private EditText emailField;
    private EditText passwordField;
    private TextView loginError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(AppHelper.getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
        apiService = retrofit.create(ApiEndpoints.class);

        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordField);
        loginError = findViewById(R.id.loginError);
        findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        if (getIntent().getBooleanExtra("showDialog", false)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("Your account was signed out by the server. Please sign in again.");
            dialog.setPositiveButton("OK", null);
            dialog.show();
        }
    }

    private void login() {
        loginError.setVisibility(View.GONE);
        Call<User> call = apiService.loginUser(emailField.getText().toString().trim(), passwordField.getText().toString());
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Call<User> call, Response<User> response) {
                if (response.code() == 200 && response.body() != null) {
                    keepUser(response.body());
                    Intent main = new Intent(LoginActivity.this, MainActivity.class);
                    main.putExtra("fetchLocations", true);
                    main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(main);
                    finish();
                } else {
                    showError("Wrong e-mail or password");
                }
            }

            @Override
            public void onFailure(Call<User> call, Throwable t) {
                showError("Could not reach the server");
            }
        });
    }

    private void keepUser(User user) {
        AppHelper.setCurrentUser(user);
        // A new session starts with a full load of the activities, whose tables may have been wiped.
        AppHelper.LAST_ACTIVITIES_LOAD = "";
        SharedPreferences.Editor prefEditor = getSharedPreferences("preferences", MODE_PRIVATE).edit();
        prefEditor.putString("auth_token", user.getAuth_token());
        prefEditor.putInt("client_id", user.getId());
        prefEditor.putString("first_name", user.getFirst_name());
        prefEditor.putString("birthdate", user.getBirthdate());
        prefEditor.putString("sober_date", user.getSober_date());
        prefEditor.putString("program_start", user.getProgram_start());
        prefEditor.putInt("program_length", user.getProgram_length());
        prefEditor.putInt("location_time_gap", user.getLocation_time_gap());
        // Kept until MainActivity is next created without the extra, which then reloads the
        // locations in case the app was killed during the first fetch.
        prefEditor.putBoolean("fetchLocations", true);
        prefEditor.apply();
    }

    private void showError(String message) {
        loginError.setText(message);
        loginError.setVisibility(View.VISIBLE);
    }
}
