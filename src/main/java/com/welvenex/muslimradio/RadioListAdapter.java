/*
 * Backs a station list where each row shows one Radio's details, a favourite heart, and a speaker
 * icon for the station NotificationService reports as current. Rows come from filteredRadios,
 * which the Filter replaces with either all stations or favourites only, leaving out names in
 * MainActivity.unwantedRadioNames. Favourites are kept by station name in the static
 * MainActivity.favoriteRadioNames list. Tapping a heart edits that list and writes it as JSON to
 * the default SharedPreferences. Tapping a row hands the Radio back to the hosting
 * StationsListActivity as its result and closes it.
 */
package com.welvenex.muslimradio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class RadioListAdapter extends ArrayAdapter<Radio> implements Filterable {
    private Context context;
    /**
     * Rows currently shown, indexed by getView's position. It starts as the very list given for
     * allRadios and is swapped as a whole when a filter result is published.
     */
    private List<Radio> filteredRadios;
    /**
     * Unfiltered source that every filter pass starts from.
     */
    private List<Radio> allRadios;
    RadioListAdapter(Context context, int resource, ArrayList<Radio> radioList) {
        super(context,resource,radioList);
        this.context = context;
        this.allRadios = radioList;
        this.filteredRadios =radioList;
    }


    /**
     * Serializes the whole favourite-name list, not just the changed entry, under the key
     * favoritedRadioListNames. apply() updates the in-memory preferences at once and writes to
     * disk in the background. Code that loads favourites back needs this same key.
     */
    private void saveFavorites(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor prefsEditor = preferences.edit();

        Gson gson = new Gson();

        String jsonToFav = gson.toJson(MainActivity.favoriteRadioNames);

        prefsEditor.putString("favoritedRadioListNames",jsonToFav);
        prefsEditor.apply();
    }


    @Override
    public int getCount() {
        // Counts filtered rows rather than the list passed to super, so the positions given to
        // getView stay within filteredRadios.
        return filteredRadios.size();
    }



    @Override
    public Filter getFilter() {
        // Builds a new Filter on each call. Android runs performFiltering on a worker thread and
        // publishResults on the UI thread, so the list swap and notifyDataSetChanged happen where
        // views may be touched.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence filter) {
                List<Radio> resultRadios = filterRadios(filter);
                FilterResults filterResults = new FilterResults();
                filterResults.values = resultRadios;
                filterResults.count = resultRadios.size();
                return filterResults;

            }

            @Override
            protected void publishResults(CharSequence filter, FilterResults results) {
                // Replaces the reference instead of editing a list, so allRadios stays whole for
                // the next pass.
                filteredRadios= (List<Radio>) results.values;

                notifyDataSetChanged();
            }
        };
    }

    // Radios whose name is listed in MainActivity.unwantedRadioNames are always left out
    private List<Radio> filterRadios(CharSequence filter) {
        List<Radio> radios = new ArrayList<>();
        // Only the exact text favonly selects favourites; any other constraint, such as
        // allstations, takes the all-stations branch. With no favourite list at all, the result is
        // empty.
        if(filter.equals("favonly")) {
            if (MainActivity.favoriteRadioNames!=null){
                for (Radio radioItem : allRadios) {
                    boolean radioHasUnwantedName = false;
                    if(MainActivity.unwantedRadioNames!=null) {
                        for (String unwantedName : MainActivity.unwantedRadioNames) {
                            if (unwantedName.equals(radioItem.getRadioName()))
                                radioHasUnwantedName = true;

                        }
                    }
                    // A kept radio is added once per matching favourite name, so a name stored
                    // twice gives that station two rows.
                    if(!radioHasUnwantedName)
                        for (String favoriteRadioName : MainActivity.favoriteRadioNames) {

                            if(favoriteRadioName.equals(radioItem.getRadioName()))
                                radios.add(radioItem);

                        }
                }
            }
        }else {
            if (MainActivity.unwantedRadioNames!=null){
                for (Radio radioItem : allRadios) {
                    boolean radioHasUnwantedName = false;
                    if(MainActivity.unwantedRadioNames!=null) {
                        for (String unwantedName : MainActivity.unwantedRadioNames) {
                            if (unwantedName.equals(radioItem.getRadioName()))
                                radioHasUnwantedName = true;

                        }
                    }
                    if(!radioHasUnwantedName)
                            radios.add(radioItem);

                }
            }else{
                // With no exclusion list, the source list itself is returned rather than a copy.
                radios = allRadios;
            }
        }

        return radios;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Radio currentRadio = filteredRadios.get(position);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so the checkbox and heart start from the layout's
        // defaults and are set below only for favourites.
        convertView = inflater.inflate(R.layout.radio_list_item,null);
        TextView radioTypeTxtVw = convertView.findViewById(R.id.radioTypeVw);
        CheckBox favoritedBtnCheckBox = convertView.findViewById(R.id.favoritedCheckBox);
        ImageView favoriteBtnVw = convertView.findViewById(R.id.favbtnVw);
        TextView radioNameTxt = convertView.findViewById(R.id.radioNameTxt);
        ImageView radioImageVw = convertView.findViewById(R.id.radioImageVw);
        TextView radioCountryTxt = convertView.findViewById(R.id.radioCountryTxt);
        TextView radioLangTxt = convertView.findViewById(R.id.radioLangTxt);
        TextView radioQualityTxt = convertView.findViewById(R.id.radioQualityTxt);
        TextView radioDescVw = convertView.findViewById(R.id.radioDescVw);
        ImageView speakerVw = convertView.findViewById(R.id.speakerVw);


        // Matches this row's station to the service's current station by name. The speaker shows
        // only while that station is buffering or playing; a current station that is neither gets
        // an invisible speaker.
        if(NotificationService.currentRadio!=null && currentRadio.getRadioName().equals(NotificationService.currentRadio.getRadioName())) {
            if (NotificationService.isBuffering || NotificationService.isPlaying)
                speakerVw.setVisibility(View.VISIBLE);
            else
                speakerVw.setVisibility(View.INVISIBLE);
        }else{
                speakerVw.setVisibility(View.INVISIBLE);
        }


        radioNameTxt.setText(currentRadio.getRadioName());
        radioTypeTxtVw.setText(currentRadio.getRadioType());
        radioCountryTxt.setText(currentRadio.getRadioCountry());
        radioLangTxt.setText(currentRadio.getRadioLanguage());
        radioQualityTxt.setText(currentRadio.getRadioQuality());

        Picasso.get().load(currentRadio.getRadioImage()).into(radioImageVw);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The casts below require the adapter's context to be a StationsListActivity; any
                // other context fails here when the row is tapped.
                Intent result = new Intent();
                Bundle bundle = new Bundle();
                // The Radio must be Parcelable to travel in the result. The host's caller receives
                // it under CURRENT_RADIO with RESULT_OK.
                bundle.putParcelable("CURRENT_RADIO",currentRadio);
                result.putExtras(bundle);
                ((Activity) context).setResult(Activity.RESULT_OK, result );
                ((StationsListActivity) context).finish();
            }
        });



        if(MainActivity.favoriteRadios==null)
            MainActivity.favoriteRadios = new ArrayList<>();
        else
            MainActivity.favoriteRadios.clear();

        // Favourite state is decided by name, so two stations sharing a name share a heart.
        if(MainActivity.favoriteRadioNames!=null) {
            for (String favoriteRadioName : MainActivity.favoriteRadioNames) {
                if (favoriteRadioName.equals(currentRadio.getRadioName())){
                    favoritedBtnCheckBox.setChecked(true);
                    favoriteBtnVw.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_color_black));
                    MainActivity.favoriteRadios.add(currentRadio);
                }
            }
        }


        favoriteBtnVw.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {

                                                 // The checkbox holds this row's favourite state and
                                                 // the heart image only displays it, so both are
                                                 // flipped together in each branch.
                                                 if (favoritedBtnCheckBox.isChecked()) {
                                                     // List.remove(Object) drops the first matching name.
                                                     MainActivity.favoriteRadioNames.remove(currentRadio.getRadioName());
                                                     MainActivity.favoriteRadios.remove(currentRadio);
                                                     favoriteBtnVw.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_black));
                                                     favoritedBtnCheckBox.setChecked(false);

                                                 } else {
                                                     // Creates either static list on demand, so the first
                                                     // favourite can be added before any were loaded.
                                                     if (MainActivity.favoriteRadioNames == null)
                                                         MainActivity.favoriteRadioNames = new ArrayList<>();
                                                     MainActivity.favoriteRadioNames.add(currentRadio.getRadioName());

                                                     if (MainActivity.favoriteRadios == null)
                                                         MainActivity.favoriteRadios = new ArrayList<>();
                                                     MainActivity.favoriteRadios.add(currentRadio);

                                                     favoriteBtnVw.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_heart_color_black));
                                                     favoritedBtnCheckBox.setChecked(true);
                                                 }
                                                 // Runs after both branches, so every tap is
                                                 // persisted at once.
                                                 saveFavorites();
                                             }
                                         });



        return convertView;
    }
}
