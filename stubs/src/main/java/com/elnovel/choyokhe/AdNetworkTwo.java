// Stand-in for a third-party ad SDK wrapper (ad network two); no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never-available stand-in; see StandInAdNetwork. */
public final class AdNetworkTwo extends StandInAdNetwork {}
