/*
 * Shows the signed-in user's assigned events as an agenda list and keeps beacon scanning running
 * in the background. onCreate hides the calendar grid inside AgendaCalendarView, shows a blocking
 * progress dialog, starts the scanning service once location permission is held (asking for it
 * first on Android 6.0 and later) and schedules two background job services. Each onResume, and
 * each refresh from the menu, empties eventArrayList and sends an authenticated GET. parseEvents
 * turns the response into Event objects kept in eventArrayList and into calendar events drawn by
 * the view. The id of each drawn event is its list position plus one, which is how onEventSelected
 * finds the Event to open in the detail screen.
 */
package com.brimevex.beaconscanner;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.github.tibolte.agendacalendarview.AgendaCalendarView;
import com.github.tibolte.agendacalendarview.CalendarPickerController;
import com.github.tibolte.agendacalendarview.agenda.AgendaView;
import com.github.tibolte.agendacalendarview.models.BaseCalendarEvent;
import com.github.tibolte.agendacalendarview.models.CalendarEvent;
import com.github.tibolte.agendacalendarview.models.DayItem;
import com.brimevex.beaconscanner.constant.Constants;
import com.brimevex.beaconscanner.dto.Event;
import com.brimevex.beaconscanner.service.BeaconScanningService_;
import com.brimevex.beaconscanner.service.BeaconedAssetsJobService;
import com.brimevex.beaconscanner.service.PendingAssetsJobService;
import com.brimevex.beaconscanner.util.RequestQueueSingleton;
import com.brimevex.beaconscanner.util.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own CalendarPickerController, so the agenda view reports day, event and scroll
 * selections back to this class.
 */
