/*
 * Shows the assets assigned to one event, lets the user filter them by found state and by free
 * text, and sends the event's comment, finish and logout actions. The event arrives as a
 * Parcelable intent extra. onCreate downloads the assets over HTTP when the network is up and no
 * local edits are pending; otherwise it reads them from the local store. The download runs
 * getAssetsByEvent, then parseAssets, then parseAssetInfo for each member; once every member is
 * parsed it sorts the list, builds a new adapter and applies the saved filter. assetInfoArrayList
 * is the full master list that every method shares, while the adapter holds a filtered copy that
 * doAssetsFilter rebuilds from it; onAssetFound and onAssetUpdate change both and then filter
 * again.
 */
package com.brimevex.beaconscanner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.brimevex.beaconscanner.adapter.AssetsAdapter;
import com.brimevex.beaconscanner.dao.AssetDao;
import com.brimevex.beaconscanner.dto.Asset;
import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.facade.FinishScanningFacade;
import com.brimevex.beaconscanner.util.CustomComparator;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgendaDetailActivity extends AppCompatActivity {

    private static final String TAG = "AgendaDetailActivity";

    /**
     * Maps beacon_type codes from the asset JSON to a display description. It is filled once in
     * the static block and read by parseAssetInfo. A code that is absent from the map gives a null
     * description.
     */
    private static Map<String, String> beaconTypes = new HashMap<>();
    private EditText commentText;
    private FloatingActionButton sendCommentButton;
    private ArrayList<String> arrayListAssets;
    /**
     * Master list of the event's assets. It is never handed to the adapter itself, only as copies
     * or filtered subsets. The offline branch of onCreate replaces it; downloads clear it and
     * refill it.
     */
    private ArrayList<Asset> assetInfoArrayList;
    private RecyclerView mRecyclerViewAssets;
    private AssetsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private ProgressDialog mProgressDialog;
    private ApplicationPreferences ap;
    private LinearLayoutManager mLinearLayoutManager;
    private DividerItemDecoration mDividerItemDecoration;

    private Event mEvent;
    private TextView assetFoundTextView;
    /**
     * Member count of the last download response. parseAssetInfo compares the master list size
     * with it to tell when every member has been parsed. getAssetsByEvent resets it to 0 before
     * each request so that an old count cannot match early.
     */
    private int totalDeRegistros;
    private CoordinatorLayout mCoordinatorLayout;
    private TextView missingAssetsTextView;
    private EditText etSearch;
    /**
     * Position chosen in the filters dialog: 0 all, 1 found by scan, 2 found manually, 3 missing.
     * Search text changes reuse it, so typing keeps the current filter type.
     */
    private int filterType;
    /**
     * Current search text. While it is null or empty, getPreFilteredAssets applies no text
     * filtering.
     */
    private String searchText;
    private TextView EventName;
    /**
     * finishEvent calls this directly, so it must hold a facade before the finish dialog is
     * confirmed.
     */
    protected FinishScanningFacade finishScanningFacade;

    static {
        beaconTypes.put("1", "Square");
        beaconTypes.put("2", "Round");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agenda_detail);

        // The watcher set up here calls doAssetsFilter, which casts the recycler's adapter. It
        // only fires on user edits, and by then onCreate has attached an adapter below.
        setupSearch();
        EventName = findViewById(R.id.textEventName);
        assetFoundTextView = findViewById(R.id.assetFoundTextView);
        mProgressBar = findViewById(R.id.indeterminateBar);
        mRecyclerViewAssets = findViewById(R.id.recyclerViewAssets);
        commentText = findViewById(R.id.commentEventText);
        sendCommentButton = findViewById(R.id.sendCommentButton);
        mCoordinatorLayout = findViewById(R.id.coordinatoLayoutAgendaDetail);
        missingAssetsTextView = findViewById(R.id.textMissingAssets);
        ap = ApplicationPreferences.getInstance(this);

        // The filter goes back to "all" each time this screen is created. The doAssetsFilter calls
        // that follow read this stored value back.
        ap.setSelectedAssetFilter(0);
        // Every later step dereferences mEvent, so this screen needs the "event" extra to be
        // present.
        mEvent = getIntent().getParcelableExtra("event");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        arrayListAssets = new ArrayList<String>();
        assetInfoArrayList = new ArrayList<Asset>();
        // An empty adapter is attached at once. doAssetsFilter and changeMissingText cast
        // getAdapter() and use its data, so they need an adapter even before any assets load.
        mAdapter = new AssetsAdapter(AgendaDetailActivity.this, new ArrayList<Asset>());
        mRecyclerViewAssets.setAdapter(mAdapter);
        mLinearLayoutManager = new LinearLayoutManager(this);
        mDividerItemDecoration = new DividerItemDecoration(mRecyclerViewAssets.getContext(), mLinearLayoutManager.getOrientation());
        mRecyclerViewAssets.addItemDecoration(mDividerItemDecoration);
        mRecyclerViewAssets.setLayoutManager(mLinearLayoutManager);
        // The title reads "name : description".
        EventName.setText(mEvent.getName().concat(" : ".concat(mEvent.getDescription())));
        commentText.setText(mEvent.getComments());
        sendCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    updateEvent();
                } catch (JSONException | UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Counts this event's local edits that have not been synced. The server list is
            // fetched only when online with zero pending edits; otherwise the stored list is
            // shown.
            long notSyncedChanges = AssetDao.countPendingChanges(String.valueOf(mEvent.getEventId()));
            if (Utility.isNetworkAvailable(this) && notSyncedChanges == 0) {
                getAssetsByEvent();
            } else {
                List<Asset> assets = AssetDao.findAll(String.valueOf(mEvent.getEventId()));
                assetInfoArrayList = new ArrayList<>(assets);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // The offline branch repeats the completion step of parseAssetInfo: sort, new
                // adapter over a copy, hide the progress bar, apply the stored filter (reset to 0
                // above), update the counter text.
                Collections.sort(assetInfoArrayList, new CustomComparator());
                mAdapter = new AssetsAdapter(AgendaDetailActivity.this, new ArrayList<Asset>(assetInfoArrayList));
                mRecyclerViewAssets.setAdapter(mAdapter);
                mProgressBar.setVisibility(View.INVISIBLE);
                doAssetsFilter(ap.getSelectedAssetFilter());
                changeMissingText();
            }
        } catch (Exception e) {
            // Any failure from the local store or from building the request ends up as a short
            // toast with the exception message.
            showMessage(e.getMessage());
        }


    }

    /**
     * Filters the list live as the search text changes, and clears the search when the field's end
     * icon is tapped.
     */
    private void setupSearch() {
        etSearch = findViewById(R.id.et_searchText);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke runs the full filter over the master list again, keeping the
                // current dialog filter type.
                searchText = s.toString();
                doAssetsFilter(filterType);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The listener returns true only when it handles the clear tap, so any other touch still
        // reaches the EditText for focus and cursor placement.
        etSearch.setOnTouchListener((view, motionEvent) -> {
            Log.d(TAG, "setupSearch: " + motionEvent.getAction());
            if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            {
                // touch released over the clear icon at the end of the field
                if (motionEvent.getRawX() >= (view.getRight() - etSearch.getCompoundDrawables()[2].getBounds().width())) {
                    etSearch.setText("");
                    searchText = "";
                    doAssetsFilter(filterType);
                    return true;
                }
            }
            return false;
        });

    }

    /**
     * Applies only the text search; doAssetsFilter applies the found-state filter afterwards. With
     * no search it returns the master list itself, and callers only read from it. With search it
     * returns a new list of the assets whose tag number, asset description, asset number, zone,
     * beacon id or OCR tag contains the text. For example, the search "ab" keeps an asset whose
     * tag number is "XAB12".
     */
    private List<Asset> getPreFilteredAssets() {
        if (assetInfoArrayList == null) {
            return Collections.emptyList();
        }
        if (assetInfoArrayList.isEmpty() || searchText == null || searchText.isEmpty()) {
            return assetInfoArrayList;
        }
        List<Asset> assets = new ArrayList<>();
        assetInfoArrayList.forEach(asset -> {
            String[] fields = new String[6];
            fields[0] = asset.getTagNumber();
            fields[1] = asset.getAssetDescription();
            fields[2] = asset.getAssetNumber();
            fields[3] = asset.getZone();
            fields[4] = asset.getBeaconId();
            fields[5] = asset.getTagOcr();

            if (contains(searchText, fields)) {
                assets.add(asset);
            }
        });
        return assets;

    }

    /**
     * Upper-cases the query and each non-null field's toString, then tests for a substring. It
     * returns true at the first match and skips null fields. For example, "a1" against zone "Zone
     * A12" compares "A1" with "ZONE A12" and matches.
     */
    private boolean contains(String query, Object... assetFields) {
        if (assetFields == null || query == null) {
            return false;
        }
        String upper = query.toUpperCase();
        for (Object f : assetFields) {
            if (f != null) {
                if (f.toString().toUpperCase().contains(upper)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_agenda_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AlertDialog.Builder builder;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity_.class));
                return true;
            case R.id.ocrScan:
                requestCameraPermission();
                return true;
            case R.id.filters:
                // The dialog opens with the stored filter preselected. The choice goes into
                // filterType for later search edits, and doAssetsFilter stores it in the
                // preferences.
                int checked = ap.getSelectedAssetFilter();
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setSingleChoiceItems(getResources()
                                .getTextArray(R.array.asset_filters),
                        checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Reads the checked row from the dialog's list; for a
                                // single-choice tap this is the same row as i.
                                int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                                filterType = selectedPosition;
                                doAssetsFilter(selectedPosition);
                                dialogInterface.dismiss();
                            }
                        }).show();
                return true;
            case R.id.refreshAgenda:
                refreshAgenda();
                return true;
            case R.id.finishEvent:
                // Finishing needs both a network connection and zero pending local edits.
                // Otherwise a toast explains why the event cannot be finished.
                if (Utility.isNetworkAvailable(this)) {
                    try {
                        long notSyncedChanges = AssetDao.countPendingChanges(String.valueOf(mEvent.getEventId()));
                        if (notSyncedChanges == 0) {
                            builder = new AlertDialog.Builder(this);
                            builder.setMessage(getString(R.string.finish_event_question))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            finishEvent();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            builder.show();

                        } else {
                            if (notSyncedChanges == 1) {
                                Toast.makeText(this, getString(R.string.pending_asset), Toast.LENGTH_SHORT).show();
                            } else {
                                // "%d" has no regex metacharacters, so replaceFirst swaps the
                                // first literal "%d" for the count. For example, 3 pending edits
                                // put "3" into the pending_assets text.
                                Toast.makeText(this, getString(R.string.pending_assets).replaceFirst("%d", String.valueOf(notSyncedChanges)),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (Exception e) {
                        showMessage(e.getMessage());
                    }

                } else {
                    Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.closeSession:
                // Logging out asks for confirmation. setCancelable(false) means only the two
                // buttons close the dialog.
                builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.close_session_question))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                closeSession();
                            }
                        })
                        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                builder.show();

                return true;
            case R.id.logEvent:
                startActivity(new Intent(getApplicationContext(), BeaconLogActivity_.class));
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Downloads the list again, with the same network and pending-edit guard as finishing the
     * event. The non-cancelable progress dialog shown here is closed by the completion step in
     * parseAssetInfo, by the catch in the download response, or by the error handler.
     */
    private void refreshAgenda() {
        if (Utility.isNetworkAvailable(this)) {
            try {
                long notSyncedChanges = AssetDao.countPendingChanges(String.valueOf(mEvent.getEventId()));
                if (notSyncedChanges == 0) {
                    try {
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setMessage(getString(R.string.downloading_assets));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        getAssetsByEvent();

                    } catch (JSONException | UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (notSyncedChanges == 1) {
                        Toast.makeText(this, getString(R.string.pending_asset), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getString(R.string.pending_assets).replaceFirst("%d", String.valueOf(notSyncedChanges)),
                                Toast.LENGTH_SHORT).show();
                    }
                }

            } catch (Exception e) {
                showMessage(e.getMessage());
            }
        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passes the event and the whole master list, not the filtered view, to the OCR screen.
     */
    private void startOCRActivity() {
        Intent intent = new Intent(getApplicationContext(), OcrScanActivity_.class);
        intent.putExtra("event", mEvent);
        intent.putParcelableArrayListExtra("assets", assetInfoArrayList);
        startActivity(intent);
    }

    /**
     * Stores the choice and empties the adapter's data in place. It then refills the data from the
     * text-filtered list: case 0 adds everything, 1 found by scan, 2 found manually, 3 not found.
     * Any other value leaves the list empty. For example, with no search and 10 assets of which 4
     * are found and 1 of those manually, choice 1 shows 3 rows. It ends by updating the counter
     * text and notifying the adapter.
     */
    @SuppressWarnings("unchecked")
    private void doAssetsFilter(int filterChoosen) {
        ap.setSelectedAssetFilter(filterChoosen);

        AssetsAdapter adapter = (AssetsAdapter) mRecyclerViewAssets.getAdapter();
        // Every adapter here is built over a new ArrayList, never the master list, so clearing its
        // data leaves assetInfoArrayList intact.
        adapter.getData().clear();
        List<Asset> typeFilteredAssetsList = new ArrayList<>();
        List<Asset> filteredAssetsList = getPreFilteredAssets();
        switch (filterChoosen) {
            case 0:
                adapter.getData().addAll(filteredAssetsList);
                break;
            case 1:
                for (Asset a : filteredAssetsList) {
                    if (a.isAssetFound() && !a.getManuallyFound())
                        typeFilteredAssetsList.add(a);
                }
                adapter.getData().addAll(typeFilteredAssetsList);
                break;
            case 2:
                for (Asset a : filteredAssetsList) {
                    if (a.isAssetFound() && a.getManuallyFound())
                        typeFilteredAssetsList.add(a);
                }
                adapter.getData().addAll(typeFilteredAssetsList);
                break;
            case 3:
                for (Asset a : filteredAssetsList) {
                    if (!a.isAssetFound()) {
                        typeFilteredAssetsList.add(a);
                    }

                }
                adapter.getData().addAll(typeFilteredAssetsList);
                break;
            default:
                break;
        }
        changeMissingText();
        adapter.notifyDataSetChanged();
    }

    /**
     * Gets all assets assigned to that event
     *
     * @throws JSONException
     */
    private void getAssetsByEvent() throws JSONException, UnsupportedEncodingException {
        // The event's name is appended to the path, which selects the event whose assets are
        // requested.
        final String url = "https://dap.amtech.mx/amtech/things/entities/Brimevex_Event/" + mEvent.getName() + "/Assets";
        if (totalDeRegistros > 0) {
            totalDeRegistros = 0;
        }
        // The master list is emptied before the request is sent. The adapter keeps its own copy,
        // so the rows on screen stay until parsing completes.
        if (assetInfoArrayList.size() > 0) {
            assetInfoArrayList.clear();
        }
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.wtf("BRIMEVEX_SCANNER", response.toString());
                        try {
                            // A response without "members" throws JSONException, which the catch
                            // below handles.
                            JSONArray members = response.getJSONArray("members");
                            totalDeRegistros = members.length();
                            parseAssets(members);

                        } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // The list stays as it was; the waiting ends and the error is shown.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            mProgressBar.setVisibility(View.INVISIBLE);
                            showMessage(e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Utility.handleError receives the progress dialog, which is null unless
                // refreshAgenda created one.
                mProgressBar.setVisibility(View.INVISIBLE);
                Utility.handleError(mProgressDialog, getApplicationContext(), error, AgendaDetailActivity.class.getName() + ":onErrorResponse: ");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s", ap.getUser() + "/metalsarta", ap.getPass());
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Gets each asset info by association details (Selective)
     */

    private void getAssetsInfo(final String idAsset) throws JSONException, UnsupportedEncodingException {
        // Fetches a single asset by appending its id path to the host. It parses the asset into
        // the master list and saves the whole list. The parse can also trigger the completion step
        // when the count reaches totalDeRegistros.
        final String url = "https://dap.amtech.mx/" + idAsset;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.wtf("BRIMEVEX_SCANNER", response.toString());
                        try {


                            parseAssetInfo(response);
                            // Saves the complete master list, not only the asset parsed from this
                            // response.
                            saveAssets(assetInfoArrayList);

                        } catch (JSONException | ParseException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No dialog is passed, since this request shows none.
                Utility.handleError(null, getApplicationContext(), error, AgendaDetailActivity.class.getName() + ":onErrorResponse: ");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s", ap.getUser() + "/metalsarta", ap.getPass());
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    // Iterates through each asset of the response, adds its id to a list (arrayListAssets)
    // and parses and saves its info.

    public void parseAssets(JSONArray data) throws JSONException, ParseException, UnsupportedEncodingException {

        // A null array shows the no-assets text and hides the progress bar without touching the
        // lists.
        if (data != null) {
            assetInfoArrayList.clear();
            arrayListAssets.clear();
            for (int i = 0; i < data.length(); i++) {
                // getString throws if a member lacks "@id". The loop then stops and the exception
                // reaches the catch of the download response.
                arrayListAssets.add(data.getJSONObject(i).getString("@id"));
                parseAssetInfo(data.getJSONObject(i));
            }
            // Saved once, after the loop: a background save of the list while this loop still
            // adds to it fails with a ConcurrentModificationException.
            saveAssets(assetInfoArrayList);
            // With no members parseAssetInfo never ran; its completion step shows the empty list.
            if (data.length() == 0) {
                parseAssetInfo(null);
            }

            Log.d("BRIMEVEX_SCANNER", "Total Assets: " + arrayListAssets.size());
        } else {
            assetFoundTextView.setText(getString(R.string.no_assets_in_event));
            mProgressBar.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Maps one asset JSON object to an Asset and appends it to the master list. Keys read with
     * get* are required and throw if missing; keys read with opt* are optional. manually_found is
     * set only when present, otherwise the Asset keeps its default. The check after the block runs
     * even for null input, which parseAssets uses to show an empty download.
     */
    public void parseAssetInfo(JSONObject data) throws JSONException, ParseException, UnsupportedEncodingException {
        Log.wtf("BRIMEVEX_SCANNER", "parseAssetInfo");

        if (data != null) {

            Asset asset = new Asset();
            asset.setBeaconId(data.optString("BEACON_UID"));
            asset.setDescription(data.getString("description"));
            asset.setTagNumber(data.getString("TAG_NUMBER"));
            asset.setManufacturerName(data.getString("MANUFACTURER_NAME"));
            asset.setModelNumber(data.getString("MODEL_NUMBER"));
            asset.setSerialNumber(data.getString("SERIAL_NUMBER"));
            asset.setLocation(data.getString("location"));
            asset.setAssetKeyCCID(data.getInt("ASSET_KEY_CCID"));
            asset.setProcessType(data.getString("PROCESS_TYPE"));
            asset.setMirrorAssetNumber(data.getString("MIRROR_ASSET_NUMBER"));
            asset.setName(data.getString("_name"));
            asset.setBookTypeCode(data.getString("BOOK_TYPE_CODE"));
            asset.setType(data.getString("@type"));
            asset.setSetOfBooks(data.getInt("SET_OF_BOOKS_ID"));
            asset.setCostCenter(data.getString("COST_CENTER"));
            asset.setAssetId(data.getInt("ASSET_ID"));
            asset.setParentAssetNumber(data.getString("PARENT_ASSET_NUMBER"));
            asset.setCost(data.getDouble("COST"));
            asset.setAssignedToEvent(data.getBoolean("ASSIGNED_TO_EVENT"));
            asset.setEmailList(data.getString("emaillist"));
            asset.setAssetNumber(data.getString("ASSET_NUMBER"));
            asset.setAssetFound(data.getBoolean("ASSET_FOUND"));
            asset.setLocationId(data.getString("LOCATION_ID"));
            asset.setIdString(data.getString("@id"));
            asset.setAccumulatedDepreciation(data.getDouble("ACCUMULATED_DEPRECIATION"));
            asset.setMasterAssetNumber(data.getString("MASTER_ASSET_NUMBER"));
            asset.setProximityArea(data.getString("proximityarea"));
            asset.setAssetDescription(data.getString("ASSET_DESCRIPTION"));
            asset.setProjectNumber(data.getString("PROJECT_NUMBER"));

            asset.setAssignedTo(data.getString("ASSIGNED_TO"));
            asset.setAssetCategoryId(data.getString("ASSET_CATEGORY_ID"));
            asset.setSvgIcon(data.getString("svgicon"));
            asset.setNetbookValue(data.getDouble("NET_BOOK_VALUE"));
            asset.setProgram(data.getString("PROGRAM"));
            asset.setZone(data.getString("ZONE"));
            asset.setEditedOnEvent(data.getBoolean("EDITED_ON_EVENT"));
            if (data.has("manually_found")) {
                asset.setManuallyFound(data.getBoolean("manually_found"));
            }
            asset.setEventId(data.getString("ASSIGNED_EVENT"));
            asset.setTagOcr(data.optString("tag_ocr"));
            asset.setBeaconTypeId(data.optString("beacon_type"));
            asset.setLastBatteryChangeDate(data.optString("last_battery_change_date"));
            // The description comes from the static beaconTypes map, so an unknown or absent
            // beacon_type gives null.
            asset.setBeaconTypeDescription(beaconTypes.get(asset.getBeaconTypeId()));
            Log.d("BRIMEVEX_SCANNER", "adding asset ");
            assetInfoArrayList.add(asset);
        }
        // The list is shown only when the number of parsed assets equals the member count of the
        // last download. parseAssets clears the list first, so this holds once, after the last
        // member is added. A missing required key makes getString/getInt/getBoolean throw, which
        // ends parsing of the remaining members. The count then never matches; the download's
        // error handler closes the progress dialog instead.
        if (totalDeRegistros == assetInfoArrayList.size()) {
            Log.d("BRIMEVEX_SCANNER", "Done");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            Collections.sort(assetInfoArrayList, new CustomComparator());
            // The new adapter gets a copy, so later filtering that clears its data cannot empty
            // the master list.
            mAdapter = new AssetsAdapter(AgendaDetailActivity.this, new ArrayList<Asset>(assetInfoArrayList));
            mRecyclerViewAssets.setAdapter(mAdapter);
            mProgressBar.setVisibility(View.INVISIBLE);
            // Applies the stored filter to the fresh adapter; doAssetsFilter also updates the
            // counter text.
            doAssetsFilter(ap.getSelectedAssetFilter());
            changeMissingText();
            Log.wtf("BRIMEVEX_SCANNER", "Size assetInfoArrayList: " + assetInfoArrayList.size());
        }
    }

    /**
     * Below Android 10 (API level Q) the OCR flow needs camera, write storage and read storage;
     * from Q on, camera and read storage. If they are all granted the OCR screen opens at once.
     * Otherwise they are requested with code 666, which onRequestPermissionsResult checks.
     */
    private void requestCameraPermission() {

        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startOCRActivity();
            } else {

                requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}
                        , 666);

            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                startOCRActivity();
            } else {

                requestPermissions(new String[]{Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE}
                        , 666);

            }
        }
    }

    private void updateEvent() throws JSONException, UnsupportedEncodingException {
        Log.wtf("BRIMEVEX_SCANNER", "updateEvent");

        JSONObject ob = new JSONObject();

        ob.put("@type", mEvent.getType());
        ob.put("Comments", commentText.getText().toString());
        ob.put("@id", mEvent.getIdString());
        Log.wtf("BRIMEVEX_SCANNER", "updateEvent " + ob.toString());
        final String url = "https://dap.amtech.mx/amtech";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.PUT, url, ob,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.wtf("BRIMEVEX_SCANNER", "updateEvent " + response.toString());
                        mEvent.setComments(commentText.getText().toString());
                        Snackbar.make(mCoordinatorLayout, getString(R.string.comment_sent), Snackbar.LENGTH_LONG).show();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Utility.handleError(null, getApplicationContext(), error, AgendaDetailActivity.class.getName() + ":onErrorResponse: ");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                String creds = String.format("%s:%s", ap.getUser() + "/metalsarta", ap.getPass());
                String auth = "Basic "
                        + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }
        };

        RequestQueueSingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);


    }

    /**
     * Clears the stored user and password, then opens the login screen with NEW_TASK and
     * CLEAR_TASK. This removes this screen and the rest of the task from the back stack.
     */
    private void closeSession() {
        ap.setUser(null);
        ap.setPass(null);
        Intent intent = new Intent(this, LoginActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Delegates the finish observation to the facade.
     */
    protected void finishEvent() {
        finishScanningFacade.sendFinishScanningObservation(mEvent);
    }

    /**
     * Shows the finish confirmation and closes this screen once the snackbar is dismissed for any
     * reason, including timeout or swipe.
     */
    protected void onFinishEventReceiver() {
        Snackbar snackBar = Snackbar.make(mCoordinatorLayout,
                getString(R.string.event_finish), Snackbar.LENGTH_LONG);
        snackBar.addCallback(new Snackbar.Callback() {

            @Override
            public void onDismissed(Snackbar snackbar, int event) {

                super.onDismissed(snackbar, event);
                AgendaDetailActivity.this.finish();
            }

            @Override
            public void onShown(Snackbar snackbar) {
                super.onShown(snackbar);
            }

        });
        snackBar.show();

    }

    @SuppressWarnings("unchecked")
    public void changeMissingText() {
        AssetsAdapter adapter = (AssetsAdapter) mRecyclerViewAssets.getAdapter();
        List<Asset> adapterAssets = adapter.getData();
        int missing = 0;
        for (Asset a : assetInfoArrayList) {
            if (!a.isAssetFound()) {
                missing++;
            }
        }
        String msg = "Missing ".concat(String.valueOf(missing)).concat(" of ").concat(String.valueOf(assetInfoArrayList.size()));
        msg = msg.concat("   -   Showing : ").concat(String.valueOf(adapterAssets.size())).concat(" assets");


        missingAssetsTextView.setText(msg);
    }


    @SuppressWarnings("unchecked")
    public void onAssetFound(Asset assetScanned) {
        AssetsAdapter adapter = (AssetsAdapter) mRecyclerViewAssets.getAdapter();
        adapter.found(assetScanned.getName());
        for (Asset a : assetInfoArrayList) {
            if (a.getAssetNumber().equals(assetScanned.getAssetNumber())) {
                a.setAssetFound(Boolean.TRUE);
                a.setManuallyFound(Boolean.FALSE);
            }
        }

        doAssetsFilter(ap.getSelectedAssetFilter());
        changeMissingText();

        mRecyclerViewAssets.getAdapter().notifyDataSetChanged();
        String msg = new StringBuilder(getString(R.string.asset_found)).append(assetScanned.getTagNumber()).toString();
        Snackbar.make(mCoordinatorLayout, msg, Snackbar.LENGTH_LONG).show();
    }

    @SuppressWarnings("unchecked")
    public void onAssetUpdate(Asset assetScanned) {
        AssetsAdapter adapter = (AssetsAdapter) mRecyclerViewAssets.getAdapter();
        adapter.changeData(assetScanned.getAssetNumber(), assetScanned);
        for (Asset a : assetInfoArrayList) {
            if (a.getAssetNumber().equals(assetScanned.getAssetNumber())) {
                a.setTagNumber(assetScanned.getTagNumber());
                a.setAssetDescription(assetScanned.getAssetDescription());
                a.setManufacturerName(assetScanned.getManufacturerName());
                a.setModelNumber(assetScanned.getModelNumber());
                a.setSerialNumber(assetScanned.getSerialNumber());
                a.setLocation(assetScanned.getLocation());
                a.setDescription(assetScanned.getDescription());
                a.setAssetFound(assetScanned.isAssetFound());
                a.setManuallyFound(assetScanned.getManuallyFound());
                a.setPendingChanges(assetScanned.getPendingChanges());
                a.setEditedOnEvent(assetScanned.getEditedOnEvent());
                a.setLastBatteryChangeDate(assetScanned.getLastBatteryChangeDate());
                a.setBeaconTypeId(assetScanned.getBeaconTypeId());
            }
        }

        doAssetsFilter(ap.getSelectedAssetFilter());
        changeMissingText();
        mRecyclerViewAssets.getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode != 666) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            startOCRActivity();

        }

    }

    /**
     * Saves the whole given list through AssetDao. A failure becomes a toast and is not thrown, so
     * callers carry on.
     */
    public void saveAssets(List<Asset> assets) {
        try {
            AssetDao.save(assets);
        } catch (Exception e) {
            showMessage(e.getMessage());
        }
    }

    /**
     * Shows the message as a short toast; callers pass exception messages here.
     */
    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
