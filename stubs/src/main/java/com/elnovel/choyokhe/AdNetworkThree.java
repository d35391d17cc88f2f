// Stand-in for a third-party ad SDK wrapper (ad network three); no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never available: AdNetwork's defaults. */
public final class AdNetworkThree extends AdNetwork {}
