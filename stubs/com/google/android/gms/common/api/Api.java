// Stand-in for Google Play services' Api: a token naming an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public class Api {
}
