// Stand-in for Google Play services' com.google.android.gms.common.api.Api (Play services, not rebuilt): names an API to add to a client.
package com.google.android.gms.common.api;

public final class Api {
}