public class AgendaActivity extends AppCompatActivity implements CalendarPickerController {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; the one
     * code covers the request for both coarse and fine location.
     */
    private static final int   PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Looked up in onCreate; mAgendaView is the list child found inside mAgendaCalendarView.
     */
    AgendaCalendarView         mAgendaCalendarView;
    AgendaView                 mAgendaView;
    /**
     * Non-cancelable dialog shown only in onCreate; the response and error callbacks dismiss it,
     * checking isShowing because later fetches reach the same callbacks after it is gone.
     */
    private ProgressDialog     mProgressDialog;
    private ApplicationPreferences ap;
    /**
     * Events from the last response, in the same order as the drawn calendar events, so position i
     * holds the event whose calendar id is i + 1; emptied before every fetch and on any parse
     * failure.
     */
    private ArrayList<Event>   eventArrayList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        String toolbarTitle = getString(R.string.agenda_activity_title) + " "
                            + "1.7.6";
        setTitle(toolbarTitle);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.downloading_events));
        mProgressDialog.setCancelable(false);
        // The dialog goes up before any request; the first fetch starts in onResume, which runs
        // after onCreate, so the dialog is showing when that response arrives.
        mProgressDialog.show();
        mAgendaCalendarView = findViewById(R.id.agenda_calendar_view);
        // hide calendar view
        View mShadowView = mAgendaCalendarView.findViewById(R.id.view_shadow);
        mShadowView.setVisibility(View.GONE);
        // Only the agenda list is left visible: the shadow above and this month picker are hidden,
        // and both are found by ids inside the library view's own layout.
        View      mCalendarPickerView = mAgendaCalendarView.findViewById(R.id.calendar_view);
        mCalendarPickerView.setVisibility(View.GONE);
        mAgendaView = mAgendaCalendarView.findViewById(R.id.agenda_view);
        ap = ApplicationPreferences.getInstance(this);
        // MATCH_PARENT with zero margins on both the list and its container lets the agenda list
        // fill the space the hidden calendar used.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, 0);
        mAgendaView.setLayoutParams(params);
        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rLayoutParams.setMargins(0, 0, 0, 0);
        mAgendaCalendarView.setLayoutParams(rLayoutParams);
        eventArrayList = new ArrayList<>();
        // Runtime permission checks exist only from API 23; below that, permissions are granted at
        // install, so the service starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both coarse and fine location must already be granted to skip the explanation; if
            // either is missing, both are requested.
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                startScanningService();
            } else{
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("This app needs location access");
                builder.setMessage("Please grant location access so this app can detect beacons in the background.");
                builder.setPositiveButton(android.R.string.ok, null);
                // The request is made when the explanation dialog is dismissed, including through
                // its OK button, whose null listener only closes the dialog.
                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                    }

                });
                builder.show();
            }

        }
        else{
            startScanningService();
        }


        //schedule background jobs
        Utility.scheduleJob(getApplicationContext(), PendingAssetsJobService.class, 60, 180, 0);
        // Called on every onCreate, so each recreation of the activity, such as after a rotation,
        // calls scheduleJob again for both services.
        Utility.scheduleJob(getApplicationContext(), BeaconedAssetsJobService.class, 1, 60, 1);



    }

    /**
     * Starts the service through the application context and only when Utility reports it is not
     * already running; called from onCreate and after permission is granted.
     */
    public void startScanningService(){
        if (!Utility.isMyServiceRunning(BeaconScanningService_.class,this)){
            Intent bIntent = new Intent(getApplicationContext(), BeaconScanningService_.class);
            getApplicationContext().startService(bIntent);
        }
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Old events are dropped before each fetch, so until the response arrives a tap on the
        // agenda opens nothing, because onEventSelected ignores an empty list.
        eventArrayList.clear();
        try {
            getAvailableEvents();
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // App-scanner users get a different menu resource; onOptionsItemSelected handles the item
        // ids from either one.
        if (ap.isAppScannerUser())
            inflater.inflate(R.menu.menu_app_scanner, menu);
        else
            inflater.inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch ( item.getItemId() ) {
            case R.id.locateAsset:
                Intent i = new Intent(getApplicationContext(), ViewNearbyAssetsActivity_.class);
                startActivity(i);
                return true;
            // Refresh repeats the onResume fetch but does not show the progress dialog again.
            case R.id.refreshAgenda:
                try {
                    eventArrayList.clear();
                    getAvailableEvents();
                } catch ( JSONException | UnsupportedEncodingException e ) {
                    e.printStackTrace();
                }
                return true;
            // The confirmation cannot be cancelled by back or by an outside tap; only Yes ends the
            // session.
            case R.id.closeSession:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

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
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // Only the first result, for coarse location, is checked; an empty result array,
                // which Android delivers when the request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("BRIMEVEX_SCANNER", "coarse location permission granted");
                    startScanningService();
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Functionality limited");
                    builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
                    builder.setPositiveButton(android.R.string.ok, null);
                    // The denial dialog's dismiss listener does nothing, so scanning is not
                    // started and the user is not asked again until the next onCreate.
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                        }

                    });
                    builder.show();
                }
                return;
            }
        }
    }


    /**
     * Clears the stored credentials and stops the scanning service if it is running. It then opens
     * login with NEW_TASK and CLEAR_TASK, which removes this activity and the rest of the task, so
     * back does not return here.
     */
    private void closeSession () {
        ap.setUser(null);
        ap.setPass(null);
        //stop service
        if (Utility.isMyServiceRunning(BeaconScanningService_.class,this)){

            Intent bIntent = new Intent(getApplicationContext(), BeaconScanningService_.class);
            getApplicationContext().stopService(bIntent);
        }
        Intent intent = new Intent(this, LoginActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

    }

    /**
     * Method used to get available events assigned to this user. Events will be shown in the
     * Agenda view.
     *
     * @throws JSONException Exception.
     * @throws UnsupportedEncodingException Exception.
     */
    private void getAvailableEvents ( ) throws JSONException, UnsupportedEncodingException {
        // The search criteria travel as a JSON object, URL-encoded as UTF-8 into the observation
        // query parameter; assigned_to carries the stored user name and selects whose events come
        // back.
        JSONObject observation = new JSONObject();
        observation.put("@type", "/amtech/linkeddata/types/composite/observation/Search_Events_assigned_to");
        observation.put("producer", "scanner_android");
        observation.put("topic", "/brimevex/events");
        observation.put("@id", "/amtech/things/observations/Events_assigned_to");
        observation.put("assigned_to", ap.getUser());

        String preUrl = "https://dap.example/amtech/observersexec/amtech/activities/Brimevex_Assets/observers/Search_Events?observation=";

        // Volley delivers both listeners on the main thread, so they can touch the views and the
        // dialog directly.
        StringRequest jsArrayRequest = new StringRequest ( Request.Method.GET,
                                                           preUrl + URLEncoder.encode(observation.toString(), "UTF-8"),
                                                           new Response.Listener<String>() {
                                                               @Override
                                                               public void onResponse(String response) {
                                                                   try {
                                                                       JSONObject rObj  = new JSONObject(response);
                                                                       JSONObject qrObj = rObj.getJSONObject("queriesresults");
                                                                       // Expected shape:
                                                                       // queriesresults.members[0].entities. A missing key,
                                                                       // or an empty members array, throws JSONException.
                                                                       // The agenda then stays as it was, and the event
                                                                       // list is emptied so that a tap on it opens nothing
                                                                       // rather than a half-parsed new event.
                                                                       JSONArray entities = qrObj.getJSONArray("members").getJSONObject(0)
                                                                                                 .getJSONArray("entities");
                                                                       parseEvents(entities);
                                                                   } catch ( JSONException jex ) {
                                                                       jex.printStackTrace();
                                                                       eventArrayList.clear();
                                                                   } catch ( ParseException e ) {
                                                                       e.printStackTrace();
                                                                       eventArrayList.clear();
                                                                   } finally {
                                                                       // The dialog is dismissed whether parsing succeeded
                                                                       // or failed.
                                                                       if (mProgressDialog.isShowing())
                                                                           mProgressDialog.dismiss();
                                                                   }
                                                               }
                                                           }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the agenda keeps what it drew before, and
                // eventArrayList stays empty from the clear made before the fetch.
                VolleyLog.wtf("BRIMEVEX_SCANNER", "Error: " + error.getMessage());
                Log.wtf("BRIMEVEX_SCANNER", error.getMessage() + "," + error.toString());
                if (mProgressDialog.isShowing())
                    mProgressDialog.dismiss();
                Toast.makeText(
                        getApplicationContext(),
                        error.getMessage(),
                        Toast.LENGTH_LONG
                ).show();
            }
        }) {
            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Builds Basic authentication each time the request is sent: the stored user with
                // a fixed suffix, a colon and the stored password. The result is Base64-encoded
                // with NO_WRAP, so no line break ends up in the header value; getBytes uses the
                // platform default charset.
                HashMap<String, String> headers = new HashMap<String, String>();
                String user = ap.getUser();
                String pass = ap.getPass();
                String rawCredentials = user + "/metalsarta" + ":" + pass;
                String auth = "Basic "
                        + Base64.encodeToString(rawCredentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }

        };

        // Adding request to request queue
        RequestQueueSingleton.getInstance(AgendaActivity.this).addToRequestQueue(jsArrayRequest);
    }

    /**
     * Method used to parse and show all the events in the agenda view.
     *
     * @param entities Array containing event data.
     */
    public void parseEvents ( JSONArray entities ) throws JSONException, ParseException {
        // A null array leaves both eventArrayList and the view untouched.
        if (entities != null){
            List<CalendarEvent> eventList = new ArrayList<>();
            // Each entity must carry every key read below. A missing key or a non-integer Event_id
            // throws JSONException out of the loop, after earlier entities were already added to
            // eventArrayList, and the caller's catch then clears it.
            for (int i = 0; i < entities.length(); i++){
                Event e = new Event();
                String startDate, endDate;
                String name        = entities.getJSONObject(i).getString("_name");
                String sDate       = entities.getJSONObject(i).getString("start_date");
                String eDate       = entities.getJSONObject(i).getString("end_date");
                String type        = entities.getJSONObject(i).getString("@type");
                String idString    = entities.getJSONObject(i).getString("@id");
                String description = entities.getJSONObject(i).getString("description");
                String assignedTo  = entities.getJSONObject(i).getString("assigned_to");
                String comments    = entities.getJSONObject(i).getString("Comments");
                int eventId        = entities.getJSONObject(i).getInt("Event_id");
                // Dropping the last character, expected to be the trailing Z, leaves text the
                // pattern below can parse; for example "...T08:15:00Z" becomes "...T08:15:00". The
                // Event stores these trimmed strings.
                startDate = sDate.substring(0, sDate.length() - 1); //erase UTC time chars
                endDate   = eDate.substring(0, eDate.length() - 1); //erase UTC time chars
                // The stripped time is still UTC, so the format reads it in UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date sDa = sdf.parse(startDate);
                Date eDa = sdf.parse(endDate);
                // Epoch milliseconds, the form BaseCalendarEvent takes for its start and end.
                long startDay = sDa.getTime();
                long endDay   = eDa.getTime();
                e.setName(name);
                e.setStartDate(startDate);
                e.setEndDate(endDate);
                e.setType(type);
                e.setIdString(idString);
                e.setDescription(description);
                e.setAssignedTo(assignedTo);
                e.setEventId(eventId);
                e.setComments(comments);
                eventArrayList.add(e);
                //create a calendar event and add it to event list
                String title = name + " : " + description;
                int color = ContextCompat.getColor(this, R.color.colorAccent);
                String calendarDescription = "";
                String location = "Brimevex";
                // Id i + 1 ties this calendar event to eventArrayList position i, and
                // onEventSelected subtracts one to get it back; for the third entity, i = 2, the
                // id is 3 and it is read back at index 2. Id 0 is never assigned here.
                CalendarEvent event = new BaseCalendarEvent(i + 1, color, title, calendarDescription, location,
                        startDay, endDay, 0, "");
                eventList.add(event);
            }
            // The visible range runs from the first day of the month MAX_MONTHS_SHOWN months back
            // to the same day one month ahead; if the constant were 2, a call made mid-month would
            // start on the 1st of the month two months earlier.
            Calendar minDate = Calendar.getInstance();
            Calendar maxDate = Calendar.getInstance();
            minDate.add(Calendar.MONTH, -Constants.MAX_MONTHS_SHOWN);
            minDate.set(Calendar.DAY_OF_MONTH, 1);
            maxDate.add(Calendar.MONTH, 1);
            // init redraws the view with the new list on every successful fetch and registers this
            // activity as the picker controller.
            mAgendaCalendarView.init(eventList, minDate, maxDate, Locale.getDefault(), this);
        }

    }

    @Override
    public void onDaySelected(DayItem dayItem) {
        // Day taps are only logged.
        Log.wtf("BRIMEVEX_SCANNER", String.format("Selected day: %s", dayItem));
    }

    //when the user selects an event in the agenda calendar view
    @Override
    public void onEventSelected(CalendarEvent event) {
        Log.wtf("BRIMEVEX_SCANNER", String.format("Selected event: %s", event));

        Log.wtf("BRIMEVEX_SCANNER", "Event ID: " + event.getId());
        // An empty list, after a failed or still pending fetch, makes taps do nothing; id 0 is
        // skipped because parseEvents never assigns it.
        if (eventArrayList != null && !eventArrayList.isEmpty()){
            if (event.getId() != 0){
                //get selected event
                Intent eventDetailsIntent = new Intent(this,AgendaDetailActivity_.class);
                // Position is the id minus one, matching how parseEvents numbered the events.
                Event e = eventArrayList.get((int) event.getId() - 1);
                Log.d("BRIMEVEX_SCANNER", "Amtech Event Id: " + e.getEventId());
                // putExtra accepts the Event only because it is Parcelable or Serializable; its
                // numeric event id is also saved in preferences as a string before the detail
                // screen starts.
                eventDetailsIntent.putExtra("event", e);
                ap.setSelectedEvent(String.valueOf(e.getEventId()));
                startActivity(eventDetailsIntent);
            }

        }

    }

    /**
     * Scroll changes are ignored.
     */
    @Override
    public void onScrollToDate(Calendar calendar) {
    }
}
