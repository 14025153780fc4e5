/*
 * Shows top players in an expandable list with twelve groups, one for each pairing of four
 * variants and three time controls. Each onResume first builds the group labels from string
 * resources, then rebuilds the child lists from MainActivity.currentActivity.topPlayers and sets a
 * new adapter. groups and players are parallel lists indexed by group position. A tap on a player
 * passes that player's id and name to showPlayerGamesFragment.
 */
package com.veldavia.checkersonline;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayersFragment extends Fragment {
    /**
     * Four variants times three time controls.
     */
    private static final int GROUP_COUNT = 12;

    /**
     * Group labels, rebuilt on each resume; within each variant the order is bullet, blitz,
     * classical.
     */
    private String[] groupsNames = new String[GROUP_COUNT];
    /**
     * One child list per group, in the same order as groups; the adapter and the click handler
     * both index it by group position.
     */
    ArrayList<ArrayList<Map<String, String>>> players;
    /**
     * One map per group under the key groupName, the form SimpleExpandableListAdapter reads for
     * group rows.
     */
    private ArrayList<Map<String, String>> groups;

    public PlayersFragment() {
        groups = new ArrayList<>();
        players = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_players, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();

        // Groups are filled before the list is built, so the adapter always gets all twelve
        // labels.
        fillGroups();
        updateListView();
    }

    private void fillGroups(){
        // The index is variant times three plus time control: 0 to 2 use russian_group, 3 to 5
        // brazilian_group, 6 to 8 checkers_group and 9 to 11 international_group.
        groupsNames[0] = getActivity().getResources().getString(R.string.russian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.bullet) + ")";

        groupsNames[1] = getActivity().getResources().getString(R.string.russian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.blitz) + ")";

        groupsNames[2] = getActivity().getResources().getString(R.string.russian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.classical) + ")";


        groupsNames[3] = getActivity().getResources().getString(R.string.brazilian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.bullet) + ")";

        groupsNames[4] = getActivity().getResources().getString(R.string.brazilian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.blitz) + ")";

        groupsNames[5] = getActivity().getResources().getString(R.string.brazilian_group) + " "
                + "(" + getActivity().getResources().getString(R.string.classical) + ")";


        groupsNames[6] = getActivity().getResources().getString(R.string.checkers_group) + " "
                + "(" + getActivity().getResources().getString(R.string.bullet) + ")";

        groupsNames[7] = getActivity().getResources().getString(R.string.checkers_group) + " "
                + "(" + getActivity().getResources().getString(R.string.blitz) + ")";

        groupsNames[8] = getActivity().getResources().getString(R.string.checkers_group) + " "
                + "(" + getActivity().getResources().getString(R.string.classical) + ")";


        groupsNames[9] = getActivity().getResources().getString(R.string.international_group) + " "
                + "(" + getActivity().getResources().getString(R.string.bullet) + ")";

        groupsNames[10] = getActivity().getResources().getString(R.string.international_group) + " "
                + "(" + getActivity().getResources().getString(R.string.blitz) + ")";

        groupsNames[11] = getActivity().getResources().getString(R.string.international_group) + " "
                + "(" + getActivity().getResources().getString(R.string.classical) + ")";

        Map<String, String> m;
        // Cleared first, so repeated resumes do not append a second set of twelve groups.
        groups.clear();
        for (String groupName : groupsNames) {
            m = new HashMap<>();
            m.put("groupName", groupName);
            groups.add(m);
        }
    }

    private void fillPlayers() {
        players.clear();

        // Keys run from 1_0 to 4_2 with i outer and j inner, so key i_j lands at index (i-1)*3+j;
        // for example, 2_1 lands at 4, the brazilian_group blitz label.
        if(MainActivity.currentActivity.topPlayers != null){
            for(int i = 1; i < 5; i++){
                for(int j = 0; j < 3; j++){
                    players.add(getPlayers(Integer.toString(i) + "_" + Integer.toString(j)));
                }
            }
        } else {
            // With no data, each group still gets an empty child list, which keeps players the
            // same length as groups.
            for(int i = 0; i < GROUP_COUNT; i++){
                players.add(new ArrayList<Map<String, String>>());
            }
        }
    }

    /**
     * A missing column yields an empty list; a bad entry stops reading and returns only the
     * players read before it.
     */
    private ArrayList<Map<String, String>> getPlayers(String column) {
        ArrayList<Map<String, String>> result = new ArrayList<>();

        try{
            JSONArray jArr = MainActivity.currentActivity.topPlayers.getJSONArray(column);
            for(int i = 0; i < jArr.length(); i++){
                JSONObject player = jArr.getJSONObject(i);

                Map<String, String> m = new HashMap<>();
                m.put("user_id", player.getString("user_id"));
                m.put("user_name", player.getString("name"));
                // The shown text is the name and rating separated by a space, while user_name
                // keeps the bare name for the games screen.
                m.put("name", player.getString("name") + " " + player.getString("rating_value"));

                result.add(m);
            }
        }catch (Exception e){}

        return result;
    }

    private void updateListView() {
        // Children are rebuilt from topPlayers on each update, so the list reflects its current
        // value.
        fillPlayers();

        // array of group - attributes that will be used to query
        // the adapter
        String groupFrom[] = new String[] { "groupName" };
        // list of TextView ID for display group attributes
        int groupTo[] = new int[] { android.R.id.text1 };

        // array of query attributes for child elements
        String childFrom[] = new String[] { "name" };

        // list of TextView ID for display child elements
        int childTo[] = new int[] { android.R.id.text1 };

        // adapter

        SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
                getActivity(), groups,
                R.layout.simple_expandable_list_item_1, groupFrom, groupTo,
                players, R.layout.simple_list_item_1, childFrom, childTo);

        // Getting the ExpandableListView object from the layout file
        final ExpandableListView expandableListView = (ExpandableListView) getActivity()
                .findViewById(R.id.players_list);

        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // The two positions index straight into players, which holds the same lists the
                // adapter shows.
                Map<String, String> player = players.get(groupPosition).get(childPosition);
                String user_id = player.get("user_id");
                String user_name = player.get("user_name");
                MainActivity.currentActivity.showPlayerGamesFragment(user_id, user_name);

                // Returning true marks the click as handled.
                return true;
            }
        });

        expandableListView.setAdapter(adapter);
    }
}
