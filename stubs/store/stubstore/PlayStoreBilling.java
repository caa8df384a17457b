package stubstore;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Stands in for the Play Store's in-app billing service (the interface com.android.vending.billing.IInAppBillingService),
 * which a phone has and the host lacks; TestBaconReader makes the billing library's bind intent resolve to it. It
 * answers the calls the library makes, from the request: every billing type is supported, each product id asked is a
 * one-time product with a price, nothing is owned, and a buy ends unpaid, as when the user backs out of the store
 * (USER_CANCELED). It never answers paid.
 */
public class PlayStoreBilling extends Binder {
	public static final String PACKAGE = "com.android.vending";
	public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
	// the interface's transaction codes for the calls the library makes
	private static final int IS_BILLING_SUPPORTED = 1, GET_BUY_INTENT_EXTRA_PARAMS = 8, GET_PURCHASES_EXTRA_PARAMS = 11,
			GET_SKU_DETAILS_EXTRA_PARAMS = 901;
	private static final int OK = 0, USER_CANCELED = 1;

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != IS_BILLING_SUPPORTED && code != GET_BUY_INTENT_EXTRA_PARAMS && code != GET_PURCHASES_EXTRA_PARAMS
				&& code != GET_SKU_DETAILS_EXTRA_PARAMS) return super.onTransact(code, data, reply, flags);
		data.enforceInterface(DESCRIPTOR);
		data.readInt(); // the API version
		data.readString(); // the caller's package
		reply.writeNoException();
		if (code == IS_BILLING_SUPPORTED) {
			reply.writeInt(OK);
			return true;
		}
		Bundle answer = new Bundle();
		if (code == GET_SKU_DETAILS_EXTRA_PARAMS) {
			data.readString(); // the product type
			ArrayList<String> details = new ArrayList<>();
			for (String productId : readBundle(data).getStringArrayList("ITEM_ID_LIST")) details.add(productDetails(productId));
			answer.putStringArrayList("DETAILS_LIST", details);
		} else if (code == GET_PURCHASES_EXTRA_PARAMS) {
			answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
			answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
			answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		}
		answer.putInt("RESPONSE_CODE", code == GET_BUY_INTENT_EXTRA_PARAMS ? USER_CANCELED : OK);
		reply.writeInt(1);
		answer.writeToParcel(reply, 0);
		return true;
	}

	private static Bundle readBundle(Parcel data) {
		return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
	}

	private static String productDetails(String productId) {
		try {
			JSONObject offer = new JSONObject().put("priceAmountMicros", 2990000).put("priceCurrencyCode", "USD")
					.put("formattedPrice", "$2.99");
			return new JSONObject().put("productId", productId).put("type", "inapp").put("title", productId)
					.put("name", productId).put("description", productId)
					.put("oneTimePurchaseOfferDetails", offer).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
