/*
 * Shows the about screen: the app name with the installed version, and buttons that open the
 * radio's social page, share a store link, go back, or start the in-app review flow. onCreate sets
 * the theme and a window flag before super.onCreate, sizes two spacer views from MainActivity's
 * bar heights, and wires each button to one action. getFacebookUrl picks a deep link or a web link
 * from whether the social app is installed and its version code. requestReview chains the Play
 * Core request and launch tasks and reports each outcome with a toast.
 */
package com.welvenex.muslimradio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.Task;

public class AboutActivity extends AppCompatActivity {

    /**
     * Works in two asynchronous steps: requestReviewFlow yields a ReviewInfo, and launchReviewFlow
     * is called with it only when that request succeeded. The context must be an Activity because
     * it is cast for the launch; the rate button passes this activity. A failure in either step
     * shows its own toast and ends the flow.
     */
    public void requestReview(final Context context) {
        try {
            final ReviewManager reviewManager = ReviewManagerFactory.create(context);
            final Task<ReviewInfo> requestTask = reviewManager.requestReviewFlow();
            //task is an object which we get in the response of requestFlow and we check if it is successfully completed or not
            requestTask.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                @Override
                public void onComplete(Task<ReviewInfo> task) {
                    //if it successfully got completed means there is no error now so we can extract ReviewInfo data from Result
                    if (task.isSuccessful()) {
                        final ReviewInfo reviewInfo = task.getResult();
                        //to request Launch Review Flow so to get the Task Object we will pass Our activity Object and reviewInfo
                        // which will receive the data
                        final Task<Void> flowTask = reviewManager.launchReviewFlow((Activity) context, reviewInfo);
                        //again we have to check the tasks status
                        flowTask.addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                //if something is wrong with the Launch Review Flow
                                Toast.makeText(context, "Rating Failed", Toast.LENGTH_SHORT).show();
                            }
                        });

                        // onComplete fires for every outcome, so the thanks only shows when
                        // launching succeeded; a failure shows the failure toast alone.
                        flowTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                //Now here this task will give us Success message that launch review flow is completed means
                                // review flow is successfully completed
                                if (task.isSuccessful())
                                    Toast.makeText(context, "Review Completed, Thank You!", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            // A failed request reaches both this listener and the complete listener above, but the
            // complete listener does nothing when isSuccessful is false, so only this toast shows.
            requestTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Toast.makeText(context, "In-App Request Failed", Toast.LENGTH_SHORT).show();
                }
            });

        } catch (ActivityNotFoundException e) {
            // An ActivityNotFoundException is only printed; errors inside the tasks arrive through
            // the failure listeners instead of this catch.
            e.printStackTrace();
        }

    }

    /**
     * Looks up the installed social app by package name. If it is missing, NameNotFoundException
     * returns the plain web page URL. If it is installed, a version code of 3002850 or higher gets
     * the facewebmodal deep link that wraps the web URL, and a lower one gets the page deep link
     * built from the page id. For example, version code 3002849 gives the page form and 3002850
     * gives the facewebmodal form.
     */
    public String getFacebookUrl(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String facebookBaseUrl = "https://www.facebook.com/SampleRadioPage";
        String facebookPageId = "SampleRadioPage";

        try {
            int versionCode = packageManager.getPackageInfo(
                    "com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=" + facebookBaseUrl;
            } else {
                return "fb://page/" + facebookPageId;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return facebookBaseUrl;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the no-limits window flag are set before super.onCreate and setContentView
        // so the layout is inflated with them. The flag lets content extend under the status and
        // navigation bars.
        setTheme(R.style.AppTheme);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        final Button fbButton = findViewById(R.id.fbBtnVw);
        final Button backButton = findViewById(R.id.backBtnVw);
        final Button shareButton = findViewById(R.id.shareBtnVw);
        final Button rateButton = findViewById(R.id.rateBtnVw);
        final ImageView navigationBarView = findViewById(R.id.a_navigationBarVw);
        final ImageView statusBarView = findViewById(R.id.a_statusBarVw);

        // Because content extends under the system bars, these spacer images take the bar heights
        // so the buttons sit clear of them.
        navigationBarView.getLayoutParams().height = MainActivity.getNavigationBarHeight(this);
        statusBarView.getLayoutParams().height = MainActivity.getStatusBarHeight(this);

        PackageManager manager = this.getPackageManager();
        String packageName = this.getPackageName();
        String versionName;
        // If looking up the app's own package fails, the label shows "not available" in place of a
        // version.
        try {
            versionName = manager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "not available";
        }

        TextView versionNameTV = findViewById(R.id.versionNameVw);
        versionNameTV.setText(getResources().getString(R.string.app_name) + "\n" + versionName);

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW on the chosen URI opens the social app for a deep link, or a browser
                // for the web URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getFacebookUrl(AboutActivity.this)));
                startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    // replaceAll removes any whitespace from the store link before it is appended
                    // after the sharing message and a blank line.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.sharingMsg) + "\n\n" +
                            "https://play.google.com/store/apps/details?id=com.welvenex.muslimradio".replaceAll("\\s", ""));
                    // The chooser lets the user pick a target app; any exception from building or
                    // starting it is only printed.
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.sharingTitle)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity itself is passed because requestReview casts its context to
                // Activity to launch the review flow.
                requestReview(AboutActivity.this);
            }
        });
    }
}
