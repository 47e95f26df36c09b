/*
 * Fills a request parameter map with the user's coordinates, country and locale code. It prefers
 * the reverse-geocoded address of the last known location and falls back to the application's
 * locale. One shared instance exists, and getHelper rebinds its application on each call.
 */
package com.dalviza.avalable.helper;

import android.location.Address;
import android.location.Location;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.utils.Utils;

import java.util.Map;

public class ParamsHelper {
	 
	static ParamsHelper helper = new ParamsHelper();
    AvalableApplication APP = null;
    
    public static ParamsHelper getHelper(AvalableApplication APP) {
    	helper.APP = APP;
    	return helper;
    }
    
    private ParamsHelper() {
    }
    
    
	public Map<String, String> getUserCountryParams(Map<String, String> map) {
		String country = null;
		String localeCode = null;
		Location location = APP.getLocationServices().getLastKnownLocation();
		if (location != null) {
			Address address = APP.getLocationServices().getAddress(location.getLatitude(), location.getLongitude());
			map.put("user_latitude", ""+location.getLatitude());
			map.put("user_longtitude", ""+location.getLongitude());
			if (address != null) {
				country = address.getCountryCode();
				localeCode = address.getCountryCode();
				map.put("user_country", country);
			}
		}
		
		// Also covers a missing location or address. user_locale gets the address country code in
		// upper case, else the locale's three-letter ISO country.
		if (Utils.empty(country)) {
			map.put("user_country", APP.getLocale().getCountry());
		}
		map.put("user_locale", Utils.empty(localeCode) ? APP.getLocale().getISO3Country() : localeCode.toUpperCase());
		return map;
		
	}
   
    

}
