/*
 * Keeps one static slot per ad network, fans Activity lifecycle events out to whichever slots are
 * filled, and picks the next fallback network when asked. resumeNetworks, pauseNetworks and
 * destroyNetworks walk the same fixed order of fourteen fields and skip nulls. All state is
 * static, so every instance shares the networks and currentFallbackIndex. resetFallbackIndex
 * rewinds that index, and loadNextFallback advances it before scanning. A chosen network is
 * registered with this manager as its fallback listener, then asked to show inside a container
 * found under the given layout.
 */
package com.elnovel.choyokhe;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements AdFallbackListener {
	/**
	 * Network instances stay null until assigned, and the lifecycle methods skip null slots, so a
	 * network gets callbacks only once it is stored here.
	 */
	private static AdNetworkOne networkOne;
	private static AdNetworkTwo networkTwo;
	private static AdNetworkThree networkThree;
	private static NoOpAdNetworkFour networkFour;
	private static AdNetworkFive networkFive;
	private static LeadBoltAdNetwork leadBoltNetwork;
	private static AdNetworkSeven networkSeven;
	private static NoOpAdNetworkEight networkEight;
	private static AdNetworkNine networkNine;
	private static NoOpAdNetworkTen networkTen;
	private static AdNetworkEleven networkEleven;
	private static NoOpAdNetworkTwelve networkTwelve;
	private static NoOpAdNetworkThirteen networkThirteen;
	private static AdNetworkFourteen networkFourteen;
	/**
	 * Shared position in the fallback scan: each loadNextFallback call with a non-null layout
	 * pre-increments it, and resetFallbackIndex sets it back to 0.
	 */
	private static int currentFallbackIndex = 0;
	private static boolean initialized = false;
	private static final boolean debugEnabled = false;
	@SuppressWarnings("unused")
	private static final boolean verboseEnabled = false;

	/**
	 * Every banner and interstitial index starts at -1 except leadBoltBannerIndex, which starts at
	 * 0.
	 */
	private static int networkOneBannerIndex = -1;
	private static int networkTwoBannerIndex = -1;
	private static int networkThreeBannerIndex = -1;
	private static int networkFourBannerIndex = -1;
	private static int networkFiveBannerIndex = -1;
	private static int leadBoltBannerIndex = 0;
	private static int networkSevenBannerIndex = -1;
	private static int networkEightBannerIndex = -1;
	private static int networkNineBannerIndex = -1;
	private static int networkTenBannerIndex = -1;
	private static int networkElevenBannerIndex = -1;
	private static int networkTwelveBannerIndex = -1;
	private static int networkThirteenBannerIndex = -1;
	private static int networkFourteenBannerIndex = -1;
	private static int networkOneInterstitialIndex = -1;
	private static int networkTwoInterstitialIndex = -1;
	private static int networkThreeInterstitialIndex = -1;
	private static int networkFourInterstitialIndex = -1;
	private static int networkFiveInterstitialIndex = -1;
	private static int leadBoltInterstitialIndex = -1;
	private static int networkSevenInterstitialIndex = -1;
	private static int networkEightInterstitialIndex = -1;
	private static int networkNineInterstitialIndex = -1;
	private static int networkTenInterstitialIndex = -1;
	private static int networkElevenInterstitialIndex = -1;
	private static int networkTwelveInterstitialIndex = -1;
	private static int networkThirteenInterstitialIndex = -1;
	private static int networkFourteenInterstitialIndex = -1;
	/**
	 * With debugEnabled false this is Math.max(0, 9) = 9, so the fallback scan stops at index 9
	 * inclusive.
	 */
	private static final int maxFallbackIndex = Math.max(debugEnabled ? 1 : 0, 9);

	/**
	 * Forwards onResume to each network that exists, in field order from networkOne to
	 * networkFourteen.
	 */
	static void resumeNetworks(Activity activity) {
		if (networkOne != null) {
			networkOne.onResume(activity);
		}
		if (networkTwo != null) {
			networkTwo.onResume(activity);
		}
		if (networkThree != null) {
			networkThree.onResume(activity);
		}
		if (networkFour != null) {
			networkFour.onResume(activity);
		}
		if (networkFive != null) {
			networkFive.onResume(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onResume(activity);
		}
		if (networkSeven != null) {
			networkSeven.onResume(activity);
		}
		if (networkEight != null) {
			networkEight.onResume(activity);
		}
		if (networkNine != null) {
			networkNine.onResume(activity);
		}
		if (networkTen != null) {
			networkTen.onResume(activity);
		}
		if (networkEleven != null) {
			networkEleven.onResume(activity);
		}
		if (networkTwelve != null) {
			networkTwelve.onResume(activity);
		}
		if (networkThirteen != null) {
			networkThirteen.onResume(activity);
		}
		if (networkFourteen != null) {
			networkFourteen.onResume(activity);
		}
	}

	static void startNetworks() {
	}

	/**
	 * Mirrors resumeNetworks with onPause, using the same order and null checks.
	 */
	static void pauseNetworks(Activity activity) {
		if (networkOne != null) {
			networkOne.onPause(activity);
		}
		if (networkTwo != null) {
			networkTwo.onPause(activity);
		}
		if (networkThree != null) {
			networkThree.onPause(activity);
		}
		if (networkFour != null) {
			networkFour.onPause(activity);
		}
		if (networkFive != null) {
			networkFive.onPause(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onPause(activity);
		}
		if (networkSeven != null) {
			networkSeven.onPause(activity);
		}
		if (networkEight != null) {
			networkEight.onPause(activity);
		}
		if (networkNine != null) {
			networkNine.onPause(activity);
		}
		if (networkTen != null) {
			networkTen.onPause(activity);
		}
		if (networkEleven != null) {
			networkEleven.onPause(activity);
		}
		if (networkTwelve != null) {
			networkTwelve.onPause(activity);
		}
		if (networkThirteen != null) {
			networkThirteen.onPause(activity);
		}
		if (networkFourteen != null) {
			networkFourteen.onPause(activity);
		}
	}

	static void stopNetworks() {
	}

	/**
	 * Forwards onDestroy to each existing network but leaves the fields set, so a later
	 * resumeNetworks still reaches the same instances.
	 */
	static void destroyNetworks(Activity activity) {
		if (networkOne != null) {
			networkOne.onDestroy(activity);
		}
		if (networkTwo != null) {
			networkTwo.onDestroy(activity);
		}
		if (networkThree != null) {
			networkThree.onDestroy(activity);
		}
		if (networkFour != null) {
			networkFour.onDestroy(activity);
		}
		if (networkFive != null) {
			networkFive.onDestroy(activity);
		}
		if (leadBoltNetwork != null) {
			leadBoltNetwork.onDestroy(activity);
		}
		if (networkSeven != null) {
			networkSeven.onDestroy(activity);
		}
		if (networkEight != null) {
			networkEight.onDestroy(activity);
		}
		if (networkNine != null) {
			networkNine.onDestroy(activity);
		}
		if (networkTen != null) {
			networkTen.onDestroy(activity);
		}
		if (networkEleven != null) {
			networkEleven.onDestroy(activity);
		}
		if (networkTwelve != null) {
			networkTwelve.onDestroy(activity);
		}
		if (networkThirteen != null) {
			networkThirteen.onDestroy(activity);
		}
		if (networkFourteen != null) {
			networkFourteen.onDestroy(activity);
		}
	}

	static void restartNetworks() {

	}

	/**
	 * Rewinds the shared scan, so the next loadNextFallback starts again at index 1.
	 */
	@Override
	public final void resetFallbackIndex() {
		currentFallbackIndex = 0;
	}

	@Override
	public final void loadNextFallback(Activity activity, View adLayout) {
		// A null layout returns at once, and currentFallbackIndex is not advanced.
		if (adLayout != null) {
			AdNetwork adNetwork = null;
			int i;
			// The pre-increment makes each call start one slot further on: from 0 the first call
			// scans 1 to 9, the next scans 2 to 9, and once the index passes 9 the loop body does
			// not run.
			for (i = ++currentFallbackIndex; i <= maxFallbackIndex; i++) {
				// The lead-bolt network is picked only when debugEnabled holds and i equals -1; it
				// is created on first use and reused after that.
				if (debugEnabled && i == -1) {
					if (leadBoltNetwork == null) {
						leadBoltNetwork = new LeadBoltAdNetwork();
					}
					adNetwork = leadBoltNetwork;
					break;
				}
			}
			// Registers this manager as the chosen network's fallback listener and flags the
			// network as a fallback before it is asked to show.
			if (adNetwork != null) {
				adNetwork.fallbackListener = this;
				adNetwork.isFallback = true;
			}
			if (adNetwork != null) {
				// The container is looked up under adLayout by the network's priority; if none is
				// found, the network is not asked to show.
				View targetLayout =
					AdViews.findAdContainer(adLayout, adNetwork.getPriority());
				if (targetLayout != null) {
					adNetwork.canShowInView(activity, targetLayout);
				}
			}
		}
	}
}
