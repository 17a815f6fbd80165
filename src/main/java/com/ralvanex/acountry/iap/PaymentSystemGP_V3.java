/*
 * Google Play Billing backend that serialises its store requests through a queue run on the game
 * thread. Each request goes through executeServiceRequest, which runs it on the UI thread once the
 * BillingClient is ready or connects first; completion handlers switch back to the game thread and
 * call processQueue to start the next request. start queries already-owned items, purchase
 * launches the billing flow, and results from both pass through launchPurchaseVerification, which
 * hands signed data to native code and queues consumption only when native code accepts. Price
 * queries turn SKU details into three maps keyed by product id.
 */
package com.ralvanex.acountry.iap;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralvanex.acountry.ACountryBase;
import com.ralvanex.acountry.Logger;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSystemGP_V3 extends PaymentSystem implements PurchasesUpdatedListener {
	
	/**
	 * Pending store requests; the head is removed just before it runs, so while a request is in
	 * flight the queue holds only those waiting behind it.
	 */
	private Queue<Runnable> mQueue = new LinkedList<Runnable>();

	BillingClient mBillingClient;

	String TAG = "[PaymentSystemGP_V3]";

	public PaymentSystemGP_V3(ACountryBase activity) {
		super(activity);
	}

	/**
	 * Code 0 is what the front end maps to "GOOGLE_PLAY".
	 */
	public int getPaymentSystem() {
		return 0;
	}

	public String getVersion() {
		// Passed to native code with every completed purchase.
		return "3";
	}

    public void processQueue() {
		//process in game thread
		mActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				Logger.info(TAG + " process request from head of queue");
				// Polling an empty queue returns null, so an extra processQueue call does nothing.
				Runnable nextRequest = mQueue.poll();
				if (nextRequest != null)
					nextRequest.run();
			}
		});
	}

	public void addRequest(Runnable request) {
		Logger.info(TAG + " add request into queue");
		mQueue.offer(request);
		// Processing is started only when this request is the sole entry; e.g. adding A to an
		// empty queue schedules it, while B added before A is polled waits for the next
		// processQueue call made by a completion handler.
		if (mQueue.size() == 1) {
			processQueue();
		}
	}

	private void startServiceConnection(final Runnable executeOnSuccess) {
		//process in UI:
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The connection is started on the UI thread; on success the pending request runs
				// straight from the setup callback.
				mBillingClient.startConnection(new BillingClientStateListener() {
					@Override
					public void onBillingSetupFinished(final int billingResponseCode) {
						mActivity.runOnGameThread(new Runnable() {
							@Override
							public void run() {
								Logger.info(TAG + " Setup finished. Response code: " + billingResponseCode);
							}
						});
						// Only OK runs the pending request; any other code is just logged.
						if (billingResponseCode == BillingClient.BillingResponse.OK) {
							if (executeOnSuccess != null) {
								executeOnSuccess.run();
							}
						}
					}

					@Override
					public void onBillingServiceDisconnected() {
						mActivity.runOnGameThread(new Runnable() {
							@Override
							public void run() {
								Logger.info(TAG + " Service disconnected");
								// A disconnect restarts queue processing so waiting requests can
								// reconnect through executeServiceRequest.
								processQueue();
							}
						});
					}
				});
			}
		});
	}

	private void executeServiceRequest(final Runnable runnable) {
		addRequest(new Runnable() {
			@Override
			public void run() {
				// Runs on the game thread as a queued request; a ready client sends the work to
				// the UI thread, otherwise a connection is opened and the work runs after setup
				// succeeds.
				if (mBillingClient.isReady()) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							runnable.run();
						}
					});
				} else {
					startServiceConnection(runnable);
				}
			}
		});
	}

	//-------------------------------------------------------------------------
	// 			queryPrices
	//-------------------------------------------------------------------------
	public boolean isQueryPricesSupported() {
		boolean bRet;
		// True only with a created and connected client, so before start finishes connecting the
		// front end reports price queries as unsupported.
		bRet = ((mBillingClient != null) && (mBillingClient.isReady() == true));
		return bRet;
	}

	public boolean QueryPrices(final String[] elements) {
		Logger.info("[PS_GOOGLEPLAY_V3] Starting QueryPrices");

		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				SkuDetailsParams.Builder build = SkuDetailsParams.newBuilder();
				// Only one-time in-app products are queried; the ids come from the front end's
				// parsed list.
				build.setSkusList(Arrays.asList(elements)).setType(BillingClient.SkuType.INAPP);
				mBillingClient.querySkuDetailsAsync(build.build(), new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(final int responseCode, final List<SkuDetails> skuDetailsList) {
						mActivity.runOnGameThread(new Runnable() {
							@Override
							public void run() {
								// Failures are logged without calling back into native code, but
								// the queue still advances.
								if (responseCode != BillingClient.BillingResponse.OK || skuDetailsList == null) {
									Logger.error(TAG + " Error result with QueryPrices: " + responseCode);
								} else {
									onLoadPricesComplete(skuDetailsList);
								}
								processQueue();
							}
						});
					}
				});
			}
		});
		return true;
	}

	private void onLoadPricesComplete(List<SkuDetails> skuDetailsList) {
		HashMap<String, String> localizedPricesMap = new HashMap<String, String>();
		HashMap<String, String> localizedPricesWithoutCurrencyMap = new HashMap<String, String>();
		HashMap<String, String> priceCurrencyCodeMap = new HashMap<String, String>();
		
		for (SkuDetails skuDetails : skuDetailsList) {
			String sku = skuDetails.getSku();
			String price = skuDetails.getPrice();
			localizedPricesMap.put(sku, price);


			// create price without currency code
			BigDecimal value = new BigDecimal(skuDetails.getPriceAmountMicros());
			// Converts micro-units to a plain two-decimal amount: 1490000 micros becomes 1.490000,
			// formatted as "1.49"; Locale.ROOT keeps the decimal separator a dot whatever the
			// device locale.
			value = value.movePointLeft(6);
			String valueStr=String.format(Locale.ROOT,"%.2f", value);
			localizedPricesWithoutCurrencyMap.put(sku,valueStr);

			String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
			// Kept apart from the bare amount so native code can pair each product's amount with
			// its currency code.
			priceCurrencyCodeMap.put(sku, priceCurrencyCode);
		}
		OnLoadPriceComplete(localizedPricesMap, localizedPricesWithoutCurrencyMap, priceCurrencyCodeMap);
	}
	//-------------------------------------------------------------------------
	// 			isPurchaseAvailable
	//  status:
	//			0 - Success
	//			-X - error
	//-------------------------------------------------------------------------
	public int isPurchaseAvailable() {
		if (mBillingClient != null &&  mBillingClient.isReady()) {
			return 0;
		}

		// -10 matches the status that converGPResponceToStatus gives for SERVICE_UNAVAILABLE.
		return -10;
	}

	//-------------------------------------------------------------------------
	//		 start
	//-------------------------------------------------------------------------
	public boolean start() {
		Logger.info(TAG + " starting setup...");
		
		if (mBillingClient == null) {
			mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();
		} else {
			Logger.info(TAG + " already initialized...");
		}
		
        mBillingClient = BillingClient.newBuilder(mActivity).setListener(this).build();

		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				if ( mBillingClient == null) {
					Logger.error(TAG + " is not initialized");
					return;
				}
				System.currentTimeMillis();
				// Lists items the user already owns, so purchases left unconsumed earlier are
				// delivered to native code again.
				final Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
				mActivity.runOnGameThread(new Runnable() {
					@Override
					public void run() {
						// Advances the queue before handling results, so the consumption requests
						// queued below get processed after this one.
						processQueue();
						if (mBillingClient == null || purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK ) {
							Logger.error(TAG + " Billing client was null or result code ("
									+ purchasesResult.getResponseCode()
									+ ") was bad - quitting");
							return;
						}

						Logger.info(TAG + " Billing query inventory was successful.");

						// pass each owned purchase to native and consume it once accepted
						for (final Purchase purchase : purchasesResult.getPurchasesList()) {

							Logger.info(TAG + " Consuming previously owned product " + purchase.getSku());							
							// Native code decides; only purchases it accepts are consumed, so
							// rejected ones stay owned and are offered again on the next start.
							boolean alreadyVerified = launchPurchaseVerification(purchase);
							if (alreadyVerified) {
								Logger.info(TAG + " verification completed, spawn consumption request via google play");
								executeServiceRequest(new ConsumeRunnable(purchase));
							}
						}
					}
				});
			}
		});

		return true;
	}

	@Override
	public void		 destroy() {
		Logger.info(TAG + " Destroying payment system.");
		if (mBillingClient != null &&  mBillingClient.isReady()) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mBillingClient.endConnection();
					mBillingClient = null;
				}
			});
		}
	}

	@Override
	public boolean	 purchase(final String productID) {
		Logger.info(TAG + " initiate purchase: " + productID);
		Logger.info(TAG + " override set_skip_terminate to false");
		mActivity.setSkipTerminate(false);
		
		executeServiceRequest(new Runnable() {
			@Override
			public void run() {
				BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSku(productID).setType(BillingClient.SkuType.INAPP).build();

	            try {
	                mBillingClient.launchBillingFlow(mActivity, purchaseParams);
	            } catch (Exception ex) {
	                Logger.error(TAG + " purchase exception: " + ex.getMessage());
	            };
			}
		});
		// True means only that the request was queued; the outcome arrives through
		// onPurchasesUpdated.
		return true;
	}


	@Override
	public void onPurchasesUpdated(final int resultCode, final List<Purchase> purchases) {
		// Google Play reports purchase results here; the work moves to the game thread before
		// touching native code or the queue.
		mActivity.runOnGameThread(new Runnable() {
			@Override
			public void run() {
				// Three outcomes: success verifies each purchase, a failure with purchases reports
				// an error per product, and a failure with none reports one error with an empty
				// product id.
				if (resultCode == BillingClient.BillingResponse.OK && purchases != null) {
					for (Purchase purchase : purchases) {
						// handle purchase
						boolean verified = launchPurchaseVerification(purchase);
						if ( verified ) {
							Logger.info(TAG + " onPurchasesUpdated, verification completed, spawn consumption request via google play");
							executeServiceRequest(new ConsumeRunnable(purchase));
						}
					}
				} else if(purchases != null && purchases.size() > 0) {
					for(Purchase purchase : purchases) {
						// E.g. USER_CANCELED becomes -20 before reaching native code.
						onPurchaseError(purchase.getSku(), converGPResponceToStatus(resultCode));							
					}
				} else {
					onPurchaseError("", converGPResponceToStatus(resultCode));
				}
				
				// Runs for every outcome, so the queue continues after the billing flow that
				// produced this result.
				processQueue();
			}
		});
	}

	//request:
	class ConsumeRunnable implements Runnable {
		Purchase mPurchase;

		public ConsumeRunnable(Purchase purchase) {
			this.mPurchase = purchase;
		}
		public void run() {
			// Schedules the next queued request before consumption is sent, so the queue does not
			// wait for the consume response.
			processQueue();

			mBillingClient.consumeAsync(mPurchase.getPurchaseToken(), new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(final int responseCode, final String purchaseToken) {
					mActivity.runOnGameThread(new Runnable() {
						@Override
						public void run() {
							// The response is only logged; nothing is reported to native code.
							Logger.info(TAG + " Consumption finished for purchaseToken: " + purchaseToken + " response: " + responseCode);
						}
					});
				}
			});
		}
	}
	
	
	 /**
	  * Packs the purchase's signed JSON, order id and signature into one JSON object for native
	  * verification and returns native code's verdict, which callers use to decide on consumption.
	  */
	 public boolean launchPurchaseVerification(Purchase mPurchase) {
		String signature = "";
		signature = mPurchase.getSignature();
		String purchaseData = "";
		purchaseData = mPurchase.getOriginalJson();
		Logger.info(TAG + " Verify data. signedData: '" + purchaseData + "', signature: '" + signature + "' sku: " + mPurchase.getSku());
			
		// Empty data or signature is logged but still sent, leaving the decision to native code.
		if (purchaseData.length() == 0) {
			Logger.error(TAG + " Signed data is empty");
		}

        if (signature.length() == 0) {
        	Logger.error(TAG + " Signature data is empty");
        }	

        JSONObject json = new JSONObject();
		try {
			json = new JSONObject();
			// The resulting string has the shape
			// {"signedData":...,"orderId":...,"signedData_signature":...}.
			json.put("signedData", purchaseData);
			json.put("orderId", mPurchase.getOrderId());
			json.put("signedData_signature", signature);
		} catch (JSONException e) {
			Logger.error(TAG + " Can't add signature to signedData! " + e.toString());
		}

		Logger.info(TAG + " Sending to native");
		String def = json.toString();

		if ( onPurchaseComplete(mPurchase.getSku(),def) ) {
			Logger.info(TAG + " onPurchaseComplete ok");
			return true;
		} else {
			Logger.error(TAG + " onPurchaseComplete error");
			return false;
		}
	}

	//-------------------------------------------------------------------------
	//		stop
	//-------------------------------------------------------------------------
	public void	 stop() {
	}

	//-------------------------------------------------------------------------
	//		onUiCreated
	//-------------------------------------------------------------------------
	public void	 onUiCreated () {
	}

	//-------------------------------------------------------------------------
	//							Helpers
	//-------------------------------------------------------------------------
	
	int converGPResponceToStatus(int gpCode) {
		// Maps Google Play response codes to the negative statuses passed to native code; OK gives
		// 0 and any code not listed gives -1.
		switch (gpCode )
 		{
 			case BillingClient.BillingResponse.OK:
 				return 0;
			
 			case BillingClient.BillingResponse.USER_CANCELED:
 				return -20;

 			case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
 				return -10;

 			case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
 				return -11;

 			case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
 				return -14;

 			default:
 				return -1;
 		}
	}

	@Override
    public boolean	 goToPurchaseInstallPage() {
		// Returns true without any action, so the front end reports success for this backend.
		return true;
	}
}
