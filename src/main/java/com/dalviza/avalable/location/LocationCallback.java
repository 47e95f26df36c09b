/*
 * Interface that receives each location fix delivered by LocationServices.
 */
package com.dalviza.avalable.location;

import android.location.Location;

public interface LocationCallback {

	public void onUpdate(Location loc);

}
