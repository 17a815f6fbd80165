/*
 * Holds the bidding hooks used by the ad providers, but every Java method here only logs or
 * returns an empty string. Because getBidPayload always returns "", FacebookAdsProvider loads
 * without a bid.
 */
package com.ralvanex.acountry.adsreward;

import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

public class SqBidderKit {

    private final String TAG = "[BidderKit]";

    /**
     * The argument is ignored and no state is kept.
     */
    public SqBidderKit(ACountryBase a) {
    }

    public void init() {
        Logger.info(TAG + " init...");
    }

    public void deinit() {
        Logger.info(TAG + " deinit");
    }

    public void onShow(String placement, int type)
    {
        Logger.info(TAG + " onShow: " + type);
    }

    public void startAuction(String placement, String bid_payload) {
        Logger.info(TAG + " startAuction with id:" + placement);
    }

    public String getWaterfall(String placement) {
        Logger.info(TAG + " getWaterfall...");
        return "";
    }

    public void onAuctionCompleteCl(String auction_id) {
        Logger.info(TAG + " auction complete...");
    }

    public void onAuctionErrorCl(String error_message) {
       Logger.info(TAG + " auction error...");
    }

    public String getBidPayload(String placement, int type) {
        return "";
    }

    /**
     * These four methods have no Java body and must be supplied by a native library at run time.
     */
    public native String nativeGetAuctionId(int type, String placement);

    public native String nativeGetPlacementId(int type, String placement);

    public native void nativeOnAuctionCompleteCallback(String auction_data);

    public native void nativeOnAuctionErrorCallback(String error_message);
}
