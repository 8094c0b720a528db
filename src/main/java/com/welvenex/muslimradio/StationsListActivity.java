/*
 * Shows the station list passed in by the caller and lets the user switch between all stations and
 * favourites only. Stations arrive as the RADIOS_LIST parcelable extra and feed a
 * RadioListAdapter; tapping a row there sets this activity's result. The window draws under the
 * system bars, so spacer views are sized to the bar heights.
 */
package com.welvenex.muslimradio;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class StationsListActivity extends AppCompatActivity {

    ListView radioListView;
    ArrayAdapter<Radio> adapter;
    Button closeButton;
    ToggleButton favOnlyToggle;
    LinearLayout loadingView;
    /**
     * Swaps the loading view for the list once, then nulls the field so later calls only refresh
     * the adapter. The adapter must be set before this is called.
     */
    void hideLoading() {
        if(loadingView!=null) {
            loadingView.setVisibility(View.GONE);
            radioListView.setVisibility(View.VISIBLE);
            loadingView = null;
        }
        adapter.notifyDataSetChanged();

    }

    ArrayList<Radio> radios;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the content view is inflated.
        setTheme(R.style.AppTheme);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stations_list);
        ImageView sNavBarView = findViewById(R.id.s_navigationBarVw);
        ViewGroup.LayoutParams navParams = sNavBarView.getLayoutParams();
        // The spacers take the bar heights so that list content clears the status and navigation
        // bars drawn over it.
        navParams.height = MainActivity.getNavigationBarHeight(this);
        ImageView sStatusBarView = findViewById(R.id.s_statusBarVw);
        ViewGroup.LayoutParams statusParams = sStatusBarView.getLayoutParams();
        statusParams.height = MainActivity.getStatusBarHeight(this);



        radioListView = findViewById(R.id.s_radioListView);
        closeButton = findViewById(R.id.s_btnCloseList);
        favOnlyToggle = findViewById(R.id.favOnlySwitchVw);
        loadingView = findViewById(R.id.s_loadingVw);
        if(getIntent()!=null) {
            radios  = getIntent().getParcelableArrayListExtra("RADIOS_LIST");
        }


        // With a null or empty list, no adapter is created and the loading view stays visible.
        if(radios!=null && !radios.isEmpty() )//get intent extra
        {
            adapter = new RadioListAdapter(this,0,radios);
            // Filtering runs asynchronously. Until its result is published, the adapter shows the
            // full list, unwanted names included.
            adapter.getFilter().filter("allstations");
            radioListView.setAdapter(adapter);
            hideLoading();
        }


        favOnlyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // These strings must match those checked in RadioListAdapter. Any value other than
                // "favonly" shows all stations. Without a list there is no adapter to filter.
                if(isChecked) {
                    if(adapter!=null) adapter.getFilter().filter("favonly");
                    favOnlyToggle.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_all,0,0);

                }
                else {
                    if(adapter!=null) adapter.getFilter().filter("allstations");
                    favOnlyToggle.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ic_charity,0,0);
                }
            }
        });


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default cancelled result.
                finish();
            }
        });




    }

}
