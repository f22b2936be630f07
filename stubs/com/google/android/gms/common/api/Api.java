/* Stand-in for Google Play services' Api (play-services-base; see GoogleApiClient): the API a client
 * is built with. */
package com.google.android.gms.common.api;

public class Api {

    public Api() {
    }
}
