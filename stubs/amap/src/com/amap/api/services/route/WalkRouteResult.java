/* Stand-in (stubs/amap) for AMap's WalkRouteResult; only driving routes are asked for here. */
package com.amap.api.services.route;

public class WalkRouteResult {
}
