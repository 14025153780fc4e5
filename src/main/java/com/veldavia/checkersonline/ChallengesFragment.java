/*
 * Shows the list of open challenges, parsed from a JSON array string; only each entry's author
 * name is displayed. All state is static, so a string can be stored with setChallengesString
 * before the view exists and is applied in onResume. onStart must run first, because it builds the
 * list and the SimpleAdapter bound to that list, and updateListView does nothing until both the
 * activity and the adapter are set.
 */
package com.veldavia.checkersonline;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChallengesFragment extends Fragment {
    private static Activity activity = null;
    private static String challengesString = "";
    private static List<HashMap<String, String>> challenges = null;
    private static ListView listView = null;
    private static SimpleAdapter adapter = null;

    /**
     * Each entry is parsed into a temporary list before the shown list is cleared. A malformed
     * string throws before the clear, so the old rows stay, and the exception is ignored.
     */
    private static void strToChallenges(String val) {
        try {
            List<HashMap<String, String>> tmp = new ArrayList<>();
            JSONArray arr = new JSONArray(val);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = arr.getJSONObject(i);
                HashMap<String, String> hashMap = new HashMap<>();
                hashMap.put("author_name", jsonObject.getString("author_name"));
                tmp.add(hashMap);
            }
            // The existing list is refilled in place rather than replaced, because the adapter
            // holds a reference to that exact list object.
            if (challenges == null) {
                challenges = new ArrayList<>();
            } else {
                challenges.clear();
            }
            challenges.addAll(tmp);
            adapter.notifyDataSetChanged();

        } catch (Exception ex) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_challenges, container, false);
    }


    @Override
    public void onStart() {
        super.onStart();

        activity = this.getActivity();

        // Each start creates a new list and adapter, so rows shown before a stop are rebuilt from
        // challengesString when onResume runs.
        challenges = new ArrayList<>();
        adapter = new SimpleAdapter(activity.getApplicationContext(), challenges,
                R.layout.challenge_row, new String[]{"author_name"}, new int[]{R.id.author_name});

        listView = activity.findViewById(R.id.challenges_list_view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        listView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        this.updateListView(challengesString);
    }

    public static void updateListView(String val){
        // val must not be null, since val.equals is called on it. An empty string leaves the
        // current rows unchanged.
        if ((activity != null) && (adapter != null) && (!val.equals(""))) {
            strToChallenges(val);

            listView.postInvalidate();
        }
    }

    public static void setChallengesString(String val){
        challengesString = val;
    }
}
