/*
 * Holds a name paired with a latitude and longitude.
 */
package com.melrevio.taxi133shaherkord;

public class MyAddress {
        String name;
        double lat;
        double lng;
    }
