/*
 * Wraps the Android LocationManager and Geocoder to get device fixes and to turn coordinates and
 * search text into addresses, map markers and labels. updateLocation first refreshes the GPS and
 * network enabled flags through resetStatus, then registers one of two listeners. Those listeners
 * pass each fix to the callback stored by the latest updateLocation call. getLastKnownLocation and
 * stopMyLocation read the same flags, so they reflect only the last refresh or provider event. The
 * geocoding methods share one lazily created Geocoder, and getAddress falls back to an HTTP
 * geocoding request when the device geocoder gives nothing.
 */
package com.dalviza.avalable.location;

import android.content.Context;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocationServices {

	private final static String TAG = "LocationServices";
	/**
	 * Two minutes, 1000 * 60 * 2 = 120000 ms, passed as the minimum time between updates in every
	 * request this class makes.
	 */
	public static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 2; // 2 minute
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 20; // 20 meters

	private LocationManager locManager;
	private Context context;

	private boolean isGPSEnabled;
	private boolean isNetworkEnabled;
	/**
	 * Receives fixes from both listeners; each updateLocation call replaces it, and a null here
	 * lets the listeners run without reporting.
	 */
	private LocationCallback callback;
	/**
	 * Shared by search(String, int), which clears and refills this same instance and returns it,
	 * so a list kept from an earlier call changes with the next search.
	 */
	private List<MarkerOptions> markerList = new ArrayList<MarkerOptions>();
	/**
	 * Created lazily, either by initGeocoder with Locale.US or by updateLatestLocale with the
	 * locale field; whichever runs first decides the locale until updateLatestLocale replaces it.
	 */
	private Geocoder geocoder;
	/**
	 * Compared with the address country in updateLatestLocale; initGeocoder does not read it.
	 */
	private Locale locale = Locale.getDefault();

	public LocationServices(Context context) {
		this.context = context;
		// Both flags stay false until resetStatus runs, so a getLastKnownLocation call before any
		// update goes straight to the Criteria fallback.
		this.isGPSEnabled = false;
		this.isNetworkEnabled = false;
		this.locManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * If a provider query throws, the message is logged and that flag keeps its previous value.
	 */
	public void resetStatus() {
		
        try {
         this.isGPSEnabled = locManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch(Exception ex) {
          Log.d(TAG , "Is GPS Provider Enabled : "  + ex.getMessage());
        }
         // getting network status
        try {
         this.isNetworkEnabled = locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch(Exception ex) {
         Log.d(TAG , "Is Network Provider Enabled : "  + ex.getMessage());
        }
        
	}
	
	/**
	 * Also clears any callback set earlier, so fixes still arrive but reach no one.
	 */
	public void updateLocation() {
		updateLocation(null);
	}	

	/**
	 * GPS wins when both providers are enabled; the network listener is registered only when GPS
	 * is off. Each call replaces the callback for both listeners.
	 */
	public void updateLocation(LocationCallback callback) {
		Log.d(TAG, "updateLocation");
		this.callback = callback;
		resetStatus();
		if (this.isGPSEnabled){
			// Both requestLocationUpdates without a Looper argument and new Handler() bind to the
			// calling thread's Looper, so this must run on a thread that has one.
			locManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListenerGPS);
		
			// GPS updates stop 30 * 1000 ms after each call; the removal also cancels any
			// re-registration that onProviderEnabled made within that window.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					locManager.removeUpdates(locationListenerGPS);
				}
			}, 30 * 1000);
			
		}else if (this.isNetworkEnabled){
			// No timer for network updates: the network listener removes itself after its first
			// fix.
			locManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListenerNetwork);
		}
		Log.d(TAG, "updateLocation :isGPSEnabled=" + isGPSEnabled);
		Log.d(TAG, "updateLocation :isNetworkEnabled=" + isNetworkEnabled);
	}
	
	/**
	 * Removal follows the current flags; a GPS listener whose flag was cleared in onStatusChanged
	 * or onProviderDisabled already removed itself there.
	 */
	public void stopMyLocation(){
		if(this.isGPSEnabled){
			locManager.removeUpdates(locationListenerGPS);
		}
		if(this.isNetworkEnabled){
			locManager.removeUpdates(locationListenerNetwork);
		}
		Log.d(TAG, "stopMyLocation :isGPSEnabled=" + isGPSEnabled);
		Log.d(TAG, "stopMyLocation :isNetworkEnabled=" + isNetworkEnabled);
	} 
	
	/**
	 * Uses the flags as last refreshed and does not call resetStatus itself.
	 */
	public Location getLastKnownLocation(){
		Location gps_loc = null , net_loc = null , finalLoc = null;
		Log.d(TAG, "getLastKnownLocation");
		Log.d(TAG, "GPS : " + this.isGPSEnabled);
		Log.d(TAG, "NETWORK : " + this.isNetworkEnabled);
		if(this.isGPSEnabled)
				gps_loc = this.locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(this.isNetworkEnabled)
		  net_loc = this.locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		Log.d(TAG, "GPS : " + gps_loc);
		Log.d(TAG, "NETWORK : " + net_loc);
      // Example: a GPS fix at time 1000 and a network fix at time 2000 yields the network fix;
      // equal times also yield the network fix.
      if(gps_loc != null && net_loc != null){
        // prefer the more recent fix
        if(gps_loc.getTime() > net_loc.getTime())  
            finalLoc = gps_loc;    
        else  
            finalLoc = net_loc;
      }else {
			if(gps_loc != null){
				finalLoc = gps_loc;
			}else if(net_loc != null){
				finalLoc = net_loc;
			}else {
				// Neither provider had a fix, so ask for the best enabled provider with fine
				// accuracy and no cost and take its last fix; if no provider is named, null is
				// returned.
				Criteria crit = new Criteria();   
				crit.setAccuracy(Criteria.ACCURACY_FINE);   
				crit.setCostAllowed(false);
				String provider = this.locManager.getBestProvider(crit,true);   
				if (!Utils.empty(provider)) {  
					finalLoc = this.locManager.getLastKnownLocation(provider); 
				}
			}  
      }
      return finalLoc;
	}

	/**
	 * Keeps delivering fixes until the 30 s timer, stopMyLocation or a provider event removes it,
	 * and keeps isGPSEnabled in step with provider changes.
	 */
	LocationListener locationListenerGPS = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// A provider that is out of service or temporarily unavailable stops GPS updates and
			// clears the flag until onProviderEnabled or resetStatus sets it again.
			if (status == LocationProvider.OUT_OF_SERVICE
					|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				locManager.removeUpdates(locationListenerGPS);
				isGPSEnabled = false;
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			isGPSEnabled = true;
			Log.d(TAG, "onProviderEnabled : GPS");
			
			// This re-registration sets no 30 s timer of its own.
			locManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER,
					MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListenerGPS);
			
		}

		@Override
		public void onProviderDisabled(String provider) {
			isGPSEnabled = false;
			locManager.removeUpdates(locationListenerGPS);
			Log.d(TAG, "onProviderDisabled :GPS");
			
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "onLocationChanged :GPS");
			if (callback != null) {
				callback.onUpdate(location);
			}
		}
	};

	/**
	 * One-shot, since onLocationChanged removes it; it sets isNetworkEnabled in onProviderEnabled
	 * but never clears it.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// A provider that is out of service or temporarily unavailable stops network updates
			// but leaves isNetworkEnabled as it was.
			if (status == LocationProvider.OUT_OF_SERVICE
					|| status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
				locManager.removeUpdates(locationListenerNetwork);
			}
		}

		@Override
		public void onProviderEnabled(String provider) {
			isNetworkEnabled = true;
			Log.d(TAG, "onProviderEnabled : NETWORK");
			locManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER,
					MIN_TIME_BW_UPDATES,
					MIN_DISTANCE_CHANGE_FOR_UPDATES,
					locationListenerNetwork);
		}

		@Override
		public void onProviderDisabled(String provider) {
			// isNetworkEnabled stays true here, so getLastKnownLocation may still query this
			// provider until resetStatus runs.
			locManager.removeUpdates(locationListenerNetwork);
			Log.d(TAG, "onProviderDisabled : NETWORK");
		}

		@Override
		public void onLocationChanged(Location location) {
			// Removing before reporting means each updateLocation call yields at most one network
			// fix.
			locManager.removeUpdates(locationListenerNetwork);
			Log.d(TAG, "onLocationChanged :Netword");
			if (callback != null) {
				callback.onUpdate(location);
			}
			
		}
	};

	public boolean isGPSEnabled() {
		return isGPSEnabled;
	}

	public boolean isNetworkEnabled() {
		return isNetworkEnabled;
	}

	public List<MarkerOptions> search(String keyword) {
		// Defaults to at most five results.
		return search(keyword, 5);
	}

	/**
	 * Builds one marker per geocoded address, titled by addressToString. An IOException comes from
	 * the lookup before anything is added, so failure returns an empty list, never null.
	 */
	public List<MarkerOptions> search(String keyword, int maxResults) {

		initGeocoder();

		markerList.clear();
		try {

			List<Address> addresses = geocoder.getFromLocationName(keyword,
					maxResults);

			if (addresses != null && !addresses.isEmpty()) {
				for (Address address : addresses) {

					LatLng currentLoc = new LatLng(address.getLatitude(),
							address.getLongitude());

					MarkerOptions opt = new MarkerOptions().position(currentLoc)
							.title(addressToString(address));

					markerList.add(opt);

				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Error in Search");
		}

		return markerList;

	}

	/**
	 * Returns null when the lookup throws or finds nothing, but returns an empty list when every
	 * result lacks both a first line and a feature name.
	 */
	public List<Address> searchAddress(String keyword, int maxResults) {

		initGeocoder();

		try {

			List<Address> addresses = geocoder.getFromLocationName(keyword,
					maxResults);

			String add1, feature;

			if (addresses != null && !addresses.isEmpty()) {

				List<Address> list = new ArrayList<Address>();

				for (Address address : addresses) {

					add1 = address.getAddressLine(0); // first address line

					feature = address.getFeatureName();

					// keep only addresses that have a first line or a feature name
					if (!Utils.empty(add1) || !Utils.empty(feature)) {
						list.add(address);
					}
				}

				return list;
			}
		} catch (IOException e) {
			Log.d(TAG, "Error in Search");
		}

		return null;

	}

	/**
	 * Asks the device geocoder for one result first. A thrown IOException and an empty answer both
	 * fall through to getAddressFromHTTP, so null means both sources gave nothing.
	 */
	public Address getAddress(double latitude, double longitude) {

		initGeocoder();
		Address address = null; 
		List<Address> list = null;
		try {
			list = geocoder.getFromLocation(latitude, longitude, 1);

			if (list != null && !list.isEmpty()) {
				address = list.get(0);
			}
		} catch (IOException e) {
			Log.e(TAG, "Geocoder = "  + e.getMessage());
		}
		
		if(address == null) {
			address  = getAddressFromHTTP(latitude, longitude);
		}


		return address;

	}
	
	/**
	 * The returned Address carries only locality, country name and country code. Any exception, a
	 * status other than OK or an empty result list leaves it null.
	 */
	public Address getAddressFromHTTP(double latitude, double longitude) {

		Log.i(TAG, "getAddressFromHTTP");
		// building the url to query google geocoder api
	    String googleUrl = "https://maps.googleapis.com/maps/api/geocode/json?sensor=true&language=EN&latlng=";
	    Address address = null;
	    String city = null;
				String countryName = null;
				String countryCode = null;
				int i, j;
				try {
					// Coordinates are appended as latitude,longitude with Java's default double
					// formatting, for example 48.85,2.35.
					googleUrl+=latitude;
					googleUrl+=","+longitude;
					
				// instanciating an HttpGet with our url
				HttpGet httpGet = new HttpGet(googleUrl);

				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				HttpEntity entity;
				JSONObject json = null;
				JSONObject jsonResult;
				
					// This blocking network call makes every caller, including getAddress and
					// updateLatestLocale, unsuitable for the main thread.
					response = client.execute(httpGet);
					entity = response.getEntity();
					String resp = EntityUtils.toString(entity);
					
					jsonResult = new JSONObject();
					json = new JSONObject(resp);
		            // The request could have failed. Let's check the status first
					String status = json.getString("status");
		            if ("OK".equalsIgnoreCase(status)) {
		              // Getting the first result
		                JSONArray results = json.getJSONArray("results");
		                if(results.length() > 0) {
		                final JSONObject result = results.getJSONObject(0);
		                // find the components typed sublocality or administrative_area_level_1
		                // for the city and country for the country
		                JSONArray addressComponents = result.getJSONArray("address_components");
		                // All components are scanned. Within each component the first matching
		                // type is taken, so a later sublocality or level-1 area overwrites city
		                // and the last one wins.
		                for (j = 0;j < addressComponents.length();j++) {
		                  JSONObject addressComponent = addressComponents.getJSONObject(j);
		                 JSONArray types = addressComponent.getJSONArray("types");
		                 for (i = 0; i< types.length();i++) {
		                  String type = types.getString(i);
		                  if ("sublocality".equals(type)) {
		                     city = addressComponent.getString("long_name");
		                    break;
		                  } else if ("administrative_area_level_1".equals(type)) {
		                      city = addressComponent.getString("long_name");
		                    break;
		                  } else if ("country".equals(type)) {
		                      countryName = addressComponent.getString("long_name");
		                      countryCode = addressComponent.getString("short_name");
		                    break;
		                  }
		           
		                  	// Reached only for types matching none of the three, since a match
		                  	// breaks first; it ends the type scan of this component only, not the
		                  	// component loop.
		                  	if(!Utils.empty(city, countryName)){
		                	  break;
		                  	}
		                }
		                if(!Utils.empty(city, countryName)){
		                	Locale locale = null;
		                	if(!Utils.empty(countryCode)){
		                		// Country-only locale: a short_name of FR gives empty language and
		                		// country FR.
		                		locale = new Locale("",countryCode);
		                	}else{
		                		locale =  Locale.US;
		                	}
		                	 
		                	address = new Address(locale);
		                	address.setLocality(city);
		                	address.setCountryName(countryName);
		                	address.setCountryCode(countryCode);
		                }

		                }
		                }
		             }
				} catch (Exception e) {
					Log.e(TAG, e);
				}

			return address;

	}
	
	private void initGeocoder(){
		if (geocoder == null) {
			// Always Locale.US here, whatever the locale field holds.
			geocoder = new Geocoder(context , Locale.US);
		}		
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}
	
	/**
	 * Reverse-geocodes the last known fix; when its country code differs from the current locale's
	 * country, a new Geocoder and locale are built from that code. Example: locale en_US and code
	 * DE give de_DE.
	 */
	public void updateLatestLocale(){
		try {
			Log.i(TAG, "initGeocoder =" + getLocale());
			if (geocoder == null) {
				geocoder = new Geocoder(context , getLocale());
			}
			final Location loc = getLastKnownLocation();
			if(loc != null){
				Log.i(TAG, "initGeocoder[getLastKnownLocation] =" + loc);
				Address address = getAddress(loc.getLatitude(), loc.getLongitude());
				if(address != null){
					Log.i(TAG, "initGeocoder[Address] =" + address.getLocale());
					if(!getLocale().getCountry().equals(address.getCountryCode())){
							// A null country code throws at toLowerCase and ends in the catch
							// below, leaving the geocoder and locale unchanged.
							Locale newLoc = new Locale(address.getCountryCode().toLowerCase(), address.getCountryCode());
							Log.i(TAG, "new Location=" + newLoc);
							geocoder = new Geocoder(context , newLoc);
							setLocale(newLoc);
					}
				}
			}
		} catch (Exception e) {
			Log.d(TAG, "Error in Search");
		}		
	}

	/**
	 * Returns a marker for the first reverse-geocoded address; the loop returns on its first
	 * element. Returns null when there is no result or on IOException.
	 */
	public MarkerOptions search(double latitude, double longitude) {

		initGeocoder();

		try {
			List<Address> addresses = geocoder
					.getFromLocation(latitude, longitude, 1);

			if (addresses != null && !addresses.isEmpty()) {
				for (Address address : addresses) {

					LatLng currentLoc = new LatLng(address.getLatitude(),
							address.getLongitude());

					MarkerOptions opt = new MarkerOptions().position(currentLoc)
							.title(addressToString(address));

					return opt;

				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Error in Search");
		}

		return null;

	}

	/**
	 * Same lookup as search(double, double), but returns only the addressToString label, or null.
	 */
	public String searchDescription(double latitude, double longitude) {

		initGeocoder();

		try {
			List<Address> addresses = geocoder
					.getFromLocation(latitude, longitude, 1);

			if (addresses != null && !addresses.isEmpty()) {
				for (Address address : addresses) {

				return addressToString(address);
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "Error in Search");
		}

		return null;

	}

	private String addressToString(Address address) {

		Log.d(TAG, address.toString());

		String s;

		// Up to the first three address lines that exist. A max index of -1 means no line, so the
		// feature name and thoroughfare are used instead.
		if (address.getMaxAddressLineIndex() >= 0) {
			s = address.getAddressLine(0);
			for (int i = 1; i <= Math.min(address.getMaxAddressLineIndex(), 2); i++)
				s += ", " + address.getAddressLine(i);
		} else {
			s = address.getFeatureName() + ", " + address.getThoroughfare();
		}

		return s;
	}

}
