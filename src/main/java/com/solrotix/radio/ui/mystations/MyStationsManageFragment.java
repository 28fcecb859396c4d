/*
 * Lets the user build a keyword-seeded station and then manage it. In create mode, a typed keyword
 * that matches an autocomplete entry starts an add task. In edit mode, the screen shows the
 * station's added and recommended keywords and sends the whole keyword list on each change.
 * Background tasks and dialogs report back through one Handler, which switches the fragment from
 * create to edit mode once a station is created, finishes the activity on message 105, and shows
 * or hides an overlay while keywords sync. A cursor loader over the keyword provider feeds the
 * autocomplete adapter, and mStationKeywords is the local copy of the station's keywords that
 * submits and removals check and change.
 */
package com.solrotix.radio.ui.mystations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrotix.radio.EspnApplication;
import com.solrotix.radio.R;
import com.solrotix.radio.adapters.AddedKeywordAdapter;
import com.solrotix.radio.adapters.AutoCompleteAdapter;
import com.solrotix.radio.adapters.JSONAdapter;
import com.solrotix.radio.adapters.Queries;
import com.solrotix.radio.io.ApiSyncTask;
import com.solrotix.radio.io.KeywordSyncTask;
import com.solrotix.radio.io.UserStationAddTask;
import com.solrotix.radio.io.UserStationDeleteTask;
import com.solrotix.radio.io.UserStationRecommendedKeywordsTask;
import com.solrotix.radio.io.UserStationUpdateTask;
import com.solrotix.radio.provider.EspnRadioContract;
import com.solrotix.radio.ui.BaseActivity;
import com.solrotix.radio.ui.BaseFragment;
import com.solrotix.radio.ui.BaseOrientationActivity;
import com.solrotix.radio.ui.BaseSubActivity;
import com.solrotix.radio.ui.EspnDialogFragment;
import com.solrotix.radio.util.SimpleMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStationsManageFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = MyStationsManageFragment.class.getSimpleName();
    
    /**
     * Intent extra read in onCreate to pick the starting mode; a missing extra yields -1, which
     * matches neither mode, so submitRequest then runs its checks but takes neither sending
     * branch.
     */
    public static String EXTRA_MODE = "mode";
    public static final int CREATE_MODE = 16;
    public static final int EDIT_MODE = 17;
    /**
     * Handler code whose msg.obj is the created station's Intent; its data URI and EXTRA_TITLE
     * drive the switch to edit mode.
     */
    public static final int STATION_CREATED_SUCCESSFULLY = 89;

    /**
     * Holds CREATE_MODE or EDIT_MODE; it changes from create to edit only when
     * STATION_CREATED_SUCCESSFULLY is handled.
     */
    private int mCurrentMode;

    /**
     * Comes from the fragment's arguments in onCreate or from the created station's Intent, and
     * mStationId is derived from it; both stay unset in create mode until a station exists, and
     * the id is what the update, delete and info tasks send.
     */
    private Uri mStationUri;
    private String mStationId;

    /**
     * Local mirror of the station's keywords, newest first after adds; it stays empty in create
     * mode, is replaced wholesale by the info task's seeds, and is changed in place before each
     * update task sends the full list.
     */
    private ArrayList<String> mStationKeywords = new ArrayList<String>();

    private ProgressBar mRecommendedProgress;
    private ProgressBar mAddedProgress;
    private AutoCompleteTextView mKeywordEdit;
    private ImageView mClearButton;
    private JSONAdapter mAddedAdapter;
    private AutoCompleteAdapter mAutocompleteAdapter;
    private ListView mRecommendedKeywords;
    private ListView mAddedKeywords;
    private LinearLayout mEditWrapper;
    private ViewGroup mSecondaryMenu;
    private LinearLayout mKeywordSyncRunning;
    
    /**
     * Handler codes that toggle the keyword-sync overlay; the handler is handed to KeywordSyncTask
     * in onCreate.
     */
    public static final int RUNNING_KEYWORD_SYNC = 119;
    public static final int DISMISS_KEYWORD_SYNC = 120;
    public static final int KEYWORD_SYNC_ERROR =   121;
    
    //handler for dismiss/edit dialog boxes for editing stations already created
    //handler for screen transitions and messaging
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
               case RUNNING_KEYWORD_SYNC:
                    showKeywordOverlay();
                    break;
                    
                case DISMISS_KEYWORD_SYNC:
                    dismissKeywordOverlay();
                    break;
                    
                case KEYWORD_SYNC_ERROR:
                    dismissKeywordOverlay();
                    
                    // The null check keeps a sync error that arrives after the fragment has
                    // detached from failing on the activity cast.
                    if(getActivity() != null) {
                        ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.blank_station_name);
                    }
                    break;

                //if station deleted, finish activity
                case 105:
                    getActivity().finish();
                    break;
                    
                case STATION_CREATED_SUCCESSFULLY:
                    Intent stationIntent = (Intent) msg.obj;
                    // Order matters: mode, URI and id must be set before setupEditMode runs,
                    // because its info task reads mStationId and later submits must take the edit
                    // branch.
                    mCurrentMode = EDIT_MODE;
                    //need to set the station id and set uri in edit mode
                    mStationUri = stationIntent.getData();
                    mStationId = EspnRadioContract.UserStations.getStationId(mStationUri);
                    
                    //set action bar title
                    ((BaseSubActivity)getActivity()).getActivityHelper().setActionBarTitle(stationIntent.getStringExtra(Intent.EXTRA_TITLE));
                    // Uses the same loader id as onCreate, so it replaces that loader;
                    // onCreateLoader ignores the id and always builds the same keyword query.
                    getLoaderManager().restartLoader(CREATE_MODE, null, MyStationsManageFragment.this);
                    
                    //clear keyword text
                    mKeywordEdit.setText("");

                    // Searches the activity's view tree, not the fragment root, so R.id.wrapper
                    // must contain bottom_wrapper, both keyword lists, their spinners and
                    // secondary_actionbar.
                    setupEditMode(getActivity().findViewById(R.id.wrapper));
                    break;
                case EspnDialogFragment.DELETE_STATION:
                    //api call to delete user station
                    new UserStationDeleteTask(getActivity(), true).execute(mStationId);
                    break;
                case EspnDialogFragment.RENAME_STATION:
                    // Trimmed only for the emptiness check and the update; the action bar gets the
                    // raw text, e.g. "  Hoops " is sent as "Hoops" but titled "  Hoops ".
                    String title = msg.obj.toString().trim();
                    if(!TextUtils.isEmpty(title)) {
                      //api call to edit user station
                        new UserStationUpdateTask(null, title, mStationId, getActivity(), null).execute();
                        ((BaseOrientationActivity)getActivity()).getActivityHelper().setActionBarTitle(msg.obj.toString());
                    }
                    else
                    {
                        //inform user blank station names not allowed
                        ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.blank_station_name);
                    }
                    break;
                case EspnDialogFragment.RENAME_DUPLICATE_STATION:
                    //fire off add keyword task
                    new UserStationAddTask(msg.obj.toString(), getActivity()).execute(mKeywordEdit.getText().toString());
                    break;
                default:
            }
        }
    };

    /**
     * JSON keys for the station-info response, read as success, then data.station.seeds.
     */
    private interface StationInfoColumns {
        String SUCCESS = "success";
        String DATA = "data";
        String STATION = "station";
        String SEEDS = "seeds";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //sync up keywords
        new KeywordSyncTask(getActivity(), mHandler).execute();
    
        // The arguments are turned back into an Intent, so the station URI is its data and the
        // mode is an int extra that defaults to -1 when absent.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mStationUri = intent.getData();
        mCurrentMode = intent.getIntExtra(EXTRA_MODE, -1);

        //only execute if we are in edit mode
        if(mStationUri != null) {
            // Only a URI decides this branch, independent of mCurrentMode; without one, the
            // autocomplete loader is not started here.
            mStationId = EspnRadioContract.UserStations.getStationId(mStationUri);
            getLoaderManager().restartLoader(CREATE_MODE, null, this);
        }
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against a
        // container.
        View createView = inflater.inflate(R.layout.fragment_manage_station, null);

        mAutocompleteAdapter = new AutoCompleteAdapter(getActivity());
        mKeywordSyncRunning = (LinearLayout) createView.findViewById(R.id.keyword_overlay);
        mClearButton = (ImageView) createView.findViewById(R.id.autocomplete_clear);
        mKeywordEdit = (AutoCompleteTextView) createView.findViewById(R.id.add_keyword);
        mKeywordEdit.setAdapter(mAutocompleteAdapter);
        // The application context must be an EspnApplication, which supplies the font.
        mKeywordEdit.setTypeface(((EspnApplication) getActivity().getApplicationContext()).getRobotoFont());
        
        /*
         * submit the keyword on the IME 'done' action as well as on a
         * key down event of the enter key
         */
        TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean consumed = false;
                
                //handle normal 'imeActionID' as well as the enter KEY DOWN event
                if ((actionId == EditorInfo.IME_ACTION_DONE) || 
                        ((event != null) &&
                         (event.getAction() == KeyEvent.ACTION_DOWN) &&
                         (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    
                    String answer = mKeywordEdit.getText().toString();
                    // false marks the text as typed, so it must match an autocomplete entry before
                    // anything is sent.
                    submitRequest(answer, false);
                    consumed = true;
                }
                
                return consumed;
            }
            
            
        };

        mKeywordEdit.setOnEditorActionListener(listener);

        mClearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                mKeywordEdit.setText("");
                // Dropping any highlighted suggestion keeps the popup from holding a stale choice
                // after the text is cleared.
                mKeywordEdit.clearListSelection();
            }
            
        });
        
        // In create mode the edit views stay hidden until a station is created and the handler
        // calls setupEditMode.
        if(mCurrentMode == EDIT_MODE) {
            setupEditMode(createView);
        }

        return createView;
    }

   
   /**
    * Binds the edit-only views under v, makes them visible, wires both lists, starts the station
    * info task and builds the secondary menu; it runs from onCreateView or again from the handler
    * after creation, and each run starts a new info task.
    */
   private void setupEditMode(View v) {
       //need to make the bottom edit stuff visible in the fragment now
       mEditWrapper = (LinearLayout) v.findViewById(R.id.bottom_wrapper);
       mEditWrapper.setVisibility(View.VISIBLE);

       mRecommendedKeywords = (ListView) v.findViewById(R.id.recommended_keywords);
       mAddedKeywords = (ListView) v.findViewById(R.id.added_keywords);
       mRecommendedProgress = (ProgressBar) v.findViewById(R.id.recommended_empty);
       mAddedProgress = (ProgressBar) v.findViewById(R.id.added_empty);

       mRecommendedKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> list, View view, int pos, long id) {
               // Recommended entries are submitted with true, which skips only the autocomplete
               // match; the load, cap and duplicate checks still apply.
               String keyword = (String) mRecommendedKeywords.getAdapter().getItem(pos);
               submitRequest(keyword, true);
           }
       });

       mAddedKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           @Override
           public void onItemClick(AdapterView<?> list, View view, int pos, long id) {           
               String keyword = (String) mAddedKeywords.getAdapter().getItem(pos);
               
               //if only one keyword in list, open dialog offering to delete the station
               if(mStationKeywords.size() > 1) {
                   // remove(Object) drops the first equal string, and the whole remaining list is
                   // then sent, e.g. [a, b, c] minus b sends [a, c].
                   mStationKeywords.remove(keyword);
                   new UserStationUpdateTask(mStationKeywords, null, mStationId, getActivity(), mAddedKeywords).execute();
               } else {
                   ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.CHOICE_INPUT, R.string.last_station_keywords, mHandler, EspnDialogFragment.DELETE_STATION);
               }
           }
       });
      
       //kick off tasks
       new UserStationInfoTask(mStationId, getActivity()).execute();
       
       /*
        * inflate the menu
        */
       mSecondaryMenu = (ViewGroup) v.findViewById(R.id.secondary_actionbar);
       mSecondaryMenu.setVisibility(View.VISIBLE);
       // Must follow the binding of mSecondaryMenu, since that view is handed to the helper as the
       // bar to fill.
       onCreateSecondaryMenu();
   }

   @Override
   public void onPause() {
       super.onPause();
       
       //stop the loading dialog when we leave the activity
       ((BaseActivity) getActivity()).dismissLoadingDialog();
   }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so both handled items report the event as consumed; any other item defers to
        // the superclass.
        boolean consumed = true;
        switch(item.getItemId()) {
            case R.id.menu_trash:
                ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.CHOICE_INPUT, R.string.delete_user_station, mHandler, EspnDialogFragment.DELETE_STATION);
                break;
            case R.id.menu_edit:
                ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.TEXT_INPUT, -1, mHandler, EspnDialogFragment.RENAME_STATION);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Shared entry for typed keywords (recommended false) and tapped recommendations (true); it
     * opens one error dialog or goes on to the sending branch.
     */
    public void submitRequest(String keyword, boolean recommended) {

        // Checks run in this order: typed keywords must match an autocomplete entry (recommended
        // ones skip this), then in edit mode the station's keywords must have loaded, then the
        // five-keyword cap, then duplicates. A sixth keyword is rejected even if it is valid.
        if (!mAutocompleteAdapter.containsString(keyword) && !recommended) {
            //inform user keyword is invalid
            ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.valid_station_keyword);
        } else if(mCurrentMode == EDIT_MODE && mAddedAdapter == null) {
            // The update sends the whole list, so without the station's keywords it would drop them
            ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.general_error);
        } else if(mStationKeywords.size() >= 5) {
            //max keyword count reached
            ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.max_station_keywords);
        } else if(mStationKeywords.contains(keyword)) {
            //already exists .. inform user
            ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.keyword_duplicate);
        } else {
            //submit to api, close keyboard first
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mKeywordEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            
            ((BaseActivity) getActivity()).openLoadingDialog(R.id.loading_fragment);
            
            if (mCurrentMode == EDIT_MODE) {
                //add on to previous response
                mStationKeywords.add(0, keyword);

                // Sends the whole list with the new keyword first, e.g. [a, b] plus c sends [c, a,
                // b]; going from four keywords to five is the last add the cap allows.
                new UserStationUpdateTask(mStationKeywords, null, mStationId, getActivity(), mAddedKeywords).execute();

                //reset keyword edittext
                mKeywordEdit.setText("");
            } else if (mCurrentMode == CREATE_MODE) {
                // Only the keyword goes out here; mStationKeywords stays empty and the field keeps
                // its text until the creation message clears it.
                new UserStationAddTask(keyword, getActivity()).execute();
            }
        }
    }
        
    //public method other fragments can use to access data in their handler
    public Handler  getHandler() {
        return mHandler;
    }
    
    /**
     * Blocks keyword entry while the sync runs; the edit views are null-checked because they exist
     * only after setupEditMode, and INVISIBLE keeps their layout space.
     */
    private void showKeywordOverlay() {
        mKeywordSyncRunning.setVisibility(View.VISIBLE);
        mKeywordEdit.setEnabled(false);
        mClearButton.setEnabled(false);
        
        if(mEditWrapper != null) {
            mEditWrapper.setVisibility(View.INVISIBLE);
        }
        if(mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Reverses showKeywordOverlay; GONE takes the overlay out of layout, and the edit views come
     * back only if setupEditMode has bound them.
     */
    private void dismissKeywordOverlay() {
        mKeywordSyncRunning.setVisibility(View.GONE);
        mKeywordEdit.setEnabled(true);
        mClearButton.setEnabled(true);
        
        if(mEditWrapper != null) {
            mEditWrapper.setVisibility(View.VISIBLE);   
        }
        if(mSecondaryMenu != null) {
            mSecondaryMenu.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Builds a standalone menu from XML and hands it, with the bar view, to the activity helper;
     * the activity must be a BaseOrientationActivity and mSecondaryMenu must already be bound.
     */
    public void onCreateSecondaryMenu() {

        /*
         * create the menu and hand it to the helper for the secondary action bar
         */
        Menu secondaryMenu = new SimpleMenu(getActivity());
        getActivity().getMenuInflater().inflate(R.menu.secondary_manage_station, secondaryMenu);
        ((BaseOrientationActivity) getActivity()).getActivityHelper().onSecondaryMenuCreate(mSecondaryMenu, secondaryMenu);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row of the keywords table with the shared projection and no selection or
        // sort order; the loader id is not used.
        String[] projection = Queries.KeywordsQuery.PROJECTION;
        Loader<Cursor> loader = new CursorLoader(getActivity(), EspnRadioContract.Keywords.CONTENT_URI,
                                                                                          projection, 
                                                                                          null, 
                                                                                          null, 
                                                                                          null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the loaded keyword rows to the autocomplete adapter; onLoaderReset swaps in null
        // so the adapter keeps no cursor the loader is about to close.
        mAutocompleteAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAutocompleteAdapter.swapCursor(null);
    }

    @Override
    public String getOmniTag() {
        return "my_stations_manage";
    }
    
    @Override
    public String getOmniPage() {
        // The page value is the station id, which stays unset in create mode until a station
        // exists.
        return mStationId;
    }
       
    /**
     * Fetches the station's seeds, fills the added list, and then starts the recommended-keywords
     * task; on failure it shows the error. It keeps its own copy of the station id, taken at
     * construction, which shadows the fragment's field.
     */
    private class UserStationInfoTask extends ApiSyncTask<Void, Void, String> {

        /**
         * Response body; it stays null when no request ran or the request threw.
         */
        private String mResponse;
        private String mStationId;

        public UserStationInfoTask(String stationId, Context context) {
            super(context);
            mStationId = stationId;
        }

        @Override
        protected String runInBackground(Void... nothing) {
            // The id is put into the task's shared urlParams map before the URL is built from it.
            urlParams.put("id", mStationId);

            // If the task is no longer running, or the request throws, the result stays null and
            // post-execute shows the error.
            if (running) {
                try {
                    String station_endpoint = mApiManager.buildUrl("http://api.sportsradio.example/radio/genome/stations/?", urlParams, true);
                    mResponse = mHttpExecutor.executeGet(station_endpoint, null);
                } catch (Exception e) {

                }
            }
            return mResponse;
        }

        @Override
        protected void runOnPostExecute(String result) {
            try {

                if (result != null) {
                    // getBoolean and getJSONObject throw JSONException on a missing key, which the
                    // catch below absorbs, so this run sets no adapter.
                    JSONObject stationObject = new JSONObject(result);
                    boolean success = stationObject.getBoolean(StationInfoColumns.SUCCESS);
                    // data is read before success is checked, so a failure response without data
                    // also ends in the catch.
                    JSONObject data = stationObject.getJSONObject(StationInfoColumns.DATA);

                    if (success) {
                        // Get and form how the data for the station looks
                        data = data.getJSONObject(StationInfoColumns.STATION);
                        JSONArray keywordData = data.getJSONArray(StationInfoColumns.SEEDS);


                        // Assigns the fragment's field, which lets edit-mode submits pass the load
                        // check in submitRequest.
                        mAddedAdapter = new AddedKeywordAdapter(keywordData, getActivity());

                        mAddedKeywords.setAdapter(mAddedAdapter);
                        mAddedProgress.setVisibility(View.GONE);

                        //convert json array to arraylist for recommended keywords call and saving keywords
                        ArrayList<String> keywordList = new ArrayList<String>();
                        for (int i = 0; i < keywordData.length(); i++) {
                            // Each seed becomes its string form; a non-string seed becomes its
                            // JSON text.
                            keywordList.add(keywordData.get(i).toString());
                        }
                        
                        // Replaces the list object rather than merging into it, so the seeds from
                        // the server become the whole local list.
                        mStationKeywords = keywordList;

                        // Skipped when the fragment has detached by the time the response is
                        // handled.
                        if (getActivity() != null) {
                            new UserStationRecommendedKeywordsTask(keywordList, getActivity(), mRecommendedKeywords, mRecommendedProgress).execute();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A failed request or an unexpected response leaves the keywords unknown: the spinner
            // stops and the error shows, and submitRequest adds nothing.
            if (mAddedAdapter == null) {
                mAddedProgress.setVisibility(View.GONE);
                // isResumed keeps the error dialog from opening while the fragment is paused or
                // gone.
                if (isResumed()) {
                    ((BaseActivity) getActivity()).openDialog(EspnDialogFragment.ERROR_MESSAGE, R.string.general_error);
                }
            }
        }

    }
}
