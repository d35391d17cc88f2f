// Stand-in for a third-party ad SDK wrapper (ad network eleven); no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never available: AdNetwork's defaults. */
public final class AdNetworkEleven extends AdNetwork {}
