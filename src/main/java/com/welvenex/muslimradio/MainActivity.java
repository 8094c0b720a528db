/*
 * Main player screen that controls a background playback service (NotificationService) by sending
 * it action intents and shows its state from local broadcasts. onCreate loads the favorite and
 * unwanted station names from shared preferences and decides whether interstitial and rewarded ads
 * run. It then keeps the station list in step with the "Stations" node of the Firebase Realtime
 * Database, starts the service and wires the buttons. A station is chosen either from the
 * launching intent or from the result of the stations list activity; both paths set the service's
 * static currentRadio before sending play. Much shared state lives in NotificationService static
 * fields (currentRadio, isPlaying, isBuffering, sleep hour and minute, calendar), which this
 * activity reads and writes directly.
 */
package com.welvenex.muslimradio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.Bidi;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Most handlers use the view fields without null checks, so they rely on onCreate having assigned
 * them first.
 */
public class MainActivity extends AppCompatActivity {

    private Button setTimerBtn;
    private TextView statusTxt,nameTxt;
    /**
     * Created at the end of onCreate and registered for the "RECEIVER_INTENT" action in onStart
     * and onResume. It is unregistered in onStop and when it handles a CLOSE or NO_INTERNET
     * message.
     */
    BroadcastReceiver playbackReceiver;

    private InterstitialAd interstitialAd;
    private RewardedVideoAd rewardedAd;
    /**
     * Epoch milliseconds of the last ad click or reward. The -1 default is replaced in
     * loadPreferences by the stored value, or by 0 when nothing is stored.
     */
    public long lastAdInteractDate = -1;
    /**
     * Always set by onCreate, which enables it only when the ads branch runs and creates the ad
     * objects; recordAdInteraction later turns it off. It also guards the rewarded ad calls in
     * onPause, onResume and onDestroy, so those calls run only when the ad objects exist.
     */
    boolean admobInterstitialAdsEnabled = true;
    private ImageView patternImg,streamImg;
    /**
     * Static, so it survives recreation of the activity within the same process, but it is never
     * saved; only the names are persisted.
     */
    static ArrayList<Radio> favoriteRadios;
    /**
     * Persisted as JSON string lists. Either list can be null after loadPreferences when nothing
     * was stored, so every writer checks for null or creates the list first.
     */
    static ArrayList<String> favoriteRadioNames, unwantedRadioNames;
    /**
     * Assigned anew each time showReportDialog inflates its layout; markStationUnwanted uses them,
     * so it only works after that dialog has been built.
     */
    private Button favBtn, reportBtn, notWorkingBtn, streamMusicBtn, misinfoBtn;
    private TextView thanksTxt;
    private CheckBox checkBox;
    /**
     * Mirrors the children of the "Stations" node: the database listener clears and refills it,
     * and openStationsList passes it to the list screen.
     */
    private ArrayList<Radio> radios = new ArrayList<>();
    /**
     * Last station received from the launching intent or the list screen's result; it is compared
     * by name with the service's current station.
     */
    private Radio currentRadio;
    private DatabaseReference stationsReference;
    FirebaseDatabase database;
    private Button hideAdsBtn;
    AlertDialog hideAdsDialog;
    private ImageView thanksImgVw;
    /**
     * Counts returns from the stations list while an interstitial is loaded; every third one shows
     * the ad.
     */
    private int adCounter = 0;
    /**
     * Default shared preferences, assigned in onCreate before loadPreferences reads from it.
     */
    SharedPreferences mPreferences;

