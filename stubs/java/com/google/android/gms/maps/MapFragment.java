// Stand-in for Google Play services maps (MapFragment): a framework Fragment, for a layout's
// <fragment> tag or code, whose view is a plain pale area (no map is drawn) and whose getMap()
// is its stand-in GoogleMap.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	public MapFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = new View(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		return view;
	}

	/**
	 * This stub never returns null here, whereas the SDK's getMap can return null before the map
	 * is ready.
	 */
	public GoogleMap getMap() {
		return map;
	}
}
