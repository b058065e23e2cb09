/*
 * Lets the user choose which installed apps are in Utils' allow-list. onCreate blocks until the
 * app-loading thread has finished, starting it if needed. It then shows a list of apps through
 * MyRVAdapter, a mass-action button and a search field. The static isChecked flag, shared with the
 * adapter, records whether all apps are enabled and so decides what the next button click does.
 * Typing a search rebuilds the adapter's static list from the full app list.
 */
package com.jalnevex.flashoncall.apps_choosing_activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevex.flashoncall.R;
import com.jalnevex.flashoncall.Utils;

import java.util.ArrayList;

public class AppsChoosingActivity extends AppCompatActivity {
    /**
     * Set here and by MyRVAdapter: true means every app is enabled, so the next mass-action click
     * disables all of them.
     */
    public static boolean isChecked;

    private Utils utils;

    RecyclerView appsRecyclerView;
    ImageButton massActions;

    MyRVAdapter adapter;

    /**
     * Case-insensitive substring test where a null or empty search matches everything and a null
     * str matches nothing. Offsets are tried from the last possible one down to 0; for "Maps" and
     * "ap", offset 2 fails and offset 1 matches. A search longer than str skips the loop and gives
     * false.
     */
    public static boolean containsIgnoreCase(String str, String searchStr) {
        if (str == null) return false;
        if (searchStr == null) return true;

        final int strLen = str.length();
        final int searchStrLen = searchStr.length();
        if (searchStrLen == 0) return true;

        for (int i = strLen - searchStrLen; i >= 0; i--) {
            if (str.regionMatches(true, i, searchStr, 0, searchStrLen))
                return true;
        }
        return false;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_choosing);

        utils = Utils.getInstance(this);
        massActions = findViewById(R.id.check_or_clear_all);

        try {
            // Blocks the UI thread until the app lists exist, because the adapter's static list
            // and the counts below read them.
            utils.getLoadAppsThread().join();
        } catch (InterruptedException e) {
            utils.logToFabric(e.toString());
        } catch (NullPointerException e) {
            utils.startAppsLoadThread();
            try {
                utils.getLoadAppsThread().join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        //RecyclerView
        appsRecyclerView = findViewById(R.id.appsRecyclerView);
        appsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MyRVAdapter(this, massActions);
        appsRecyclerView.setAdapter(adapter);

        String debugTag = AppsChoosingActivity.class.getSimpleName();
        Log.i(debugTag, String.format("onCreate enabled: %d", utils.getEnabledNumber()));
        Log.i(debugTag, String.format("onCreate all: %d", Utils.allAppsNames.size()));
        // Three icon states: none enabled, all enabled (stored count -1), or only some.
        if (utils.getEnabledNumber() == 0) {
            massActions.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            isChecked = false;
        } else if (utils.getInt(Utils.NOTIFICATIONS_APPS_NUMBER, -1) == -1) {
            massActions.setImageResource(R.drawable.ic_check_box_black_24dp);
            isChecked = true;
        } else {
            massActions.setImageResource(R.drawable.ic_select_all_white_24dp);
            isChecked = false;
        }
        // button for selecting/deselecting all apps
        massActions.setOnClickListener(view -> {
            if (isChecked) {
                utils.disableAll();
                massActions.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
            } else {
                utils.enableAll();
                massActions.setImageResource(R.drawable.ic_check_box_black_24dp);
            }
            isChecked = !isChecked;
            // Every row is rebound so each checkbox shows the new state.
            adapter.notifyDataSetChanged();
        });

        final SearchView search = findViewById(R.id.search_apps);

        // updating apps list on search
        search.setOnSearchClickListener(view -> {
            TextView toolbarLabel = findViewById(R.id.toolbar_label);
            toolbarLabel.setVisibility(View.INVISIBLE);
        });
        search.setOnCloseListener(() -> {
            TextView toolbarLabel = findViewById(R.id.toolbar_label);
            toolbarLabel.setVisibility(View.VISIBLE);
            return false;
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Rebuilt from the full list on every change, so deleting characters widens the
                // results again. Matching uses the same label the rows show.
                MyRVAdapter.adapterAppsList = new ArrayList<>(Utils.allAppsInfo);
                for (int i = 0; i < MyRVAdapter.adapterAppsList.size(); i++) {
                    String appName = MyRVAdapter.adapterAppsList.get(i)
                            .loadLabel(utils.getPackageManager()).toString();
                    if (!containsIgnoreCase(appName, s)) {
                        MyRVAdapter.adapterAppsList.remove(i);
                        i--;
                    }
                }
                adapter.notifyDataSetChanged();
                return false;
            }
        });
    }
}
