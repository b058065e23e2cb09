/*
 * Feeds the static adapterAppsList into rows that show each app's label and icon, with a checkbox
 * tied to Utils' enabled list. adapterAppsList is first copied from Utils.allAppsInfo when the
 * class is first used, so loading must have finished by then. While the user searches,
 * AppsChoosingActivity replaces it. A checkbox toggle updates Utils first, then sets the
 * activity's mass-action icon and its shared isChecked flag from the new enabled count.
 */
package com.jalnevex.flashoncall.apps_choosing_activity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevex.flashoncall.R;
import com.jalnevex.flashoncall.Utils;

import java.util.ArrayList;

public class MyRVAdapter extends RecyclerView.Adapter<MyRVAdapter.MyRVHolder> {
    // show it on UI instead of apps list if user searches some apps
    static ArrayList<ApplicationInfo> adapterAppsList = new ArrayList<>(Utils.allAppsInfo);

    private Utils utils;

    private ImageButton massAction;


    MyRVAdapter(Context context, ImageButton massAction) {
        utils = Utils.getInstance(context);
        this.massAction = massAction;
    }


    class MyRVHolder extends RecyclerView.ViewHolder {
        CheckBox isEnabledView;
        ImageView appImageView;
        TextView appNameView;

        MyRVHolder(@NonNull View itemView) {
            super(itemView);
            isEnabledView = itemView.findViewById(R.id.isNotificationOn);
            appImageView = itemView.findViewById(R.id.appIcon);
            appNameView = itemView.findViewById(R.id.appName);
        }

        void bind(ApplicationInfo appInfo) {
            final String appName = appInfo.loadLabel(utils.getPackageManager()).toString();
            appNameView.setText(appName);
            appImageView.setImageDrawable(appInfo.loadIcon(utils.getPackageManager()));
            // Cleared before setChecked, so restoring a recycled row does not fire the listener
            // left from the app it showed before and flip that app.
            isEnabledView.setOnCheckedChangeListener(null);
            // Looked up by label, so apps with the same label share one state.
            isEnabledView.setChecked(utils.isEnabled(appName));
            isEnabledView.setOnCheckedChangeListener((CompoundButton compoundButton, boolean b) -> {
                    if (b) {
                        enable(massAction, appName);
                    } else {
                        disable(massAction, appName);
                    }
            });
        }
    }

    @NonNull
    @Override
    public MyRVHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View holderView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.apps_list_item, parent, false);
        return new MyRVHolder(holderView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyRVHolder holder, final int position) {
        holder.bind(adapterAppsList.get(position));
    }

    @Override
    public int getItemCount() {
        return adapterAppsList.size();
    }

    private void enable(ImageButton selectAll, String appName) {
        utils.enable(appName);
        // Compared with the full list size: with 40 apps, 40 enabled shows the checked icon and
        // makes the next mass click disable all.
        if (utils.getEnabledNumber() == Utils.allAppsNames.size()) {
            selectAll.setImageResource(R.drawable.ic_check_box_black_24dp);
            AppsChoosingActivity.isChecked = true;
        } else {
            selectAll.setImageResource(R.drawable.ic_select_all_white_24dp);
            AppsChoosingActivity.isChecked = false;
        }
    }

    private void disable(ImageButton selectAll, String appName) {
        utils.disable(appName);
        if (utils.getEnabledNumber() == 0) {
            selectAll.setImageResource(R.drawable.ic_check_box_outline_blank_white_24dp);
        } else {
            selectAll.setImageResource(R.drawable.ic_select_all_white_24dp);
        }
        // Cleared whatever count remains, so the next mass click enables all.
        AppsChoosingActivity.isChecked = false;
    }
}
