// Stand-in for the LeadBolt ad SDK wrapper; no ad is fetched or shown.
package com.elnovel.choyokhe;

/** Never available: AdNetwork's defaults. */
public final class LeadBoltAdNetwork extends AdNetwork {}
