/*
 * Splash screen that decides whether the app may go on, checking in the background first for an
 * active network and then for an HTTP 200 reply from a public site. Success starts MainActivity
 * and finishes the splash. Any failure shows a no-connection dialog: its retry button runs a fresh
 * check and its other button finishes this activity. The running check is kept in a field so that
 * onDestroy can cancel it.
 */
package com.welvenex.muslimradio;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SplashActivity extends AppCompatActivity {

    /**
     * Rebuilt by buildNoConnectionDialog before each show. The button listeners dismiss whichever
     * dialog this field holds when they are clicked.
     */
    private AlertDialog noConnectionDialog;
    /**
     * Latest check. A retry replaces it because an AsyncTask can be executed only once.
     */
    private ConnectivityCheckTask connectivityCheckTask;


    /**
     * Inflates the shared default_dialog layout and relabels its two buttons as try again and off.
     * Touches outside the dialog don't close it.
     */
    private void buildNoConnectionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.CustomDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogLayout = inflater.inflate(R.layout.default_dialog, null);

        Button okBtnVw = dialogLayout.findViewById(R.id.okBtnVw);
        Button cancelBtnVw = dialogLayout.findViewById(R.id.cancelBtnVw);
        TextView msgTxtVw = dialogLayout.findViewById(R.id.msgTxtVw);
        TextView titleTxtVw = dialogLayout.findViewById(R.id.titleTxtVw);
        dialogBuilder.setView(dialogLayout);
        noConnectionDialog = dialogBuilder.create();
        noConnectionDialog.setCanceledOnTouchOutside(false);
        msgTxtVw.setText(R.string.no_connection_msg);
        titleTxtVw.setText(R.string.no_connection_title);

        okBtnVw.setText(R.string.try_again);
        okBtnVw.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnectionDialog.dismiss();
                // Each retry needs a new task, since executing an AsyncTask a second time throws.
                connectivityCheckTask = new ConnectivityCheckTask();
                connectivityCheckTask.execute();
            }
        });

        cancelBtnVw.setText(R.string.off);
        cancelBtnVw.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noConnectionDialog.dismiss();
                // Finishing the splash here leaves without ever reaching MainActivity.
                finish();
            }
        });

    }


    private class ConnectivityCheckTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager or null network info is treated the same as a
            // disconnected network.
            NetworkInfo activeNetwork = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;

            if (activeNetwork != null && activeNetwork.isConnected()) {
                // A network is up; check that the internet is actually reachable
                try {
                    URL url = new URL("https://www.google.com");
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    // The 3000 ms limits apply to opening the connection and to waiting for the
                    // reply.
                    urlConnection.setConnectTimeout(3000);
                    urlConnection.setReadTimeout(3000);
                    urlConnection.connect();
                    // Any final status other than 200 counts as no internet.
                    if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // On success MainActivity is started from here and the splash finishes, so
                        // onPostExecute has nothing to do. A check that onDestroy cancelled leaves
                        // that to the check of the activity that replaces this one.
                        if (!isCancelled()) openMainActivity();
                        return true;
                    } else {
                        return false;
                    }
                } catch (IOException e) {
                    Log.e("TAG", e.toString());
                    e.printStackTrace();
                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean isConnected) {
            // Only failure needs UI work here, and the dialog is rebuilt each time before it is
            // shown.
            if (!isConnected) {
                buildNoConnectionDialog();
                noConnectionDialog.show();

            }
        }
    }

    private void openMainActivity() {
        Intent intent = new Intent(SplashActivity.this,MainActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Built up front so noConnectionDialog is not null before any check finishes.
        buildNoConnectionDialog();
        try {
            connectivityCheckTask = new ConnectivityCheckTask();
            connectivityCheckTask.execute();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    protected void onDestroy() {
        // A check still running when the activity goes, as on rotation, must not show its dialog
        // for this activity: a cancelled task skips onPostExecute.
        connectivityCheckTask.cancel(true);
        super.onDestroy();
    }
}
