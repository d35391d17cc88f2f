// Stand-in for a third-party ad SDK wrapper (ad network seven); no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never available: AdNetwork's defaults. */
public final class AdNetworkSeven extends AdNetwork {}
