/*
 * Starts location updates from both the GPS and network providers and passes every fix to
 * DataService.updatePos. getLocation clears the shared position fields, creates the
 * LocationManager on first use, and registers both listeners when fine or coarse location
 * permission is granted. When the GPS listener gets a fix while DataService.isAcurate is false, it
 * unregisters the network listener and sets the flag, so later fixes come from GPS.
 */
package com.melrevio.taxi133shaherkord;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

    public class MyLocation {
        Context cn;

        /**
         * Returns true whether or not updates were registered; DataService.locating, set only when
         * a permission check passes, shows whether tracking started. Zeroing lat, lng and speed
         * first clears coordinates left from an earlier call before new fixes arrive.
         */
        public boolean getLocation(Context cn1){
            cn=cn1;
            DataService.lat=0.0;
            DataService.lng=0.0;
            DataService.speed=0.0;

            // Kept in a field so later calls reuse the same manager, and so the GPS listener can
            // unregister the network one.
            if(lm==null)
                lm = (LocationManager) cn.getSystemService(Context.LOCATION_SERVICE);
            if (ActivityCompat.checkSelfPermission(cn, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // A minimum time and distance of 0 ask for every update the provider produces.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                DataService.locating=true;
            }
            else if(ActivityCompat.checkSelfPermission(cn, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                DataService.locating=true;
            }

            return true;
        }

        LocationManager lm;
        LocationListener locationListenerGps = new LocationListener() {
            public void onLocationChanged(Location location) {
                DataService.updatePos(location);
                // The flag makes the network listener's removal happen at most once while
                // isAcurate stays true; getLocation does not clear it.
                if(!DataService.isAcurate && lm != null){
                    lm.removeUpdates(locationListenerNetwork);
                    DataService.isAcurate = true;
                }
            }
            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };
        /**
         * Feeds the same update path as GPS until the GPS listener unregisters it.
         */
        LocationListener locationListenerNetwork = new LocationListener() {
            public void onLocationChanged(Location location) {
                DataService.updatePos(location);
            }
            public void onProviderDisabled(String provider) {}
            public void onProviderEnabled(String provider) {}
            public void onStatusChanged(String provider, int status, Bundle extras) {}
        };


    }
