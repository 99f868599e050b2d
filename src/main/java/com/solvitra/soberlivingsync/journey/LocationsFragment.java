package com.solvitra.soberlivingsync.journey;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solvitra.soberlivingsync.AppHelper;
import com.solvitra.soberlivingsync.DatabaseHandler;
import com.solvitra.soberlivingsync.MainActivity;
import com.solvitra.soberlivingsync.Mood;
import com.solvitra.soberlivingsync.R;
import com.solvitra.soberlivingsync.receivers.MyResultReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class LocationsFragment extends Fragment implements OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * The camera falls back here when there is neither a saved camera position nor a last known
     * location.
     */
    private final LatLng mDefaultLocation = new LatLng(33.448377, -112.074037);

    private static final int DEFAULT_ZOOM = 15;
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    private static final String KEY_CAMERA_POSITION = "camera_position";
    private static final String KEY_LOCATION = "location";
    private static final String TAG = LocationsFragment.class.getSimpleName();
    private static final int TYPE_LOCATION = 0;
    private static final int TYPE_MOOD = 1;

    private static final int LOCATION_POLLING_INTERVAL = 300000;


    /**
     * The view is static, so it outlives this fragment instance. onCreateView detaches it from any
     * old parent, so that when inflation fails the previous view can be returned and attached
     * again; a View can have only one parent.
     */
    private static View view;
    /**
     * Static and shared. It is true while a day other than the current one is shown, which pauses
     * the live refresh and turns off the my-location layer.
     */
    private static boolean notToday;
    /**
     * Minutes. When no user is loaded it is read from the "preferences" file, defaulting to 60.
     */
    private static int LOCATION_TIME_GAP; //in minutes

    /**
     * This is an index into AppHelper.getMarkers(), or -1 when nothing is selected. It is reset to
     * -1 on a date change or a map click.
     */
    public static int markerIndex = -1;

    private ImageButton nextDateButton;
    private ImageButton previousDateButton;

    private TextView currentDateView;

    private GoogleMap mMap;
    private GoogleApiClient mGoogleApiClient;

    private CameraPosition mCameraPosition;


    private List<LocationModel> locations;
    private Date displayedDate;
    private SimpleDateFormat simpleDateFormat;
    /**
     * The single "H" accepts both "9:05" and "09:05" when parsing. The same instance is reused by
     * the sorts and getDiffInMinutes, all of which run on the main thread.
     */
    private SimpleDateFormat moodFormat  = new SimpleDateFormat("yyyy-MM-dd H:mm");
    private SimpleDateFormat dbDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");

    private Handler uiHandler;
    private Runnable uiRefresh;

    private boolean gpsEnabled;
    private boolean networkEnabled;

    private LocationsListAdapter adapter;
    private Location mLastKnownLocation;
    private DatabaseHandler dbHandler;
    private MyResultReceiver receiver;
    private ListView locationsListView;
    private boolean mLocationPermissionGranted;

    private int clientId;
    private PendingIntent locationServicePintent;
    private AlarmManager alarmManager;

    private BitmapDescriptor icon;
    private TextView programDay;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        if(AppHelper.getCurrentUser() == null) {
            LOCATION_TIME_GAP = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                    .getInt("location_time_gap", 60);
        }else{
            LOCATION_TIME_GAP = AppHelper.getCurrentUser().getLocation_time_gap();
        }

        if(savedInstanceState != null){
            mLastKnownLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            mCameraPosition = savedInstanceState.getParcelable(KEY_CAMERA_POSITION);
        }
        dbHandler = new DatabaseHandler(getActivity());

        if(AppHelper.getCurrentUser() == null) {
            clientId = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("client_id", 0);
        }else{
            clientId = AppHelper.getCurrentUser().getId();
        }

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity().getApplicationContext())
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();

        simpleDateFormat = new SimpleDateFormat("EEEE MMM dd, yyyy");
        locations = new ArrayList<>();
        displayedDate = AppHelper.getCurrentDate();
        notToday = false;

        LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // The settings screen opened from this dialog reports back through onActivityResult with
        // request code 310.
        if(!networkEnabled && !gpsEnabled) {
            showLocationDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing before posting keeps a single refresh loop. uiHandler exists by now because
        // onViewCreated runs before onResume.
        uiHandler.removeCallbacks(uiRefresh);
        uiHandler.post(uiRefresh);
        try {
            // getView() can be null here. The resulting exception is caught and only logged.
            changeBackground(getView());
        }catch(NullPointerException e){
            e.printStackTrace();
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null)
                parent.removeView(view);
        }
        try {

            view = inflater.inflate(R.layout.fragment_locations, container, false);
        } catch (InflateException e) {
            /* inflation failure is ignored; the previous view is kept */
        }

        changeBackground(view);

        // This resets to the current moment and publishes it through AppHelper, overriding the
        // date set in onCreate.
        displayedDate = new Date();
        AppHelper.setCurrentDate(displayedDate);

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGoogleApiClient.connect();

        View.OnClickListener currentDateListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the day counter or the date returns to AppHelper's current date, or to
                // now when it is unset.
                displayedDate = AppHelper.getCurrentDate() == null ? new Date() : AppHelper.getCurrentDate();
                notToday = false;
                loadLocations(displayedDate);
            }
        };

        programDay = view.findViewById(R.id.solviTraDays);
        programDay.setTypeface(null, Typeface.BOLD);
        programDay.setText(AppHelper.getProgramDay(displayedDate, true, getActivity()));
        programDay.setOnClickListener(currentDateListener);

        currentDateView = view.findViewById(R.id.currentDate);
        currentDateView.setText(simpleDateFormat.format(displayedDate));
        currentDateView.setOnClickListener(currentDateListener);

        previousDateButton = view.findViewById(R.id.previousDateButton);
        nextDateButton = view.findViewById(R.id.nextDateButton);

        nextDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(displayedDate);
                cal.add(Calendar.DATE, 1);
                if (cantSwitchDates(cal.getTime())) return;
                displayedDate = cal.getTime();
                // Days are compared as "yyyy-MM-dd" strings, so differences in time of day are
                // ignored.
                notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
                loadLocations(displayedDate);
            }
        });

        previousDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(displayedDate);
                cal.add(Calendar.DATE, -1);
                if (cantSwitchDates(cal.getTime())) return;
                displayedDate = cal.getTime();
                notToday = !dbDateFormat.format(displayedDate).equals(dbDateFormat.format(AppHelper.getCurrentDate()));
                loadLocations(displayedDate);
            }
        });

        // This fills locations before the adapter exists, and the lines below build the first list
        // from it. If the date is refused, the empty list from onCreate is used.
        loadLocations(displayedDate);

        final List<Locations> locationsList = groupLocations(locations);
        final List<JourneyItem> items =  createJourneyItemList(locationsList, new Date());

        adapter = new LocationsListAdapter(getActivity().getApplicationContext(), R.layout.support_simple_spinner_dropdown_item, items);
        final ProgressBar bar = view.findViewById(R.id.locationProgressBar);

        locationsListView = view.findViewById(R.id.locationsListView);
        locationsListView.setAdapter(adapter);

        locationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.positionSelected(position);
                if(mMap != null){

                    if(items.get(position).getType() == TYPE_LOCATION){
                        selectLocationItem(items.get(position).getLocation());
                    }else if(items.get(position).getType() == TYPE_MOOD){
                        int moodType = items.get(position).getMood().getType();
                        // Mood items carry only a location id. A mood whose location is no longer
                        // stored is ignored on tap.
                        LocationModel location = dbHandler.getLocation(clientId, items.get(position).getMood().getLocationId());
                        if(location != null){
                            selectMoodItem(moodType, location);
                        }
                    }
                }
            }
        });

        uiHandler = new Handler();
        // Polls the database every 500 ms, but only while today is shown. The loop stops once
        // MainActivity.appWasPaused is set, and onResume starts it again.
        uiRefresh = new Runnable() {
            @Override
            public void run() {

                if(!notToday) {
                    int prevSize = locations.size();
                    dbHandler.getNumberOfLocations();
                    // The size is read before reloading, so the progress bar stays up for the
                    // first tick after an empty list and hides on the tick after data arrives.
                    if(prevSize == 0){
                        bar.setVisibility(View.VISIBLE);
                        locationsListView.setVisibility(View.GONE);
                    }else{
                        bar.setVisibility(View.GONE);
                        locationsListView.setVisibility(View.VISIBLE);
                    }
                    locations.clear();
                    // Always today's records, taken from new Date() rather than AppHelper's
                    // current date.
                    locations = dbHandler.getLocations(clientId, dbDateFormat.format(new Date()));
                    List<Locations> locationsList = groupLocations(locations);
                    List<JourneyItem> journeyItems = createJourneyItemList(locationsList, new Date());

                    adapter.loadLocations(journeyItems);

                    // Each refresh redraws all markers through createJourneyItemList. Re-opening
                    // the info window and re-applying the saved selected icon keeps the user's
                    // selection visible across the 500 ms redraws.
                    if (AppHelper.getMarkers() != null && markerIndex != -1 && markerIndex < AppHelper.getMarkers().size()) {
                        AppHelper.getMarkers().get(markerIndex).showInfoWindow();
                        if (icon != null) {
                            AppHelper.getMarkers().get(markerIndex).setIcon(icon);
                        }
                    }
                }

                if (!MainActivity.appWasPaused) {
                    uiHandler.postDelayed(this, 500);
                }else{
                    uiHandler.removeCallbacks(uiRefresh);
                }
            }
        };

        uiHandler.post(uiRefresh);
    }

    /**
     * Sorts the given list in place by its "yyyy-MM-dd H:mm" date, then merges consecutive records
     * into visits. A record joins the current group when it shares the group's first record's id,
     * or its name and address, or its time of day. Each group becomes one Locations entry:
     * coordinates, id and types come from the first record, name and address from the last, and
     * the arrival and departure times from the first and last. Records whose dates fail to parse
     * compare as equal.
     */
    private List<Locations> groupLocations(List<LocationModel> locations){

        List<Locations> locationsList = new ArrayList<>();

        Collections.sort(locations, new Comparator<LocationModel>() {
            public int compare(LocationModel o1, LocationModel o2) {

                int i = 0;
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd H:mm");

                try {

                    i = s.parse(o1.getDate()).compareTo(s.parse(o2.getDate()));

                } catch (ParseException e) {

                    e.printStackTrace();

                }

                return i;
            }
        });

        List<List<LocationModel>> groups = new ArrayList<>();
        long diffInMinutes;

        for(LocationModel m: locations) {

            if(groups.isEmpty()){

                List<LocationModel> newList = new ArrayList<>();
                newList.add(m);
                groups.add(newList);

            }else{
                try {

                    // If any lookup below throws (a null name or address, or an unparseable date
                    // in getDiffInMinutes), this record is dropped: it neither joins a group nor
                    // starts one.
                    List<LocationModel> lastGroup = groups.get(groups.size()-1);
                    diffInMinutes = getDiffInMinutes(lastGroup.get(lastGroup.size()-1), m);

                    if (diffInMinutes >= LOCATION_TIME_GAP) {
                    }

                    if(groups.get(groups.size()-1).get(0).getId() == m.getId() || ((groups.get(groups.size()-1).get(0).getName().equals(m.getName()) && groups.get(groups.size()-1).get(0).getAddress().equals(m.getAddress()))
                            || groups.get(groups.size()-1).get(0).getDate().split("\\s+")[1].equals(m.getDate().split("\\s+")[1]))){

                        groups.get(groups.size()-1).add(m);

                    }else{

                        List<LocationModel> newList = new ArrayList<>();
                        newList.add(m);
                        groups.add(newList);

                    }

                }catch (NullPointerException npe){

                    Log.d("There was an issue", "grouping locations");

                } catch (ParseException e) {

                    e.printStackTrace();

                }

            }
        }

        for(List<LocationModel> l: groups){

            Collections.sort(l, new Comparator<LocationModel>() {
                public int compare(LocationModel o1, LocationModel o2) {

                    int i = 0;
                    SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd H:mm");

                    try {

                        i = s.parse(o1.getDate()).compareTo(s.parse(o2.getDate()));

                    } catch (ParseException e) {

                        e.printStackTrace();

                    }

                    return i;
                }
            });

            // The id is random, so the same visit gets a new id on every regrouping and cannot be
            // used to follow an entry across refreshes.
            Locations location = new Locations(new Random().nextInt(), l.get(0).getId(), l.get(l.size()-1).getDate(),
                    l.get(0).getLatitude(), l.get(0).getLongitude(), l.get(l.size()-1).getName(), l.get(0).getTypes(),
                    l.get(l.size()-1).getAddress(), l.get(0).getDate().split("\\s+")[1], l.get(l.size()-1).getDate().split("\\s+")[1]);

            locationsList.add(location);

        }

        // Visits are ordered by departure time, latest first. Only "H:mm" is compared, which is
        // enough because every record comes from a single day's query.
        Collections.sort(locationsList, new Comparator<Locations>() {
            public int compare(Locations o1, Locations o2) {

                int i = 0;
                SimpleDateFormat s = new SimpleDateFormat("H:mm");

                try {

                    i = s.parse(o2.getDeparted()).compareTo(s.parse(o1.getDeparted()));

                } catch (ParseException e) {

                    e.printStackTrace();

                }

                return i;
            }
        });

        return locationsList;
    }

    /**
     * Does nothing when the date is outside the program window. On the first call from
     * onViewCreated the adapter is still null; the list is built from the same data right after.
     */
    private void loadLocations(Date currentDate){

        if (!cantSwitchDates(currentDate)) {
            programDay.setText(AppHelper.getProgramDay(currentDate, true, getActivity()));
            currentDateView.setText(simpleDateFormat.format(currentDate));

            updateLocationUI();

            locations = dbHandler.getLocations(clientId, dbDateFormat.format(currentDate));

            List<Locations> locationsList = groupLocations(locations);

            List<JourneyItem> journeyItems = createJourneyItemList(locationsList, currentDate);

            if (adapter != null) {
                markerIndex = -1;
                adapter.positionSelected(-1);
                adapter.loadLocations(journeyItems);
            }
        }
    }

    /**
     * Merges the day's visits and moods into one list, newest first. A visit sorts by its last
     * record's date. When the map is ready this also redraws every marker, so each call changes
     * the map.
     */
    private List<JourneyItem> createJourneyItemList(List<Locations> locationsList, Date date){
        List<JourneyItem> items = new ArrayList<>();

        for(Locations l: locationsList){
            items.add(new JourneyItem(l, null, l.getDate()));
        }

        List<Mood> moods = dbHandler.getMoods(dbDateFormat.format(date));
        for(Mood m: moods){
            items.add(new JourneyItem(null, m, m.getDate()));
        }

        Collections.sort(items, new Comparator<JourneyItem>() {
            public int compare(JourneyItem o1, JourneyItem o2) {

                int i = 0;

                try {

                    i = moodFormat.parse(o2.getDate()).compareTo(moodFormat.parse(o1.getDate()));

                } catch (ParseException e) {

                    Log.e("PARSE", "JOURNEY ITEM ERROR");

                }

                return i;
            }
        });

        if(mMap != null) {
            addMarkers(items);
        }

        return items;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh loop and the client started in onViewCreated end with the view.
        uiHandler.removeCallbacks(uiRefresh);
        mGoogleApiClient.disconnect();
        // This is set only after the user enabled location from the dialog (see onActivityResult).
        if(locationServicePintent != null){
            alarmManager.cancel(locationServicePintent);
        }
        // Removes the map fragment from the manager when the view goes away, unless the activity
        // is finishing, so that inflating the layout again does not find a fragment already
        // registered under R.id.map.
        MapFragment mapFragment = ((MapFragment) getFragmentManager()
                .findFragmentById(R.id.map));
        if (mapFragment != null && !getActivity().isFinishing())
            getFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (mMap != null) {
            outState.putParcelable(KEY_CAMERA_POSITION, mMap.getCameraPosition());
            outState.putParcelable(KEY_LOCATION, mLastKnownLocation);
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        MapFragment mapFragment;

        // Below API 21 the map fragment is looked up in the activity's manager; from API 21 on it
        // is looked up in the child manager.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            mapFragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }else{
            mapFragment = (MapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Log.d(TAG, "Play services connection failed: ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "Play services connection suspended");
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

            // Use default InfoWindow frame
            @Override
            public View getInfoWindow(Marker marker) {
                return null;
            }

            // Defines the contents of the InfoWindow
            @Override
            public View getInfoContents(Marker marker) {

                // Getting view from the layout file custom_info_contents
                View infoWindow = getActivity().getLayoutInflater().inflate(R.layout.custom_info_contents,
                        (FrameLayout) getView().findViewById(R.id.map), false);

                // Getting reference to the TextView to set title
                TextView title = infoWindow.findViewById(R.id.title);

                title.setText(marker.getTitle());

                // Getting reference to the TextView to set snippet
                TextView snippet = infoWindow.findViewById(R.id.snippet);

                snippet.setText(marker.getSnippet());

                return infoWindow;
            }
        });

        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping the map clears the selection and restores every marker's normal icon.
                for(Marker m:AppHelper.getMarkers()){
                    m.hideInfoWindow();
                    resetMarkerIcon(m);
                    markerIndex = -1;
                    adapter.positionSelected(-1);
                }

            }
        });

        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                for(Marker m:AppHelper.getMarkers()) {

                    if(m.equals(marker)){

                        if(m.getZIndex() == 1.0f) {
                            m.setIcon(BitmapDescriptorFactory
                                    .fromResource(getMapEmojiSelectedResource(Integer.valueOf(m.getTag().toString()))));
                            icon = BitmapDescriptorFactory
                                    .fromResource(getMapEmojiSelectedResource(Integer.valueOf(m.getTag().toString())));
                        }else{
                            m.setIcon(BitmapDescriptorFactory
                                    .fromResource(R.drawable.location_and_pin));
                            icon = BitmapDescriptorFactory
                                    .fromResource(R.drawable.location_and_pin);
                        }
                    }else{
                        resetMarkerIcon(m);
                    }
                }

                // The marker's index in AppHelper.getMarkers() is used as the list row. Markers
                // are added in list order, one per row, except for mood rows whose location is
                // missing or whose position already has a mood marker.
                int index = AppHelper.getMarkers().indexOf(marker);
                markerIndex = index;
                adapter.positionSelected(index);
                locationsListView.setSelection(index);

                // Returning false keeps the map's default click handling, which centers the marker
                // and opens its info window.
                return false;
            }
        });

        // Markers for the already loaded data are drawn here, because earlier calls to
        // createJourneyItemList ran while mMap was still null and skipped addMarkers.
        createJourneyItemList(groupLocations(locations), new Date());

        updateLocationUI();

        getDeviceLocation();
    }

    /**
     * The camera goes to the saved camera position first, then to the last known device location
     * at DEFAULT_ZOOM, then to mDefaultLocation. When permission is missing it is requested, and
     * onRequestPermissionsResult calls this method again.
     */
    private void getDeviceLocation() {

        if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermissionGranted = true;
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        if (mLocationPermissionGranted) {
            mLastKnownLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
        }

        if (mCameraPosition != null) {
            mMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraPosition));
        } else if (mLastKnownLocation != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(mLastKnownLocation.getLatitude(),
                            mLastKnownLocation.getLongitude()), DEFAULT_ZOOM));
        } else {
            Log.d(TAG, "Current location is null. Using defaults.");
            mMap.moveCamera(CameraUpdateFactory
                    .newLatLngZoom(mDefaultLocation, DEFAULT_ZOOM));
            mMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Cleared first, so an unrelated request code or an empty result counts as denied.
        mLocationPermissionGranted = false;
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermissionGranted = true;
                }
            }
        }
        getDeviceLocation();
        updateLocationUI();
    }

    private void addMarkers(List<JourneyItem> journeyItems) {

        // Removes every marker and the polyline before redrawing. The Marker objects held in
        // AppHelper from the last draw are replaced just below.
        mMap.clear();

        List<LatLng> markerPositions = new ArrayList<>();
        List<Marker> markers = new ArrayList<>();

        List<LatLng> moodPositions = new ArrayList<>();

        for(JourneyItem i: journeyItems) {

            if(i.getType() == TYPE_LOCATION) {

                Locations l = i.getLocation();

                // z-index tells the two marker kinds apart everywhere else: 0.0 is a visit and 1.0
                // is a mood. The snippet's first line must stay the address, because
                // selectLocationItem matches on it.
                MarkerOptions m = new MarkerOptions()
                        .title(l.getName())
                        .position(new LatLng(l.getLatitude(), l.getLongitude()))
                        .snippet(l.getTypeString().equals("")? l.getAddress() : l.getAddress() + "\n" + l.getTypeString())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker))
                        .zIndex(0.0f);

                markerPositions.add(m.getPosition());

                Marker marker = mMap.addMarker(m);

                markers.add(marker);

            }else if(i.getType() == TYPE_MOOD){

                Mood mood = i.getMood();

                LocationModel location = dbHandler.getLocation(clientId, mood.getLocationId());

                if(location != null) {

                    MarkerOptions m = new MarkerOptions()
                            .title(location.getName())
                            .position(new LatLng(location.getLatitude(), location.getLongitude()))
                            .snippet(location.getTypeString().equals("")? location.getAddress() : location.getAddress() + "\n" + location.getTypeString())
                            .icon(BitmapDescriptorFactory.fromResource(getMapEmojiResource(mood.getType())))
                            .zIndex(1.0f);

                    markerPositions.add(m.getPosition());

                    // Only one mood marker is drawn per position. Items are sorted newest first,
                    // so the newest mood at a spot gets the marker. Its position still joins the
                    // polyline above.
                    if(!moodPositions.contains(m.getPosition())) {

                        Marker marker = mMap.addMarker(m);
                        // The tag stores the mood type as a string. Selection and reset code read
                        // it back with Integer.valueOf, so every mood marker needs it.
                        marker.setTag(String.valueOf(mood.getType()));

                        markers.add(marker);
                    }

                    moodPositions.add(m.getPosition());

                }
            }
        }

        AppHelper.setMarkers(markers);

        // The line joins positions in list order, newest first.
        drawPolyline(markerPositions);
    }

    private void drawPolyline(List<LatLng> markerPositions){

        PolylineOptions polylineOptions;

        // Fragment.getContext() exists only from API 23, so older versions use the activity's
        // application context.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            polylineOptions = new PolylineOptions()
                    .addAll(markerPositions)
                    .color(ContextCompat.getColor(getContext(), R.color.app_blue));

        }else{
            polylineOptions = new PolylineOptions()
                    .addAll(markerPositions)
                    .color(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.app_blue));
        }

        mMap.addPolyline(polylineOptions);
    }

    /**
     * The my-location layer is shown only for today and only with fine-location permission.
     * setMyLocationEnabled(true) without that permission throws a SecurityException.
     */
    private void updateLocationUI() {
        if (mMap != null) {

            if (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mLocationPermissionGranted = true;
            } else {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                        PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                getDeviceLocation();
            }

            mMap.getUiSettings().setMapToolbarEnabled(false);
            mMap.getUiSettings().setMyLocationButtonEnabled(false);

            if (!notToday) {
                if (mLocationPermissionGranted) {
                    mMap.setMyLocationEnabled(true);
                } else {
                    mMap.setMyLocationEnabled(false);
                    mLastKnownLocation = null;
                }
            }else{
                mMap.setMyLocationEnabled(false);
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 310 is the request code passed by showLocationDialog.
        if(requestCode == 310){

            LocationManager lm = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if(networkEnabled || gpsEnabled) {
                getDeviceLocation();
                Intent locationServiceIntent = new Intent(getActivity(), LocationService.class);
                locationServicePintent = PendingIntent.getService(getActivity(), 0, locationServiceIntent, 0);
                AppHelper.setLocationPintent(locationServicePintent);
                alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                Log.d("Starting", "Loc Service After Enabling Location");
                // The first run is 1 s from now, then it repeats every
                // AppHelper.LOCATION_POLLING_INTERVAL ms. RTC_WAKEUP wakes the device for each
                // run.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, AppHelper.LOCATION_POLLING_INTERVAL, locationServicePintent);
            }
        }
    }

    /**
     * Moves the camera while keeping the current zoom, then selects the mood marker whose position
     * and tag both match. Every other marker is reset. The selected icon and index are kept so the
     * refresh loop can restore them.
     */
    private void selectMoodItem(int type, LocationModel location){
        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();

        LatLng targetPosition = new LatLng(latitude, longitude);

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetPosition, mMap.getCameraPosition().zoom));

        if(AppHelper.getMarkers() != null) {
            for (Marker m : AppHelper.getMarkers()) {

                if (m.getZIndex() == 1.0f) {
                    if (m.getPosition().equals(targetPosition) && m.getTag().toString().equals(String.valueOf(type))) {

                        m.setIcon(BitmapDescriptorFactory.fromResource(getMapEmojiSelectedResource(type)));
                        m.showInfoWindow();

                        icon = BitmapDescriptorFactory.fromResource(getMapEmojiSelectedResource(type));
                        markerIndex = AppHelper.getMarkers().indexOf(m);

                    } else {
                        resetMarkerIcon(m);
                    }
                } else {
                    resetMarkerIcon(m);
                }
            }
        }
    }

    /**
     * A visit marker is matched by position, title and the snippet's first line. Two visits at one
     * spot with the same name and address cannot be told apart.
     */
    private void selectLocationItem(Locations location){
        String name = location.getName();
        String address = location.getAddress();

        Double latitude = location.getLatitude();
        Double longitude = location.getLongitude();

        LatLng targetPosition = new LatLng(latitude, longitude);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(targetPosition, mMap.getCameraPosition().zoom));

        if(AppHelper.getMarkers() != null) {
            for (Marker m : AppHelper.getMarkers()) {
                if (m.getZIndex() == 0.0f) {
                    if (m.getPosition().equals(targetPosition) && m.getTitle().equals(name) && m.getSnippet().split("\n")[0].equals(address)) {

                        m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin));
                        m.showInfoWindow();

                        icon = BitmapDescriptorFactory.fromResource(R.drawable.location_and_pin);
                        markerIndex = AppHelper.getMarkers().indexOf(m);

                    } else {
                        resetMarkerIcon(m);
                    }
                } else {
                    resetMarkerIcon(m);
                }
            }
        }
    }

    private void showLocationDialog(){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage("Location not enabled");
                dialog.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, 310);

                    }
                });
                dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                dialog.show();
            }
        }, 750);



    }

    /**
     * Picks the background from the hour in 24-hour form (0 to 23): 19 to 5 is evening, 6 to 11
     * morning, 12 to 18 afternoon. The ranges do not overlap, so exactly one applies; for example
     * 18:30 gives afternoon.
     */
    private void changeBackground(View view){

        int hour = Integer.parseInt(timeFormat.format(new Date()).split(":")[0]);

        LinearLayout background = view.findViewById(R.id.locationBackgroundLayout);

        if((hour >= 19 && hour <= 24) || (hour >= 0 && hour < 6)){

            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_evening));

        }if(hour >= 6 && hour < 12){

            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_morning));

        }if(hour >= 12 && hour < 19) {

            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.background_afternoon));
        }
    }

    /**
     * Returns true when the date falls outside the program window, and also when the start date
     * cannot be parsed. The window runs from midnight of the start day to midnight of start plus
     * program_length days. Because displayed dates keep their time of day, with a length of 90 any
     * time on days S through S+89 passes, while 10:00 on day S+90 is already after that midnight
     * and is refused.
     */
    private boolean cantSwitchDates(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        try {

            String programStrt;

            if (AppHelper.getCurrentUser()== null) {

                programStrt = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("program_start", "");

            } else {

                programStrt = AppHelper.getCurrentUser().getProgram_start();
            }

            Date programStart = sdf.parse(programStrt.split("T")[0]);
            int programLength = AppHelper.getCurrentUser() == null ? getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE).getInt("program_length", 0) : AppHelper.getCurrentUser().getProgram_length();

            Calendar cal = Calendar.getInstance();
            cal.setTime(programStart);
            cal.add(Calendar.DATE, programLength);

            return date.before(programStart) || date.after(cal.getTime());

        } catch (ParseException e) {

            e.printStackTrace();
        }

        return true;
    }

    /**
     * Mood markers go back to their emoji through the tag. A missing tag throws, which is caught
     * and logged, leaving the icon unchanged.
     */
    private void resetMarkerIcon(Marker m){
        if(m.getZIndex() == 1.0f) {
            try{
                m.setIcon(BitmapDescriptorFactory.fromResource(getMapEmojiResource(Integer.valueOf(m.getTag().toString()))));
            }catch(NullPointerException npe){
                npe.printStackTrace();
            }
        }else {
            m.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker));
        }
    }

    /**
     * Whole minutes from last to m, truncated. For example 8:50 to 9:05 gives 15. The result is
     * negative when m is earlier.
     */
    private long getDiffInMinutes(LocationModel last, LocationModel m) throws ParseException {
        Date lastDate = moodFormat.parse(last.getDate());
        Date nextDate = moodFormat.parse(m.getDate());

        Calendar cal = Calendar.getInstance();
        cal.setTime(nextDate);
        long nextMillis = cal.getTimeInMillis();

        cal.clear();
        cal.setTime(lastDate);
        long lastMillis = cal.getTimeInMillis();

        long diffInMs = nextMillis - lastMillis;
        return TimeUnit.MILLISECONDS.toMinutes(diffInMs);
    }

    /**
     * Maps a mood type to its unselected map icon. Types not listed fall back to the happy icon.
     */
    private int getMapEmojiResource(int moodType){
        int resourceInt = R.drawable.happy_map;

        switch (moodType){
            case 1: resourceInt = R.drawable.happy_map; break;
            case 2: resourceInt = R.drawable.alright_map; break;
            case 3: resourceInt = R.drawable.down_map; break;
            case 7: resourceInt = R.drawable.angry_map; break;
            case 8: resourceInt = R.drawable.sick_map; break;
            case 10: resourceInt = R.drawable.meh_map; break;
            case 12: resourceInt = R.drawable.cracking_up_map; break;
            case 13: resourceInt = R.drawable.heavenly_map; break;
            case 14: resourceInt = R.drawable.loved_map; break;
            case 15: resourceInt = R.drawable.silly_map; break;
            case 16: resourceInt = R.drawable.sad_map; break;
            case 17: resourceInt = R.drawable.surprised_map; break;
            case 18: resourceInt = R.drawable.sleepy_map; break;
            case 19: resourceInt = R.drawable.dishonest_map; break;
            case 20: resourceInt = R.drawable.contemplative_map; break;
            case 21: resourceInt = R.drawable.interested_map; break;
            case 22: resourceInt = R.drawable.frustrated_map; break;
            case 23: resourceInt = R.drawable.mischievous_map; break;
            case 24: resourceInt = R.drawable.on_edge_map; break;
            case 25: resourceInt = R.drawable.grateful_map; break;
        }

        return resourceInt;
    }

    /**
     * This is the selected-pin counterpart of getMapEmojiResource. Both switches must keep the
     * same keys, or selecting and deselecting a mood would show different moods.
     */
    private int getMapEmojiSelectedResource(int moodType){
        int resourceInt = R.drawable.happy_pin;

        switch (moodType){
            case 1: resourceInt = R.drawable.happy_pin; break;
            case 2: resourceInt = R.drawable.alright_pin; break;
            case 3: resourceInt = R.drawable.down_pin; break;
            case 7: resourceInt = R.drawable.angry_pin; break;
            case 8: resourceInt = R.drawable.sick_pin; break;
            case 10: resourceInt = R.drawable.meh_pin; break;
            case 12: resourceInt = R.drawable.cracking_up_pin; break;
            case 13: resourceInt = R.drawable.heavenly_pin; break;
            case 14: resourceInt = R.drawable.loved_pin; break;
            case 15: resourceInt = R.drawable.silly_pin; break;
            case 16: resourceInt = R.drawable.sad_pin; break;
            case 17: resourceInt = R.drawable.surprised_pin; break;
            case 18: resourceInt = R.drawable.sleepy_pin; break;
            case 19: resourceInt = R.drawable.dishonest_pin; break;
            case 20: resourceInt = R.drawable.contemplative_pin; break;
            case 21: resourceInt = R.drawable.interested_pin; break;
            case 22: resourceInt = R.drawable.frustrated_pin; break;
            case 23: resourceInt = R.drawable.mischievous_pin; break;
            case 24: resourceInt = R.drawable.on_edge_pin; break;
            case 25: resourceInt = R.drawable.grateful_pin; break;

        }

        return resourceInt;
    }
}
