/*
 * Lets the user pick a venue and returns it to the launching activity. onCreate reads the launch
 * extras and wires two search fields and two lists. onResume starts reactive pipelines: query text
 * drives venue search or suggestion requests into the places list, location text drives geocode
 * requests into the geolocations list, and location fixes trigger a nearby venue search. onPause
 * clears both subscription groups, so each resume builds the pipelines again. Pipelines, click
 * handlers and request builders share queryText, nearLocation, lastVenueSearch and requestId.
 * Tapping a venue sends a signed select request, puts the venue in the result and finishes.
 */
package com.ixtaren.placepicker;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtaren.api.FoursquareLocation;
import com.ixtaren.api.types.Empty;
import com.ixtaren.api.types.FoursquareGeocodeResponse;
import com.ixtaren.api.types.GeocoderLocation;
import com.ixtaren.api.types.Photo;
import com.ixtaren.api.types.Venue;
import com.ixtaren.api.types.VenueSearch;
import com.ixtaren.internal.location.LocationProvider;
import com.ixtaren.internal.network.ApiConfig;
import com.ixtaren.internal.network.ApiResponse;
import com.ixtaren.internal.network.RequestExecutor;
import com.ixtaren.internal.network.WifiScanner;
import com.ixtaren.internal.network.request.ApiRequest;
import com.ixtaren.internal.util.SignatureUtil;
import com.ixtaren.internal.util.TimeUtil;
import com.ixtaren.placepicker.widget.SearchView;
import com.jakewharton.rxbinding.widget.RxTextView;
import com.jakewharton.rxbinding.widget.TextViewTextChangeEvent;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PlacePicker extends AppCompatActivity {
  /**
   * Prefix for the extra keys below, so for example EXTRA_QUERY becomes "PlacePicker.EXTRA_QUERY".
   */
  private static final String tag = PlacePicker.class.getSimpleName();

  /**
   * Passed to setResult instead of RESULT_OK when a place is picked, so callers must compare the
   * result code against this constant.
   */
  public static final int PLACE_PICKED_RESULT_CODE = 51253;

  /**
   * Key under which placeClickListener puts the chosen Venue in the result Intent; the private row
   * arrives here too, with id "private".
   */
  public static final String EXTRA_PLACE = tag + ".EXTRA_PLACE";
  /**
   * String parameter to set the initial query used in the place picker
   */
  public static final String EXTRA_QUERY = tag + ".EXTRA_QUERY";
  /**
   * boolean parameter to hide location change
   */
  public static final String EXTRA_HIDE_LOCATION_CHANGE = tag + ".EXTRA_HIDE_LOCATION_CHANGE";
  /**
   * int parameter to set the background resource id for the search header
   */
  public static final String EXTRA_HEADER_BACKGROUND_RESOURCE = tag + ".EXTRA_HEADER_BACKGROUND_RESOURCE";
  /**
   * boolean parameter to include a private/unlisted place option
   */
  public static final String EXTRA_INCLUDE_PRIVATE_OPTION = tag + ".EXTRA_INCLUDE_PRIVATE_OPTION";

  // App state
  private String queryText;
  /**
   * When the launch Intent has no extras these keep Java defaults (false, 0, false), not the
   * defaults given to the getters in onCreate.
   */
  private boolean hideLocationChange;
  private int headerBackgroundResource;
  private boolean includePrivateOption;

  // Subscriptions
  private CompositeSubscription searchSubscriptions = new CompositeSubscription();
  /**
   * Holds the two text-field pipelines, while searchSubscriptions holds the location-driven search
   * and every refresh; onPause clears both.
   */
  private CompositeSubscription locationSubscriptions = new CompositeSubscription();

  /**
   * Last successful venue search, cached only by venueSearchMapper; replayed for empty or short
   * queries, and reset when a new near location is chosen so results for the old area are not
   * replayed.
   */
  private ApiResponse<VenueSearch> lastVenueSearch;
  /**
   * Geocoded area chosen by the user; when non-null, requests send its feature id as nearGeoId
   * instead of the device location, and null means near me.
   */
  private GeocoderLocation nearLocation;
  /**
   * Taken from the meta of the last venue search kept by venueSearchMapper and sent with the
   * select request; suggestion responses never update it, so it can be null.
   */
  private String requestId;

  // UI
  private SearchView queryView;
  private SearchView locationView;
  private RecyclerView placesRecyclerView;
  private PlacesRecyclerAdapter placesAdapter;
  private RecyclerView geolocationsRecyclerView;
  private GeolocationsRecyclerAdapter geolocationsAdapter;
  /**
   * Kept as a field because the scroll listener asks it for the first completely visible row.
   */
  private LinearLayoutManager layoutManager;
  private View attributionView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout supplies its own header with the search fields, so the action bar is hidden when
    // one exists.
    if (getSupportActionBar() != null) {
      getSupportActionBar().hide();
    }

    setContentView(R.layout.picker_snaptoplace);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      queryText = extras.getString(EXTRA_QUERY, null);
      hideLocationChange = extras.getBoolean(EXTRA_HIDE_LOCATION_CHANGE, false);
      // -1 marks no custom header; the check below needs a positive id, so both -1 and the 0 left
      // when there are no extras skip it.
      headerBackgroundResource = extras.getInt(EXTRA_HEADER_BACKGROUND_RESOURCE, -1);
      includePrivateOption = extras.getBoolean(EXTRA_INCLUDE_PRIVATE_OPTION, false);
    }

    if (headerBackgroundResource > 0) {
      findViewById(R.id.flSearchContainer).setBackgroundResource(headerBackgroundResource);
    }

    // setup places RecyclerView
    placesRecyclerView = (RecyclerView) findViewById(R.id.rvPlaces);
    layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
    placesRecyclerView.setLayoutManager(layoutManager);
    placesRecyclerView.addOnScrollListener(scrollListener);
    // includePrivateOption must be read from the extras before this line, because the adapter
    // keeps the flag it is given here.
    placesAdapter = new PlacesRecyclerAdapter(this, placeClickListener, includePrivateOption);
    placesRecyclerView.setAdapter(placesAdapter);

    // setup geolocations RecyclerView
    geolocationsRecyclerView = (RecyclerView) findViewById(R.id.rvGeolocations);
    geolocationsRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    geolocationsAdapter = new GeolocationsRecyclerAdapter(this, geolocationClickListener);
    geolocationsRecyclerView.setAdapter(geolocationsAdapter);

    queryView = (SearchView) findViewById(R.id.svQuery);
    locationView = (SearchView) findViewById(R.id.svLocation);

    queryView.setLeftIcon(R.drawable.ic_backarrow);
    queryView.setLeftIconClickListener(backClickListener);
    queryView.setEllipsize(TextUtils.TruncateAt.END);
    // Tapping either field focuses it and opens the keyboard; the shared focus listener then
    // decides which list is visible.
    queryView.setOnClickListener(queryClickListener);
    queryView.setOnFocusChangeListener(focusChangeListener);

    // Hiding the field only removes it from the layout; onResume still subscribes to its text
    // changes.
    locationView.setVisibility(hideLocationChange ? View.GONE : View.VISIBLE);
    locationView.setLeftIcon(R.drawable.ic_compass_white);
    locationView.setClearClickListener(clearClickListener);
    locationView.setTextColorResource(android.R.color.white);
    locationView.setHint(getString(R.string.near_me));
    locationView.setOnClickListener(locationClickListener);
    locationView.setOnFocusChangeListener(focusChangeListener);

    attributionView = findViewById(R.id.flAttribution);

    // Set before onResume subscribes; RxBinding's text change stream emits the current text on
    // subscription, so the initial query is searched once the pipelines start.
    if (!TextUtils.isEmpty(queryText)) {
      queryView.setText(queryText);
    }
    ImageView attributionImageView = (ImageView) findViewById(R.id.ivAttribution);
    attributionImageView.setColorFilter(
        new PorterDuffColorFilter(getResources().getColor(R.color.fsq_dark_grey), PorterDuff.Mode.SRC_ATOP));
  }

  /**
   * Pipelines are built here rather than in onCreate so that each pause and resume pair tears them
   * down and rebuilds them.
   */
  @Override protected void onResume() {
    super.onResume();
    subscribeToSearchInputs();
    subscribeToLocation();
  }

  @Override protected void onPause() {
    super.onPause();
    // CompositeSubscription.clear unsubscribes its members but leaves the composite usable, unlike
    // unsubscribe, so the same instances can take new subscriptions on the next resume.
    searchSubscriptions.clear();
    locationSubscriptions.clear();
  }

  private void subscribeToSearchInputs() {
    // build and subscribe to venue search and suggestion queries
    Observable<TextViewTextChangeEvent> queryObservable = RxTextView.textChangeEvents(queryView.getEditText()).share();
    // A batch closes each time debounce fires, after 100 ms without a change; typing "caf" with 60
    // ms gaps gives one batch of all three events, and only the last is used.
    Subscription venueSearchSubscription =
        queryObservable.buffer(queryObservable.debounce(100, TimeUnit.MILLISECONDS)) // merge events happening at the same time
            .filter(new Func1<List<TextViewTextChangeEvent>, Boolean>() {
              @Override public Boolean call(List<TextViewTextChangeEvent> textViewTextChangeEvents) {
                return textViewTextChangeEvents != null &&
                    textViewTextChangeEvents.size() > 0; // need at least one event for getting the last if not empty
              }
            })
            .observeOn(Schedulers.io())
            .switchMap(new Func1<List<TextViewTextChangeEvent>, Observable<ApiResponse<VenueSearch>>>() {
              // switchMap drops the previous request when a newer batch arrives, so a slow older
              // response can never replace results for newer text.
              @Override public Observable<ApiResponse<VenueSearch>> call(List<TextViewTextChangeEvent> textViewTextChangeEvents) {
                // get the last event for the query
                TextViewTextChangeEvent event = textViewTextChangeEvents.get(textViewTextChangeEvents.size() - 1);
                // Written on the io thread so that buildVenueSearchRequest, also called from the
                // location pipeline and refreshNearbyVenues, uses the latest query.
                queryText = event.text().toString();
                // Example lengths: "" replays the cache or runs a full venue search with an empty
                // query, "ca" replays the cache or emits nothing, and "caf" or longer asks for
                // suggestions.
                if (TextUtils.isEmpty(event.text())) {
                  // empty search, return the last result or search again
                  return lastVenueSearch != null ? Observable.just(lastVenueSearch) : RequestExecutor.get().submit(buildVenueSearchRequest());
                } else if (event.text().length() > 2) {
                  // do venue suggestions search
                  return RequestExecutor.get().submit(buildSuggestRequest(event.text().toString()));
                } else if (lastVenueSearch != null) {
                  // return last searched results
                  return Observable.just(lastVenueSearch);
                } else {
                  // query too short and nothing cached
                  return Observable.empty();
                }
              }
            })
            .map(new Func1<ApiResponse<VenueSearch>, List<Venue>>() {
              // A missing result maps to null, which setVenues turns into an empty list plus any
              // private row; unlike venueSearchMapper, this map updates neither the cache nor
              // requestId.
              @Override public List<Venue> call(ApiResponse<VenueSearch> response) {
                if (response.getResult() != null) {
                  return response.getResult().getVenues();
                }
                return null;
              }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(placesAdapter);

    // build and subscribe to geocode search queries
    Observable<TextViewTextChangeEvent> locationObservable =
        RxTextView.textChangeEvents(locationView.getEditText()).share();
    // Same batching scheme as the query field, with a 150 ms quiet period.
    Subscription geocodeSearchSubscription = locationObservable
        .buffer(locationObservable.debounce(150, TimeUnit.MILLISECONDS)) // merge events happening at the same time
        .filter(new Func1<List<TextViewTextChangeEvent>, Boolean>() {
          @Override public Boolean call(List<TextViewTextChangeEvent> textViewTextChangeEvents) {
            return textViewTextChangeEvents != null &&
                textViewTextChangeEvents.size() > 0; // need at least one event for getting the last if not empty
          }
        })
        .observeOn(Schedulers.io())
        .switchMap(new Func1<List<TextViewTextChangeEvent>, Observable<ApiResponse<FoursquareGeocodeResponse>>>() {
          @Override public Observable<ApiResponse<FoursquareGeocodeResponse>> call(
              List<TextViewTextChangeEvent> textViewTextChangeEvents) {
            // get the last event for the query
            TextViewTextChangeEvent event = textViewTextChangeEvents.get(textViewTextChangeEvents.size() - 1);
            // One character or less, for example "a", emits null, which maps to a null list and
            // empties the geolocations adapter; "ab" goes on to a geocode search.
            if (TextUtils.isEmpty(event.text()) || event.text().length() <= 1) {
              // text is empty or too short, so clear the results
              return Observable.just(null);
            } else if (nearLocation != null && nearLocation.getFeature().getDisplayName().equals(event.text().toString())) {
              // if query is the same as the chosen location, then ignore it
              return Observable.empty();
            } else {
              // do geocode search
              return RequestExecutor.get().submit(buildGeocodeRequest(event.text().toString(), LocationProvider.getLastLocation(), 5));
            }
          }
        })
        .map(new Func1<ApiResponse<FoursquareGeocodeResponse>, List<GeocoderLocation>>() {
          @Override public List<GeocoderLocation> call(ApiResponse<FoursquareGeocodeResponse> response) {
            // A null response is expected here from the short-text branch above.
            if (response != null && response.getResult() != null) {
              return response.getResult().getGeocode().getInterpretations();
            }
            return null;
          }
        })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(geolocationsAdapter);

    // preserve suggestion subscription so we can unsubscribe during onPause
    locationSubscriptions.add(geocodeSearchSubscription);
    locationSubscriptions.add(venueSearchSubscription);
  }

  /**
   * Live updates and the last known fix are merged; distinctUntilChanged drops repeats equal to
   * the previous value, and limit(2) completes after two distinct locations, so a last-known fix
   * followed by one live fix gives two searches and later updates are ignored until the next
   * resume.
   */
  private void subscribeToLocation() {
    // get location updates and search venues near them
    Subscription locationSubscription =
        Observable.merge(LocationProvider.observeLocation(this, true), LocationProvider.observeLastKnownLocation(this))
            .observeOn(Schedulers.io())
            .distinctUntilChanged()
            .limit(2)
            .switchMap(new Func1<FoursquareLocation, Observable<ApiResponse<VenueSearch>>>() {
              @Override public Observable<ApiResponse<VenueSearch>> call(FoursquareLocation location) {
                // Starts a Wi-Fi scan once when allowed and none is running;
                // buildVenueSearchRequest later reads its wifiScan parameter.
                if (WifiScanner.canScan(PlacePicker.this) && !WifiScanner.get().isRunning()) {
                  WifiScanner.get().start(1);
                }
                // The emitted location only gates the request; buildVenueSearchRequest itself
                // reads LocationProvider's last location, and only when no near location is
                // chosen.
                return location == null ? Observable.<ApiResponse<VenueSearch>>empty() : RequestExecutor.get().submit(buildVenueSearchRequest());
              }
            })
            .map(venueSearchMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(placesAdapter);
    searchSubscriptions.add(locationSubscription);
  }

  /**
   * Exactly one of the two lists is visible after each call.
   */
  private void setGeolocationsVisible(boolean isVisible) {
    if (isVisible) {
      placesRecyclerView.setVisibility(View.GONE);
      geolocationsRecyclerView.setVisibility(View.VISIBLE);
    } else {
      placesRecyclerView.setVisibility(View.VISIBLE);
      geolocationsRecyclerView.setVisibility(View.GONE);
    }
  }

  /** Actions and listeners **/
  private final View.OnClickListener locationClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      locationView.focusAndShowKeyboard();
    }
  };
  private final View.OnClickListener queryClickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      queryView.focusAndShowKeyboard();
    }
  };
  private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
    @Override public void onFocusChange(View v, boolean hasFocus) {
      // Both fields share this listener, so any focus change except the location edit text gaining
      // focus shows the places list again.
      setGeolocationsVisible(v == locationView.getEditText() && hasFocus);
    }
  };
  private final View.OnClickListener backClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      finish();
    }
  };
  private final View.OnClickListener clearClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // With no near location chosen there is nothing to reset, so no new search is sent.
      setGeolocationsVisible(false);
      if (nearLocation == null) return;
      nearLocation = null;
      refreshNearbyVenues();
    }
  };
  private PlacesRecyclerAdapter.PlaceClickListener placeClickListener = new PlacesRecyclerAdapter.PlaceClickListener() {
    @Override public void placeClicked(Venue venue, int position) {
      // Selection is reported before the result is set and the activity finishes.
      selectVenue(venue.getId());
      Intent data = new Intent();
      data.putExtra(EXTRA_PLACE, venue);
      setResult(PLACE_PICKED_RESULT_CODE, data);
      PlacePicker.this.finish();
    }
  };
  private GeolocationsRecyclerAdapter.GeolocationClickListener geolocationClickListener =
      new GeolocationsRecyclerAdapter.GeolocationClickListener() {
        @Override public void geoClicked(GeocoderLocation geocoderLocation, int position) {
          nearLocation = geocoderLocation;
          // The cached results belong to the previous area, so the cache is dropped before
          // searching again.
          lastVenueSearch = null;

          if (nearLocation != null) {
            locationView.setText(nearLocation.getFeature().getDisplayName());
          } else {
            // A null entry is the near me row; clearing the text makes the geocode pipeline empty
            // the suggestion list.
            locationView.setText("");
          }
          // Dropping focus from the query field lets the shared focus listener show the places
          // list again.
          queryView.releaseFocus();
          refreshNearbyVenues();
        }
      };

  /**
   * Reads queryText and nearLocation at call time: with a chosen area it sends nearGeoId and
   * passes null to addLocation, otherwise it sends the device's last location; it asks for at most
   * 20 venues with a checkin intent and the current Wi-Fi scan data.
   */
  private ApiRequest buildVenueSearchRequest() {
    return new ApiRequest.Builder().setPath("/venues/search")
        .addParam("limit", String.valueOf(20))
        .addParam("query", queryText)
        .addParam(nearLocation != null, "nearGeoId", nearLocation == null ? null : nearLocation.getFeature().getId())
        .addLocation(nearLocation == null ? LocationProvider.getLastLocation() : null)
        .addParam("wifiScan", WifiScanner.get().getWifiScanParam())
        .addParam("intent","checkin")
        .setAuthenticated(true)
        .setResponseType(VenueSearch.class)
        .build();
  }

  /**
   * Uses the same area and location rules as the venue search but sends no Wi-Fi or intent
   * parameters; used only for queries of three or more characters.
   */
  private ApiRequest buildSuggestRequest(String query) {
    return new ApiRequest.Builder().setPath("/venues/suggestcompletion")
        .addParam("limit", String.valueOf(20))
        .addParam("query", query)
        .addParam(nearLocation != null, "nearGeoId", nearLocation == null ? null : nearLocation.getFeature().getId())
        .addLocation(nearLocation == null ? LocationProvider.getLastLocation() : null)
        .setAuthenticated(true)
        .setResponseType(VenueSearch.class)
        .build();
  }

  private ApiRequest buildGeocodeRequest(String query, FoursquareLocation location,
      int maxInterpretations) {
    // The location is passed exactly as given, and autocomplete is on because the query is partial
    // typed text.
    return new ApiRequest.Builder().setResponseType(FoursquareGeocodeResponse.class)
        .setPath("/geo/geocode")
        .addParam("query", query)
        .addParam("autocomplete", "true")
        .addParam("maxInterpretations", String.valueOf(maxInterpretations))
        .addLocation(location)
        .setAuthenticated(true)
        .build();
  }

  private Func1<ApiResponse<VenueSearch>, List<Venue>> venueSearchMapper = new Func1<ApiResponse<VenueSearch>, List<Venue>>() {
    // The only mapper that caches: on a non-null result it stores the response and its request id,
    // so short queries replay it and selectVenue can report it; a null response or result returns
    // null and leaves both untouched.
    @Override public List<Venue> call(ApiResponse<VenueSearch> response) {
      if (response != null && response.getResult() != null) {
        lastVenueSearch = response;
        requestId = response.getMeta().getRequestId();
        return response.getResult().getVenues();
      }
      return null;
    }
  };

  /**
   * The request is built on the calling thread with the current query and area; subscription and
   * the network call happen on the io scheduler.
   */
  private void refreshNearbyVenues() {
    // cancelled in onPause with the other searches, which onResume starts again
    searchSubscriptions.add(RequestExecutor.get().submit(buildVenueSearchRequest())
        .map(venueSearchMapper)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(placesAdapter));
  }

  /**
   * Returns ANDROID_ID from secure settings, or null when reading it throws.
   */
  public static String getAndroidId(Context context) {
    try {
      return Settings.Secure.getString(context.getContentResolver(),
          Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      return null;
    }
  }

  private void selectVenue(String venueId) {
    if(venueId=="private") {
      // don't select anything if someone chooses the private venueId
      return;
    }

    // With a null ANDROID_ID the concatenation below writes the text "null" into that slot.
    String androidId = getAndroidId(this);
    String secret = ApiConfig.get().getConsumerSecret();

    // Signed message is id, venue id and seconds, comma separated; for example "abc,v1,1000" for
    // device "abc", venue "v1" at 1000 seconds.
    String message = androidId+","+venueId+","+ TimeUtil.currentTimeSeconds();
    String sig = null;
    try {
      // HMAC-SHA1 keyed by the consumer secret; on either exception or an empty signature nothing
      // is reported, but placeClicked still returns the venue.
      sig = SignatureUtil.hmacSha1(secret,message);
    } catch (NoSuchAlgorithmException e) {
      return;
    } catch (InvalidKeyException e) {
      return;
    }

    if(TextUtils.isEmpty(sig)) {
      return;
    }

    // Sent to the chosen venue's select path with the request id of the last cached venue search,
    // the signature and the advertiser id.
    ApiRequest request =
        new ApiRequest.Builder().setPath("/venues/" + venueId + "/select")
            .setResponseType(Empty.class)
            .setAuthenticated(true)
            .addParam("type","currentLocation")
            .addParam("requestId",requestId)
            .addParam("visitSignature",sig)
            .addParam("did", PlacePickerSdk.get().getAdvertiserId())
            .build();
    // Handed to the executor's queue; nothing here observes the result, so the activity can finish
    // right after.
    RequestExecutor.get().enqueue(request);
  }

  /** Scrolling to show/hide the attribution view **/
  private boolean isAttributionHidden() {
    // Hidden means slid past half its height; with height 40 a translation of 25 counts as hidden,
    // since 25 > 40 / 2 = 20.
    return attributionView.getTranslationY() > attributionView.getHeight() / 2;
  }

  /**
   * While the list is dragged or settling, the attribution view slides with the scroll; when
   * scrolling stops it snaps fully in or out.
   */
  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    // Last state from onScrollStateChanged; onScrolled moves the view only when this is dragging
    // or settling.
    private int scrollState;
    private float newTranslation;

    @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      super.onScrollStateChanged(recyclerView, newState);
      scrollState = newState;
      switch (scrollState) {
        case RecyclerView.SCROLL_STATE_IDLE:
          if (isListAtTop()) {
            // At the top of the list the view is shown at once, with zero duration.
            attributionView.animate()
                .setDuration(0L)
                .setInterpolator(interpolator)
                .translationY(0)
                .start();
          } else if (isAttributionHidden()) {
            // Past the halfway mark it finishes sliding out over 100 ms; otherwise the branch
            // below brings it back in.
            attributionView.animate()
                .setDuration(100L)
                .setInterpolator(interpolator)
                .translationY(attributionView.getHeight())
                .start();
          } else {
            attributionView.animate()
                .setDuration(100L)
                .setInterpolator(interpolator)
                .translationY(0)
                .start();
          }
          break;
      }
    }

    @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
      super.onScrolled(recyclerView, dx, dy);

      final int height = attributionView.getHeight();
      // Positive dy moves the view down and out; with height 48 and translation 40, dy 20 gives
      // 60, clamped to 48, and dy -50 gives -10, clamped to 0.
      newTranslation = attributionView.getTranslationY() + dy;

      switch (scrollState) {
        case RecyclerView.SCROLL_STATE_DRAGGING:
        case RecyclerView.SCROLL_STATE_SETTLING:
          // keep the attribution view between fully shown and fully hidden
          if (newTranslation > height) {
            newTranslation = height;
          } else if (newTranslation < 0) {
            newTranslation = 0;
          }
          attributionView.setTranslationY(newTranslation);
          break;
      }
    }

    private boolean isListAtTop() {
      if (layoutManager != null) {
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        // An empty list or no fully visible row reports NO_POSITION, which also counts as the top,
        // as does a missing layout manager.
        return position == 0 || position == RecyclerView.NO_POSITION;
      }
      return true;
    }
  };

  /**
   * Declared after scrollListener but read only when scroll callbacks fire, after construction, so
   * it is set by then.
   */
  private final DecelerateInterpolator interpolator = new DecelerateInterpolator();

  /** ViewHolders and Adapters for RecyclerView **/
  private static class PlacesRecyclerAdapter extends RecyclerView.Adapter<PlaceViewHolder> implements
      Action1<List<Venue>> {
    public interface PlaceClickListener {
      void placeClicked(Venue venue, int position);
    }

    /**
     * Built once and applied to every category icon in the dark grey tint.
     */
    private final PorterDuffColorFilter colorFilter;

    private final Context context;
    private final PlaceClickListener clickListener;
    private List<Venue> venues;
    private final boolean showPrivateOption;

    public PlacesRecyclerAdapter(Context context, PlaceClickListener clickListener, boolean showPrivateOption) {
      super();
      this.context = context;
      this.clickListener = clickListener;
      this.showPrivateOption = showPrivateOption;
      this.colorFilter =
          new PorterDuffColorFilter(context.getResources().getColor(R.color.fsq_dark_grey), PorterDuff.Mode.SRC_ATOP);
    }

    public void setVenues(List<Venue> venues) {
      // The incoming list is copied so the private row insert never changes the caller's list; for
      // example, three venues with the option on give four rows, with the private row at index 0.
      this.venues = venues == null ? null : new ArrayList<>(venues);
      if (this.venues == null) {
        this.venues = new ArrayList<>();
      }
      // The private row is inserted at index 0 of a copy of the list it was given after every
      // update, so it always comes first, once, and real venues move down by one position.
      if(showPrivateOption){
        Venue privateVenue = new Venue();
        privateVenue.setName("Private/Unlisted Place");
        privateVenue.setId("private");
        this.venues.add(0,privateVenue);
      }
      notifyDataSetChanged();
    }

    @Override public void call(List<Venue> venues) {
      setVenues(venues);
    }

    @Override public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_place, parent, false);
      return new PlaceViewHolder(itemView);
    }

    /**
     * The click handler looks up the venue by the position captured at bind time.
     */
    @Override public void onBindViewHolder(PlaceViewHolder holder, final int position) {
      final Venue venue = venues.get(position);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickListener.placeClicked(venues.get(position), position);
        }
      });
      holder.nameView.setText(venue.getName());
      if (venue.getPrimaryCategory() != null) {
        holder.categoryView.setVisibility(View.VISIBLE);
        holder.categoryView.setText(venue.getPrimaryCategory().getShortName());
      } else {
        holder.categoryView.setVisibility(View.GONE);
      }

      Photo categoryIcon = null;
      if (venue.getPrimaryCategory() != null) {
        categoryIcon = venue.getPrimaryCategory().getImage();
      }

      // Icons load only when the SDK has an image loader; the URL asks for a 48 dp square in
      // pixels.
      if (categoryIcon != null && PlacePickerSdk.get().getImageLoader() != null) {
        String photoUrl =
            VenueFormat.getPhotoUrl(VenueFormat.dpToPx(48), VenueFormat.dpToPx(48), categoryIcon);
        PlacePickerSdk.get().getImageLoader().loadImage(holder.itemView.getContext(), holder.iconView, photoUrl);
      }
      holder.iconView.setColorFilter(colorFilter);

      String distance = VenueFormat.getDistanceText(venue, context);
      // Distance text wins; the address is used only when distance is empty and the address is
      // not, otherwise the possibly empty distance is shown.
      if (TextUtils.isEmpty(distance) && !TextUtils.isEmpty(venue.getLocation().getAddress())) {
        holder.distanceView.setText(venue.getLocation().getAddress());
      } else {
        holder.distanceView.setText(distance);
      }
    }

    @Override public int getItemCount() {
      // Null venues mean zero rows; setVenues always leaves a list, so this matters only before
      // the first update.
      return venues != null ? venues.size() : 0;
    }
  }

  /**
   * Caches the row's child views so binding does not search the layout again.
   */
  private static class PlaceViewHolder extends RecyclerView.ViewHolder {
    public final TextView nameView;
    public final TextView categoryView;
    public final TextView distanceView;
    public final ImageView iconView;

    public PlaceViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.fsq_place_name);
      distanceView = (TextView) itemView.findViewById(R.id.fsq_place_distance);
      categoryView = (TextView) itemView.findViewById(R.id.fsq_category_name);
      iconView = (ImageView) itemView.findViewById(R.id.fsq_category_icon);
    }
  }

  /**
   * Shows geocode interpretations from the location pipeline; it keeps the given list without
   * copying, and a null list shows no rows.
   */
  private static class GeolocationsRecyclerAdapter extends RecyclerView.Adapter<GeoViewHolder>
      implements Action1<List<GeocoderLocation>> {
    public interface GeolocationClickListener {
      void geoClicked(GeocoderLocation geocoderLocation, int position);
    }

    private final Context context;
    private final GeolocationClickListener clickListener;
    private List<GeocoderLocation> geocoderLocations;

    public GeolocationsRecyclerAdapter(Context context, GeolocationClickListener clickListener) {
      super();
      this.context = context;
      this.clickListener = clickListener;
    }

    public void setGeocoderLocations(List<GeocoderLocation> geocoderLocations) {
      this.geocoderLocations = geocoderLocations;
      notifyDataSetChanged();
    }

    @Override public void call(List<GeocoderLocation> geocoderLocations) {
      setGeocoderLocations(geocoderLocations);
    }

    @Override public GeoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View itemView = LayoutInflater.from(context).inflate(R.layout.list_item_geo, parent, false);
      return new GeoViewHolder(itemView);
    }

    @Override public void onBindViewHolder(GeoViewHolder holder, final int position) {
      final GeocoderLocation geocoderLocation = geocoderLocations.get(position);

      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          clickListener.geoClicked(geocoderLocations.get(position), position);
        }
      });
      // A null entry renders as the near me label, and clicking it passes null to geoClicked.
      if (geocoderLocation == null) {
        holder.nameView.setText(holder.itemView.getContext().getString(R.string.near_me));
      } else {
        holder.nameView.setText(geocoderLocation.getFeature().getDisplayName());
      }
    }

    @Override public int getItemCount() {
      return geocoderLocations != null ? geocoderLocations.size() : 0;
    }
  }

  /**
   * Caches the single name view of a geolocation row.
   */
  private static class GeoViewHolder extends RecyclerView.ViewHolder {
    public TextView nameView;

    public GeoViewHolder(View itemView) {
      super(itemView);
      nameView = (TextView) itemView.findViewById(R.id.tvGeoname);
    }
  }
}
