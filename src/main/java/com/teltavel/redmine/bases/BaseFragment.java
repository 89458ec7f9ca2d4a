package com.teltavel.redmine.bases;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment{
	// for issue detail
	public static final int ISSUE_DETAIL = 4001;
	
	// for wiki page
	public static final int EDIT_WIKI = 3113;
	public static final int EDIT_SUCCESS = 0;
	public static final int EDIT_FAIL = 1;
	
	// for notify edit wiki page success
	public static final String ACTION_WIKI_UPDATED = "update_wiki_action";
}
