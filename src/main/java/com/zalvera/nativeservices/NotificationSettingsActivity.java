/*
 * Shows the channels as a multiple-choice list whose checked rows are the unmuted ones, and stores
 * each tap as that channel's muted flag. Rows and channelIds both come from the same ordered map,
 * which keeps position i and id i aligned.
 */
package com.zalvera.nativeservices;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalvera.nativeservices.internal.NotificationChannels;

import java.util.ArrayList;
import java.util.List;

/**
 * Notification settings before API 26, which has no system channels: one checked row per channel,
 * and unchecking a row mutes that channel.
 */
public class NotificationSettingsActivity extends ListActivity {
    private final List<String> channelIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channelIds.addAll(NotificationChannels.getChannels().keySet());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                new ArrayList<>(NotificationChannels.getChannels().values())));
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < channelIds.size(); i++) {
            // A channel with no stored flag counts as unmuted, so its row starts checked.
            listView.setItemChecked(i, !NotificationChannels.isChannelMuted(this, channelIds.get(i)));
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // The list has already toggled the row when this runs, so a row that is now unchecked
        // means muted.
        NotificationChannels.setChannelMuted(this, channelIds.get(position), !listView.isItemChecked(position));
    }
}
