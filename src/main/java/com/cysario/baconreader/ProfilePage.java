/*
 * Shows one listing of a user's content in a refreshable list. onCreate reads the username and
 * listing type from the arguments, falling back to the signed-in user when no username was given,
 * and onCreateView builds a UserListAdapter on them. onActivated reopens the same type. If no
 * username can be found at all, it logs an analytics event and finishes the host activity.
 */
package com.cysario.baconreader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysario.baconreader.adapters.UserListAdapter;
import com.cysario.baconreader.analytics.FlurryHelper;
import com.cysario.baconreader.data.SessionManager;
import com.cysario.baconreader.utils.ExtensionHelperKt;

import java.util.HashMap;

public class ProfilePage extends PageFragment {
    
    private static final String ARG_USER = "user";
    private static final String ARG_TYPE = "type";

    private UserListAdapter adapter;
    private String username;
    
    /**
     * The type is set on the instance and stored in the arguments; onCreate reads it back from the
     * arguments.
     */
    public static PageFragment newInstance(String username, String type) {
        ProfilePage profilePage = new ProfilePage();
        profilePage.setType(type);
        Bundle args = new Bundle();
        args.putString(ARG_USER, username);
        args.putString(ARG_TYPE, type);
        profilePage.setArguments(args);
        return profilePage;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The instance is retained across configuration changes, so the username and type read
        // below carry over with it.
        setRetainInstance(true);
        type = getArguments().getString(ARG_TYPE);
        username = getArguments().getString(ARG_USER);
        
        if (username == null) {
            // must be viewing self's page
            username = SessionManager.getUsername();
        }

        // No argument and no signed-in user: an error event is logged and the activity is
        // finished, if it is not already finishing.
        if (username == null) {
            HashMap<String,String> params = new HashMap<>();
            params.put("From", getClass().getSimpleName());
            params.put("Data", "Username");
            FlurryHelper.logEvent("Error_No_Sufficient_Data", params);
            ExtensionHelperKt.log("release602", "ProfilePage" + " username is required, but being NULL so finishing the activity", true);
            if(getActivity() != null && !getActivity().isFinishing()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {

        // The adapter is opened with the type taken from the arguments in onCreate.
        View v = inflater.inflate(R.layout.fragment_listview_refresh, container, false);
        adapter = new UserListAdapter(getActivity(), username);
        adapter.openType(type);
        initListView(v, adapter);
        return v;
    }
    
    @Override
    public void onActivated() {
        adapter.openType(type);
    }

}
