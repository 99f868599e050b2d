// Stand-in for Google Play services (com.google.android.gms, not usable here): names a service a
// client asks for. The stand-in services need no set-up, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api {
}
