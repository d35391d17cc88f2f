// Stand-in for the LeadBolt ad SDK wrapper; no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never-available stand-in; see StandInAdNetwork. */
public final class LeadBoltAdNetwork extends StandInAdNetwork {}
