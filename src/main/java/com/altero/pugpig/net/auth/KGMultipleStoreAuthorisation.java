/*
 * Chooses one in-app purchase backend (Amazon, Google Play billing, or a test store) and routes
 * price, key and purchase requests to it. The chosen store is cached in a static field shared by
 * all instances, so the first successful detection holds for the life of the process. UNDEFINED is
 * never cached, so a failed detection is retried on every call. The add methods have to run before
 * the first query, because detection checks which backends are set. hasPurchasedProductIdentifier
 * is the exception: it queries the backends directly, without any detection.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPPeriodUtils;

import org.threeten.bp.Period;

public class KGMultipleStoreAuthorisation implements Authorisation {
	/**
	 * The three backends stay null until their add method is called. The casts below assume each
	 * holds the concrete type that its add method stores.
	 */
	protected Authorisation amazonAuthorisation;
	protected Authorisation googleAuthorisation;
	protected Authorisation testStoreAuthorisation;
	/**
	 * Static, so a store chosen by one instance is used by all of them.
	 */
	static Store storeToBuyFrom = Store.UNDEFINED;

	/**
	 * Stores the choice and returns it, so each detection branch can cache and return in one
	 * statement.
	 */
	private Store setStoreToBuyFrom(Store store) {
		storeToBuyFrom = store;
		return store;
	}
	/**
	 * If construction throws, the failure is only logged and amazonAuthorisation keeps its
	 * previous value.
	 */
	public void addAmazon(String vendorSecret, String sharedSecret) {
		try {
			amazonAuthorisation = new AmazonAuthorisation(vendorSecret, sharedSecret, DeviceIdentity.deviceIdentity());
		}
		catch (Exception e) {
			PPLog.Log("KGMultipleStoreAuthorisation: addAmazon: %s", e.getLocalizedMessage());
		}
	}

	public void addGoogle(GoogleAuthorisation googleAuth) {
		googleAuthorisation = googleAuth;
	}

	public void addTestStore(String vendorSecret, String sharedSecret) {
		testStoreAuthorisation = new TestStoreAuthorisation(sharedSecret);
	}

	/**
	 * Returns false when no store is found or the chosen store's backend is not set.
	 */
	public boolean canPurchaseProductIdentifier(String productIdentifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				if (amazonAuthorisation != null) {
					return ((AmazonAuthorisation) amazonAuthorisation).canPurchaseProductIdentifier(productIdentifier);
				}
				break;
			case GOOGLE_STORE:
				if (googleAuthorisation != null) {
					return ((GoogleAuthorisation) googleAuthorisation).canPurchaseProductIdentifier(productIdentifier);
				}
				break;
			case TEST_STORE:
				if (testStoreAuthorisation != null) {
					return ((TestStoreAuthorisation) testStoreAuthorisation).canPurchaseProductIdentifier(productIdentifier);
				}
				break;
		}

		return false;
	}

	/**
	 * Detection order: the cached store, then the app_store resource ("amazon" or "googleplay";
	 * this applies even if that backend is null), then the test store in development mode, then
	 * the installer package, then an Amazon store reporting it is available, then a Google store
	 * reporting it is available, then Amazon in sandbox, and finally Google in development mode.
	 * For example, a sideloaded build that has only Google set, an unavailable store and no
	 * development mode returns UNDEFINED, and every later call runs detection again.
	 */
	Store findStoreToBuyFrom() {

		if (storeToBuyFrom != Store.UNDEFINED) return storeToBuyFrom;

		String storeName = Application.context().getResources().getString(R.string.app_store);

		if (storeName.equals("amazon")) {
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		} else if (storeName.equals("googleplay")) {
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		if (testStoreAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : TestStoreAuthorisation active");
			return setStoreToBuyFrom(Store.TEST_STORE);
		}

		// look for a store reference in the package installer
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : checking for package installer reference");
		try {
			// The installer lookup is only a hint. Any exception it throws is swallowed and the
			// availability checks follow.
			String installAgent = Application.context().getPackageManager().getInstallerPackageName(Application.context().getPackageName());
			if ("com.android.vending".equals(installAgent) && googleAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			}
			else if ("com.amazon.venezia".equals(installAgent) && amazonAuthorisation != null) {
				PPLog.Log("KGMultipleStoreAuthorisation : AmazonAuthorisation store is available (via package)");
				return setStoreToBuyFrom(Store.AMAZON_STORE);
			}
		}
		catch(Exception e)
		{
			// ignore this and fall back to the store availability checks below
		}

		// Null means Amazon was not asked or its check threw. FALSE means it answered "not
		// available", and the sandbox branch below relies on that difference.
		Boolean amazonStoreIsAvailable = null;
		if (amazonAuthorisation != null) {
			try {
				if (amazonAuthorisation instanceof AmazonAuthorisation) {
					amazonStoreIsAvailable = ((AmazonAuthorisation) amazonAuthorisation).storeIsAvailable();
				}
				// Both type checks run, so if both match, the second result wins.
				if (amazonAuthorisation instanceof AmazonSubscriptionAuthorisation) {
					amazonStoreIsAvailable = ((AmazonSubscriptionAuthorisation) amazonAuthorisation).storeIsAvailable();
				}
				if (Boolean.TRUE.equals(amazonStoreIsAvailable)) {
					PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation store is available");
					return setStoreToBuyFrom(Store.AMAZON_STORE);
				}
			} catch (Exception ignore) {
			}
		}
		if (googleAuthorisation != null) {
			Boolean googleIsAvailable = ((GoogleAuthorisation) googleAuthorisation).storeIsAvailable();
			if (Boolean.TRUE.equals(googleIsAvailable)) {
				PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation store is available");
				return setStoreToBuyFrom(Store.GOOGLE_STORE);
			}
		}
		// Amazon is chosen in sandbox mode only after Google has not reported itself available.
		if (amazonAuthorisation != null && Boolean.FALSE.equals(amazonStoreIsAvailable)) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : AmazonAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.AMAZON_STORE);
		}
		if (googleAuthorisation != null && PPConfig.isDevelopmentMode()) {
			PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : GoogleAuthorisation (sandbox mode)");
			return setStoreToBuyFrom(Store.GOOGLE_STORE);
		}
		PPLog.Log("KGMultipleStoreAuthorisation findStoreToBuyFrom : no store found");
		return Store.UNDEFINED;
	}

	/**
	 * Amazon always gives an empty string. An unset backend or an undefined store gives null.
	 */
	public String getPriceCurrency(String productIdentifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return "";
			case GOOGLE_STORE:
				if (googleAuthorisation != null) {
					return ((GoogleAuthorisation) googleAuthorisation).priceCurrency(productIdentifier);
				}
				break;
			case TEST_STORE:
				if (testStoreAuthorisation != null) {
					return ((TestStoreAuthorisation) testStoreAuthorisation).priceCurrency(productIdentifier);
				}
				break;
		}

		return null;
	}

	/**
	 * Amazon and an undefined store give 0.
	 */
	public double getPriceValue(String productIdentifier) {
		switch (findStoreToBuyFrom()) {
			case GOOGLE_STORE:
				if (googleAuthorisation != null) {
					return ((GoogleAuthorisation) googleAuthorisation).priceValue(productIdentifier);
				}
				break;
			case TEST_STORE:
				if (testStoreAuthorisation != null) {
					return ((TestStoreAuthorisation) testStoreAuthorisation).priceValue(productIdentifier);
				}
				break;
		}

		return 0;
	}

	/**
	 * Returns Amazon's receipt id or Google's order id, depending on the receipt's type, and null
	 * for any other object. It does not depend on store detection.
	 */
	public String getTransactionId(Object boxedReceipt) {
		String transactionId = null;
		if (boxedReceipt instanceof PurchaseResponse) {
			PurchaseResponse purchaseResponse = (PurchaseResponse)boxedReceipt;
			transactionId = purchaseResponse.getReceipt().getReceiptId();
		} else if (boxedReceipt instanceof Purchase) {
			Purchase googlePurchase = (Purchase) boxedReceipt;
			transactionId = googlePurchase.getOrderId();
		}
		return transactionId;
	}

	@Override
	public boolean hasPurchasedProductIdentifier(String productIdentifier) {
		try {
			if (amazonAuthorisation != null && amazonAuthorisation.hasPurchasedProductIdentifier(productIdentifier)) {
				return true;
			}
		}
		catch (Exception ignore) {
		}

		if (googleAuthorisation != null) {
			return googleAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		}

		if (testStoreAuthorisation != null) {
			return testStoreAuthorisation.hasPurchasedProductIdentifier(productIdentifier);
		}
		return false;
	}

	@Override
	public String key() {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null ? amazonAuthorisation.key() : null;
			case GOOGLE_STORE:
				return googleAuthorisation != null ? googleAuthorisation.key() : null;
			case TEST_STORE:
				return testStoreAuthorisation != null ? testStoreAuthorisation.key() : null;
		}

		return null;
	}

	/**
	 * Only the Google store provides a message.
	 */
	public String message() {
		switch (findStoreToBuyFrom()) {
			case GOOGLE_STORE:
				return ((GoogleAuthorisation)googleAuthorisation).message();
		}
		return null;
	}
	
	/**
	 * For a Google product the user has never owned, the introductory price replaces the regular
	 * price when there is no free trial and either the intro period times its cycles is positive
	 * or an intro price string exists. For example, no trial with "P1M" over 3 cycles gives P3M,
	 * so the intro price is shown. A "P7D" trial keeps the regular price.
	 */
	public String price(String productIdentifier) {
		switch (findStoreToBuyFrom()) {
			case AMAZON_STORE:
				return amazonAuthorisation != null ? ((AmazonAuthorisation)amazonAuthorisation).price(productIdentifier) : null;
			case GOOGLE_STORE:
				if (googleAuthorisation != null) {
					GoogleAuthorisation googleAuthorisationInstance = ((GoogleAuthorisation)googleAuthorisation);
					String price = googleAuthorisationInstance.price(productIdentifier);
					if (googleAuthorisationInstance.hasPreviouslyOwned(productIdentifier)) {
						return price;
					} else {
						String freeTrialPeriod = googleAuthorisationInstance.freeTrialPeriod(productIdentifier);
						// Period.ZERO is passed as the fallback, which keeps the positivity checks
						// below working even without an intro period string.
						Period introPeriod = PPPeriodUtils.periodFromString(googleAuthorisationInstance.introductoryPricePeriod(productIdentifier), Period.ZERO);
						int introCycles = googleAuthorisationInstance.introductoryPriceCycles(productIdentifier);
						// Zero cycles give a zero period. The intro price is then used only if its
						// string is non-empty.
						introPeriod = introPeriod.multipliedBy(introCycles);
						boolean hasFreeTrial = PPPeriodUtils.isPositive(PPPeriodUtils.periodFromString(freeTrialPeriod, Period.ZERO));
						if (!hasFreeTrial && (PPPeriodUtils.isPositive(introPeriod) || !TextUtils.isEmpty(googleAuthorisationInstance.introductoryPrice(productIdentifier)))) {
							price = googleAuthorisationInstance.introductoryPrice(productIdentifier);
						}

						return price;
					}
				}
				break;
			case TEST_STORE:
				return testStoreAuthorisation != null ? ((TestStoreAuthorisation)testStoreAuthorisation).price(productIdentifier) : null;
		}

		return null;
	}
	
	@Override
	public void requestCredentialsForProductIdentifier(String productIdentifier,
			AuthCompletionHandler handler) {
		// An undefined store calls the handler at once with null values and AuthError(-1).
		switch (findStoreToBuyFrom()) {
		case AMAZON_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation Amazon item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);

			amazonAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
			break;
		case GOOGLE_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation Google item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
			googleAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
			break;
		case TEST_STORE:
			PPLog.Log("KGMultipleStoreAuthorisation TestStore item requestCredentialsForProductIdentifier %s (store: %s)", productIdentifier, storeToBuyFrom);
			testStoreAuthorisation.requestCredentialsForProductIdentifier(productIdentifier, handler);
			break;
		default:
			handler.run(productIdentifier, null, null, null, new AuthError(-1));
			break;
		}
	}

	enum Store { UNDEFINED, AMAZON_STORE, GOOGLE_STORE, TEST_STORE }
}