    /**
     * Builds a fresh dialog on each click of the hide-ads button and replaces hideAdsDialog. The
     * reward itself is handled by the rewarded ad listener's onRewarded, not here.
     */
    private void buildHideAdsDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.CustomDialog);
        @SuppressLint("InflateParams")
        View view = LayoutInflater.from(this).inflate(R.layout.default_dialog, null);
        Button yesBtn = view.findViewById(R.id.okBtnVw);
        Button noBtn = view.findViewById(R.id.cancelBtnVw);
        TextView msgTxt = view.findViewById(R.id.msgTxtVw);
        TextView titleTxt = view.findViewById(R.id.titleTxtVw);
        dialogBuilder.setView(view);
        hideAdsDialog = dialogBuilder.create();
        // Only the two buttons can close the dialog.
        hideAdsDialog.setCanceledOnTouchOutside(false);
        msgTxt.setText(R.string.hideAds_msg);
        titleTxt.setText(R.string.hideAds_Title);

        yesBtn.setText(R.string.watchVideo);
        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the rewarded ad is still loading, the tap does nothing and the dialog
                // stays open. rewardedAd exists here because the hide-ads listener is only set in
                // the ads branch of onCreate.
                if (rewardedAd.isLoaded()) {
                    hideAdsDialog.dismiss();
                    rewardedAd.show();
                }
            }
        });

        noBtn.setText(R.string.cancel);
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAdsDialog.dismiss();
            }
        });

    }
    /**
     * Both sleep fields at -1 mean no timer is set. Otherwise each part is padded to two digits
     * after a space: hour 7 and minute 5 give " 07 :  05".
     */
    private void setTimerTxt() {
        if (NotificationService.sleepHour == -1 &&
                NotificationService.sleepMinute == -1){
            setTimerBtn.setText(R.string.setTimer);
        }else{
            String hour = String.format(" %02d", NotificationService.sleepHour);
            String minute = String.format(" %02d", NotificationService.sleepMinute);
            String timerStr = hour + " : " + minute;
            setTimerBtn.setText(timerStr);
        }



    }
    /**
     * Sends the current contents of radios, which are empty until the first database snapshot
     * arrives. Request code 231 is the one onActivityResult checks.
     */
    private void openStationsList() {
        Intent stationsIntent = new Intent(MainActivity.this,StationsListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("RADIOS_LIST", radios);
        stationsIntent.putExtras(bundle);
        startActivityForResult(stationsIntent, 231);
    }

    /**
     * Takes the difference between the display's real height and its usable height: a real 2340
     * and a usable 2214 give 126. The result is 0 when they are equal.
     */
    public static int getNavigationBarHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int usableHeight = metrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int realHeight = metrics.heightPixels;
        if (realHeight > usableHeight)
            return realHeight - usableHeight;
        else
            return 0;
    }
    /**
     * Looks up the platform's status bar dimension by name; getIdentifier returns 0 when the
     * resource is missing, and the method then returns 0.
     */
    public static int getStatusBarHeight(@NonNull Activity activity) {
        int height = 0;
        @SuppressLint("InternalInsetResource") int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = activity.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }
    /**
     * Saving the time makes the next onCreate within the threshold skip ads. Clearing the flag
     * also stops the close listeners from reloading ads during this session.
     */
    private void recordAdInteraction() {
        lastAdInteractDate = new Date().getTime();
        admobInterstitialAdsEnabled = false;
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("lastAdmobAdsInteractDate", lastAdInteractDate);
        editor.apply();
        hideAdsBtn.setVisibility(View.INVISIBLE);


    }
    /**
     * Called by the three report buttons after they have raised one counter. It writes the whole
     * station object over its child, keyed by the id that the database listener stored. It then
     * adds the name to the unwanted list, clears the current station and turns the open report
     * dialog into its thanks state.
     */
    @SuppressWarnings("ConstantConditions")
    private void markStationUnwanted() {
        Log.e("APPLOG", NotificationService.currentRadio.toString());
        DatabaseReference stationRef = stationsReference.child(NotificationService.currentRadio.getRadioId());
        stationRef.setValue(NotificationService.currentRadio);

        if (unwantedRadioNames == null) {
            unwantedRadioNames = new ArrayList<>();
        }
        unwantedRadioNames.add(NotificationService.currentRadio.getRadioName());
        savePreferences();
        // Both the static and the local station are cleared before updateFavoriteUi, so that call
        // takes its no-station branch and resets the title and status.
        NotificationService.currentRadio = null;
        currentRadio = null;
        statusTxt.setText("");
        // The stop intent is sent after the service's currentRadio has been cleared.
        stopRadio();
        notWorkingBtn.setVisibility(View.GONE);
        streamMusicBtn.setVisibility(View.GONE);
        misinfoBtn.setVisibility(View.GONE);
        thanksImgVw.setVisibility(View.VISIBLE);
        thanksTxt.setVisibility(View.VISIBLE);
        updateFavoriteUi();
    }
    /**
     * Has two states: with a current station it shows its name and the favorite and report
     * buttons; without one it shows the app name and a prompt to choose a station.
     */
    private void updateFavoriteUi() {
        if (NotificationService.currentRadio != null) {
            favBtn.setVisibility(View.VISIBLE);
            reportBtn.setVisibility(View.VISIBLE);
            // The checkbox and icon are reset first, then turned on only if the station's name is
            // in favoriteRadioNames.
            checkBox.setChecked(false);
            favBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart, 0, 0);

            nameTxt.setText(NotificationService.currentRadio.getRadioName());
            // Matching is by exact station name. A match appends the current station to
            // favoriteRadios on every call.
            if (favoriteRadioNames != null) {
                for (String favStation : favoriteRadioNames) {
                    if (favStation.equals(NotificationService.currentRadio.getRadioName())) {
                        favBtn.setVisibility(View.VISIBLE);
                        checkBox.setChecked(true);
                        favBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart_color, 0, 0);
                        if (favoriteRadios == null) {
                            favoriteRadios = new ArrayList<>();
                        }
                        favoriteRadios.add(NotificationService.currentRadio);
                    }
                }
            }
        }
        else
        {
            checkBox.setChecked(false);
            favBtn.setVisibility(View.INVISIBLE);
            reportBtn.setVisibility(View.INVISIBLE);
            nameTxt.setText(R.string.app_name);
            statusTxt.setText(R.string.choseStation);
        }
    }
    /**
     * Missing keys default to "" for both lists and 0 for the date. Gson turns "" into null, so
     * both lists can end up null. A date of 0 lets the elapsed-time check in onCreate enable ads.
     */
    private void loadPreferences(){
        Gson gson = new Gson();
        String json = mPreferences.getString("favoritedRadioListNames", "");
        lastAdInteractDate = mPreferences.getLong("lastAdmobAdsInteractDate", 0);
        String json2 = mPreferences.getString("unwantedRadioListNames", "");
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        favoriteRadioNames = gson.fromJson(json, type);
        unwantedRadioNames = gson.fromJson(json2, type);
    }
    /**
     * Handles a station passed in the launching intent. If its name equals the service's current
     * station, nothing is sent, even when that station is stopped; onActivityResult instead
     * restarts an idle stream.
     */
    private void handleIntentRadio() {
        if (getIntent() != null) {
            currentRadio = getIntent().getParcelableExtra("CURRENT_RADIO");
            //then start radio
            if (currentRadio != null) {

                if (NotificationService.currentRadio != null) {
                    if (!NotificationService.currentRadio.getRadioName().equals(currentRadio.getRadioName())) {
                        //stop playing last station
                        stopRadio();
                        //change current radio
                        NotificationService.currentRadio = currentRadio;
                        //start new station
                        playRadio();
                    }
                } else {

                    NotificationService.currentRadio = currentRadio;
                    playRadio();
                }

            }

        }
    }
    /**
     * Compares each running service's class name with the given class.
     */
    public boolean isServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only sends the close action; the screen itself ends when a CLOSE message reaches
     * playbackReceiver.
     */
    void closeService()
    {
        Intent closeIntent = new Intent(getApplicationContext(), NotificationService.class);
        closeIntent.setAction("comm.welvenex.muslimradio.action.close");
        startService(closeIntent);

    }
    /**
     * From API 26 the platform requires a service started with startForegroundService to call
     * startForeground shortly afterwards; older versions use a plain startService.
     */
    void initializeService()
    {
        Intent initializeIntent = new Intent(this, NotificationService.class);
        initializeIntent.setAction("comm.welvenex.muslimradio.action.initialize");
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            startForegroundService(initializeIntent);
        }else {
            startService(initializeIntent);
        }

    }
    /**
     * Handles the result from StationsListActivity (request 231): it may show an interstitial,
     * then applies the chosen station the same way handleIntentRadio does.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 231) {
            if (resultCode == Activity.RESULT_OK) {
                if (admobInterstitialAdsEnabled) {
                    if (interstitialAd.isLoaded()) {
                        // The counter only advances when ads are enabled and the isLoaded() check passes.
                        // An ad is shown on the 3rd, 6th, 9th and so on of those returns.
                        if (++adCounter % 3 == 0) {
                            interstitialAd.show();

                        }
                    }
                }
                // Assumes that an OK result always carries an intent.
                currentRadio = data.getParcelableExtra("CURRENT_RADIO");
                if (currentRadio != null) {
                    if (NotificationService.currentRadio != null) {
                        if (!NotificationService.currentRadio.getRadioName().equals(currentRadio.getRadioName())) {
                            //stop playing last station
                            stopRadio();
                            //change current radio
                            NotificationService.currentRadio = currentRadio;
                            //start new station
                            playRadio();
                        } else {
                            // Same station: playback restarts only when the stream is neither
                            // playing nor buffering, so a running stream is not interrupted.
                            if (!NotificationService.isPlaying && !NotificationService.isBuffering) {
                                playRadio();
                            }
                        }
                    } else {

                        NotificationService.currentRadio = currentRadio;
                        playRadio();
                    }
                }
            }
        }
        // Runs for every result, including a cancelled one, so the favorite controls always match
        // the service's current station.
        updateFavoriteUi();
    }

    @Override
    public void onBackPressed() {
        // When nothing is playing or buffering, back closes the service and app instead of
        // leaving; otherwise the normal back keeps playback going in the service.
        if (!NotificationService.isPlaying && !NotificationService.isBuffering) {
            closeService();
        }
        else
            {
            super.onBackPressed();
        }
    }




    /**
     * Order matters here: preferences are loaded before the ad decision, the ad objects are
     * created before their listeners, and the views are found before handleIntentRadio and
     * updateFavoriteUi use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        boolean initializeAds=false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This flag lets the layout draw under the system bars, which is why the status bar
            // and navigation bar spacer views are sized to the bar heights further down.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Must come before the ad decision, which reads lastAdInteractDate.
        loadPreferences();

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        // There are three outcomes: the country code "ma" disables ads; an interaction older than
        // the threshold enables and initializes them; a recent interaction disables them.
        if (countryCodeValue.equals("ma")) {
            admobInterstitialAdsEnabled = false;

        } else if (new Date().getTime() - lastAdInteractDate > 604800016L) {
            admobInterstitialAdsEnabled = true;
            initializeAds = true;
        } else {
            admobInterstitialAdsEnabled = false;

        }
        // hideAdsBtn is looked up in both branches. When ads are off, interstitialAd and
        // rewardedAd stay null.
        if(!initializeAds){
            hideAdsBtn = findViewById(R.id.hideAdsBtnVw);
            hideAdsBtn.setVisibility(View.INVISIBLE);
        }else {
            interstitialAd = new InterstitialAd(this);
            MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
            MobileAds.setAppMuted(true);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");


            hideAdsBtn = findViewById(R.id.hideAdsBtnVw);
            // The button stays hidden until onRewardedVideoAdLoaded shows it.
            hideAdsBtn.setVisibility(View.INVISIBLE);
            rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
            hideAdsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    buildHideAdsDialog();
                    hideAdsDialog.show();
                }
            });

            // Both ads are requested only when neither is already loaded.
            if (!interstitialAd.isLoaded() && !rewardedAd.isLoaded()) {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                rewardedAd.loadAd("ca-app-pub-0000000000000000/2222222222",
                        new AdRequest.Builder().build());
            } else {
                hideAdsBtn.setVisibility(View.INVISIBLE);
            }

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                }

                @Override
                public void onAdOpened() {

                }

                @Override
                public void onAdClosed() {
                    // An interstitial is reloaded after closing only while ads are still enabled;
                    // a click during the ad has already disabled them through recordAdInteraction.
                    if (!interstitialAd.isLoaded()) {
                        if (admobInterstitialAdsEnabled) {
                            interstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                }

                @Override
                public void onAdClicked() {
                    // A click on the interstitial counts as an interaction and turns ads off.
                    recordAdInteraction();
                }

                @Override
                public void onAdLeftApplication() {

                }
            });

            rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdOpened() {

                }

                @Override
                public void onRewardedVideoAdClosed() {
                    // After the rewarded ad closes, another one is requested while ads stay
                    // enabled, and the button is hidden until that load finishes.
                    if (!rewardedAd.isLoaded()) {
                        if (admobInterstitialAdsEnabled) {
                            rewardedAd.loadAd("ca-app-pub-0000000000000000/2222222222",
                                    new AdRequest.Builder().build());
                            hideAdsBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public void onRewardedVideoStarted() {

                }

                @Override
                public void onRewardedVideoAdLeftApplication() {

                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    Log.e("APPLOG", "onRewardedVideoAdLoaded: ");
                    // The hide-ads button becomes visible only once a rewarded ad is ready to
                    // show.
                    hideAdsBtn.setVisibility(View.VISIBLE);
                }

                @Override
                public void onRewardedVideoCompleted() {

                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // Earning the reward turns ads off the same way an interstitial click does.
                    recordAdInteraction();

                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int i) {
                    // With no rewarded ad available, the button stays hidden so the dialog is
                    // never offered without an ad.
                    hideAdsBtn.setVisibility(View.INVISIBLE);
                }
            });

        }
        ImageView navigationBarVw = findViewById(R.id.navigationBarVw);
        // The heights are written straight into the layout params before the first layout pass, so
        // the spacers take effect without a requestLayout call.
        navigationBarVw.getLayoutParams().height = getNavigationBarHeight(this);
        ImageView statusBarVw = findViewById(R.id.statusBarVw);
        statusBarVw.getLayoutParams().height = getStatusBarHeight(this);
        // The Firebase app is initialized before FirebaseDatabase.getInstance is called.
        FirebaseApp.initializeApp(this);


        database = FirebaseDatabase.getInstance();
        stationsReference = database.getReference("Stations");
        // The listener stays attached for the activity's life: it fires once with the whole node
        // and again on every change.
        stationsReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Clearing first keeps radios an exact copy of the node rather than adding to it
                // on each update.
                radios.clear();
                for (DataSnapshot snapshot : dataSnapshot.getChildren()) {

                    Radio radio = snapshot.getValue(Radio.class);
                    String radioId = snapshot.getKey();
                    // The child key is kept as the station id so that markStationUnwanted writes
                    // back to the same child.
                    radio.setRadioId(Objects.requireNonNull(radioId));
                    radios.add(radio);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

        initializeService();
        Button stationBtn = findViewById(R.id.main_StationsBtnVw);
        stationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStationsList();
            }
        });

        statusTxt = findViewById(R.id.m_radioPgVw);
        // This is the same view as stationBtn; the later setOnClickListener replaces the first,
        // and both open the station list.
        Button stationsBtn = findViewById(R.id.main_StationsBtnVw);
        streamImg =findViewById(R.id.main_streamBtn);
        patternImg =findViewById(R.id.main_pattern);
        nameTxt = findViewById(R.id.main_radioNameVw);
        setTimerBtn = findViewById(R.id.main_setTimerVw);
        Button offBtn = findViewById(R.id.main_OffBtnVw);
        checkBox = findViewById(R.id.main_favoritCheckBox);
        favBtn = findViewById(R.id.main_favBtnVw);
        reportBtn = findViewById(R.id.main_repportBtnVw);
        Button aboutBtn = findViewById(R.id.aboutBtnVw);

        // handleIntentRadio runs before updateFavoriteUi so that the controls show the station it
        // may have just set.
        handleIntentRadio();
        updateFavoriteUi();

        reportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showReportDialog();
            }
        });

        aboutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(aboutIntent);
            }
        });

        // The checkbox state decides the toggle. A checked box means both lists exist, because it
        // is checked only after a name match, which creates favoriteRadios, or after the add
        // branch, which creates both lists.
        favBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (checkBox.isChecked()) {
                    // Only the first matching name is removed.
                    favoriteRadioNames.remove(NotificationService.currentRadio.getRadioName());
                    favoriteRadios.remove(NotificationService.currentRadio);
                    favBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart, 0, 0);
                    checkBox.setChecked(false);
                } else {
                    if (favoriteRadioNames == null) {
                        favoriteRadioNames = new ArrayList<>();
                    }
                    favoriteRadioNames.add(NotificationService.currentRadio.getRadioName());
                    if (favoriteRadios == null) {
                        favoriteRadios = new ArrayList<>();
                    }
                    favoriteRadios.add(NotificationService.currentRadio);
                    favBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_heart_color, 0, 0);
                    checkBox.setChecked(true);
                }
                // Only the name lists are saved; favoriteRadios is rebuilt through
                // updateFavoriteUi.
                savePreferences();
            }
        });
        // The status request is sent only when the service already runs, so this intent does not
        // start it afresh.
        if(isServiceRunning(NotificationService.class))
        {
            Intent intent = new Intent(this, NotificationService.class);
            intent.setAction("comm.welvenex.muslimradio.action.getStatus");
            getApplicationContext().startService(intent);
        }

        setTimerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSleepTimerDialog();
            }
        });

        // Closes the service whatever the playback state.
        offBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeService();
            }
        });

        // Shows any timer already held in the service's static sleep fields.
        setTimerTxt();
        stationsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStationsList();

            }
        });

        // Toggles playback: it stops while playing or buffering, plays the current station when
        // there is one, and otherwise opens the station list to pick one.
        streamImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NotificationService.isPlaying || NotificationService.isBuffering) {
                    stopRadio();
                } else {
                    if (NotificationService.currentRadio != null) {
                        playRadio();
                    } else {

                        openStationsList();
                    }
                }
            }
        });

        //Broadcast
        playbackReceiver = new BroadcastReceiver() {
            // Maps each message to a state code, updates the controls for that state, and then
            // picks fonts for the status and name text.
            @SuppressLint("SwitchIntDef")
            @Override
            public void onReceive(Context context, Intent intent) {


                // Stays -1 for unknown messages, so neither switch changes anything.
                int stateCode = -1;

                String message = intent.getStringExtra("RECEIVER_MESSAGE");
                // Every broadcast must carry RECEIVER_MESSAGE, because switching on a null String
                // throws. Unknown messages leave stateCode at -1 and only refresh the fonts.
                switch (message) {
                case "BUFFERING":
                    stateCode = 0;
                        break;
                case "PLAYING":
                    stateCode = 1;
                        break;
                case "STOPPED":
                    stateCode = 2;
                        break;
                case "NOWPLAYING":
                    stateCode = 3;
                        break;
                case "CLOSE":
                    stateCode = 4;
                        break;
                case "NO_INTERNET":
                    stateCode = 5;
                        break;
                 default:
                        break;
                }
               switch (stateCode)
               {
                   case 0:
                        // Buffering shows the stop icon and spins the pattern until PLAYING or
                        // STOPPED clears the animation.
                        streamImg.setImageResource(R.drawable.ic_stop);
                        patternImg.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate));

                       break;
                   case 1:
                       patternImg.clearAnimation();
                       streamImg.setImageResource(R.drawable.ic_stop);
                       // The status text comes from the service's static nowPlayingText, not from
                       // the broadcast.
                       statusTxt.setText(NotificationService.nowPlayingText);

                       break;
                   case 2:
                       patternImg.clearAnimation();
                       streamImg.setImageResource(R.drawable.ic_play);
                       break;
                   case 3:
                       statusTxt.setText(NotificationService.nowPlayingText);

                       break;
                   case 4:
                       // The sleep timer fields are reset and the receiver is unregistered before
                       // every activity in the task is finished and the process exits.
                       NotificationService.sleepHour = -1;
                       NotificationService.sleepMinute = -1;
                       LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
                       Log.e("APPLOG", "CLOSING ");
                       finishAffinity();
                       System.exit(0);
                       break;

                   case 5:
                       // The receiver is unregistered before openSplashScreen finishes this
                       // activity.
                       LocalBroadcastManager.getInstance(context).unregisterReceiver(playbackReceiver);
                       openSplashScreen();

                       break;
                   default:
                       break;

               }

                // The font follows the base direction of the text, taken from its first strong
                // character. Text starting with Arabic letters gets ar_elec_1 in normal weight;
                // Latin text, or an empty or digits-only text, defaults to left-to-right and gets
                // lcd in bold.
                Bidi bidi = new Bidi((String) statusTxt.getText(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                if (bidi.baseIsLeftToRight()) {
                    statusTxt.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.lcd), Typeface.BOLD);
                } else {
                    statusTxt.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.ar_elec_1), Typeface.NORMAL);
                }
                bidi = new Bidi((String) nameTxt.getText(), Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT);
                if (bidi.baseIsLeftToRight()) {
                    nameTxt.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.lcd), Typeface.BOLD);

                } else {
                    nameTxt.setTypeface(ResourcesCompat.getFont(MainActivity.this, R.font.ar_elec_1), Typeface.NORMAL);
                }
            }
        };

    }

    /**
     * rewardedAd exists only when ads were enabled, which this flag guards.
     */
    @Override
    public void onDestroy() {


        if (admobInterstitialAdsEnabled) {
            rewardedAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {

        if (admobInterstitialAdsEnabled) {
            rewardedAd.pause(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        if (admobInterstitialAdsEnabled) {
            rewardedAd.resume(this);
        }
        // onStart has registered the receiver already. Each registration delivers a broadcast
        // once more, so the earlier one is dropped first and the receiver stays registered once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, new IntentFilter("RECEIVER_INTENT"));

        // Each time the screen resumes, a running service is asked for its status so the receiver
        // can bring the display up to date.
        if(isServiceRunning(NotificationService.class))
        {
            Intent intent = new Intent(getApplicationContext(), NotificationService.class);
            intent.setAction("comm.welvenex.muslimradio.action.getStatus");
            getApplicationContext().startService(intent);
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Receives playback state while the activity is started; onStop removes it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(playbackReceiver, new IntentFilter("RECEIVER_INTENT"));
    }

    @Override
    public void onStop() {
        // Unregistering here keeps messages away from the screen while it is not visible.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playbackReceiver);
        super.onStop();
    }

    /**
     * finish() removes this screen, so back from the splash screen does not return to it.
     */
    public void openSplashScreen() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
    /**
     * Carries no station: the service plays its static currentRadio, so callers must set that
     * first.
     */
    public void playRadio() {

        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.setAction("comm.welvenex.muslimradio.action.play");
        startService(serviceIntent);
    }

    /**
     * Rebuilds the dialog and reassigns the report fields each time, starting in the three-choice
     * state. Each button raises one counter on the service's current station and then calls
     * markStationUnwanted, which switches the dialog to its thanks view without closing it.
     */
    @SuppressWarnings("ConstantConditions")
    void showReportDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this, R.style.CustomDialog);
        @SuppressLint("InflateParams") View reportView = LayoutInflater.from(this).inflate(R.layout.report_dialog, null);
        notWorkingBtn = reportView.findViewById(R.id.notWorkingBtn);
        streamMusicBtn = reportView.findViewById(R.id.stream_music);
        misinfoBtn = reportView.findViewById(R.id.misinfoBtnVw);
        thanksImgVw = reportView.findViewById(R.id.thanksImgVw);
        thanksTxt = reportView.findViewById(R.id.thanksTxtVw);
        dialogBuilder.setView(reportView);
        final AlertDialog reportDialog = dialogBuilder.create();
        notWorkingBtn.setVisibility(View.VISIBLE);
        streamMusicBtn.setVisibility(View.VISIBLE);
        misinfoBtn.setVisibility(View.VISIBLE);
        thanksImgVw.setVisibility(View.GONE);
        thanksTxt.setVisibility(View.GONE);
        notWorkingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Increment Value
                NotificationService.currentRadio.setReported_NotWorking(NotificationService.currentRadio.getReported_NotWorking() + 1);
                // Logs the station with the raised counter before it is written to the database.
                Log.e("APPLOG", NotificationService.currentRadio.toString());
                //Then save to server
                markStationUnwanted();


            }
        });
        streamMusicBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow as the not-working report, but it raises the streams-music counter.
                NotificationService.currentRadio.setReported_StreamsMusic(NotificationService.currentRadio.getReported_StreamsMusic() + 1);
                markStationUnwanted();

            }
        });
        misinfoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same flow again, raising the misinformation counter.
                NotificationService.currentRadio.setReported_Misinformation(NotificationService.currentRadio.getReported_Misinformation() + 1);
                markStationUnwanted();

            }
        });
        reportDialog.show();

    }
    /**
     * The current time is captured when the dialog opens, and a picked time earlier than that is
     * moved to the next day. With 22:30 captured, picking 06:15 gives 06:15:00 tomorrow (6 < 22),
     * and picking 22:45 gives today. Picking exactly 22:30 stays on today.
     */
    public void showSleepTimerDialog()
    {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        TimePickerDialog.OnTimeSetListener timeSetListener =
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int selectedMinute) {
                        NotificationService.sleepHour = hourOfDay;
                        NotificationService.sleepMinute = selectedMinute;
                        // The target is built on the time captured when the dialog opened, not on
                        // the time of confirming; seconds are zeroed below.
                        NotificationService.calendar.setTime(cal.getTime());
                        NotificationService.calendar.set(Calendar.HOUR_OF_DAY, NotificationService.sleepHour);
                        NotificationService.calendar.set(Calendar.MINUTE, NotificationService.sleepMinute);
                        NotificationService.calendar.set(Calendar.SECOND, 0);

                        if( (NotificationService.sleepHour == hour && NotificationService.sleepMinute < minute) || (NotificationService.sleepHour < hour) )
                            NotificationService.calendar.add(Calendar.DAY_OF_MONTH, 1 );
                        else
                            NotificationService.calendar.set(Calendar.DAY_OF_MONTH, day);

                        // The button text is updated before the service is told to apply the new
                        // calendar.
                        setTimerTxt();
                        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
                        serviceIntent.setAction("comm.welvenex.muslimradio.action.setsleeptimer");
                        startService(serviceIntent);
                    }
                };

        TimePickerDialog timeDialog = new TimePickerDialog(this, TimePickerDialog.THEME_HOLO_LIGHT,
                timeSetListener, hour, minute, DateFormat.is24HourFormat(getApplicationContext()));
        timeDialog.setTitle(getString(R.string.setTimerTitle));
        // A tap outside cancels the dialog, and the cancel listener then clears any existing timer
        // as well.
        timeDialog.setCanceledOnTouchOutside(true);

        timeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Resets both fields to -1, the "no timer" marker that setTimerTxt checks.
                NotificationService.sleepHour = -1;
                NotificationService.sleepMinute = -1;
                setTimerTxt();

                Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
                serviceIntent.setAction("comm.welvenex.muslimradio.action.abortsleeptimer");
                startService(serviceIntent);
            }
        });
        timeDialog.show();

    }
    void stopRadio() {
        // The status text is cleared at once instead of waiting for the service's STOPPED message.
        statusTxt.setText("");
        Intent serviceIntent = new Intent(getApplicationContext(), NotificationService.class);
        serviceIntent.setAction("comm.welvenex.muslimradio.action.stop");
        startService(serviceIntent);

    }
    /**
     * Gson writes a null list as "null", which loadPreferences reads back as null, so a list that
     * never existed stays absent.
     */
    public void savePreferences()
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(favoriteRadioNames);
        String json2 = gson.toJson(unwantedRadioNames);
        editor.putString("favoritedRadioListNames", json);
        editor.putString("unwantedRadioListNames", json2);

        editor.apply();

    }
}
