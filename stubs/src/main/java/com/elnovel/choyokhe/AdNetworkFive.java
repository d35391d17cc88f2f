// Stand-in for a third-party ad SDK wrapper (ad network five); no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never available: AdNetwork's defaults. */
public final class AdNetworkFive extends AdNetwork {}
