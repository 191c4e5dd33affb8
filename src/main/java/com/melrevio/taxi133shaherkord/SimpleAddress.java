/*
 * Plain holder for one address text with its latitude and longitude.
 */
package com.melrevio.taxi133shaherkord;

class SimpleAddress {
    String address;
    double lat;
    double lng;

}
