package com.beldabex.bear3;

import android.app.AlertDialog;
import android.os.Message;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;

import java.util.List;

public class GoogleIapImpl {
	
	final static String TAG = "GoogleIapImpl";
	final static int RC_REQUEST = 10001; // arbitrary number, for this call only
	
	// The helper object
	IabHelper mHelper;
	boolean isMarketServiceStep = false;
	runrunbear3 mActivity;
	// payload sent with the purchase flow that is currently running
	private String mPendingPayload = null;

	public GoogleIapImpl(final runrunbear3 activity) {
		mActivity = activity;

		// Create the helper, passing it our context and the public key to verify signatures
		Log.d(TAG, "Creating IAB helper.");
		mHelper = new IabHelper(activity, Config.GOOGLE_PUBLICKEY);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		    public void onIabSetupFinished(IabResult result) {
		        Log.d(TAG, "Setup finished.");

		        if (!result.isSuccess()) {
		            // Oh noes, there was a problem.
		            complain("Problem setting up in-app billing: " + result);
		            return;
		        }
		        
		        //notify success marketservice step
		        isMarketServiceStep = true;

		        // IAB is fully set up. Now, let's get an inventory of stuff we own.
		        Log.d(TAG, "Setup successful. Querying inventory.");
		        mHelper.queryInventoryAsync(mGotInventoryListener);
		    }
		});
	}
	boolean isMarketServiceStep(){
		return isMarketServiceStep;
	}

	
	//get iabhelper
	public IabHelper getIabHelper(){
		return mHelper;
	}

	public void purchaseInAppBilling(String packageid, String devidentify) {
		mPendingPayload = devidentify;
		mHelper.launchPurchaseFlow(mActivity, packageid, RC_REQUEST, mPurchaseFinishedListener, devidentify);	
	}
	
	public void purchaseSubsBilling(String packageid, String devidentify) {
		mPendingPayload = devidentify;
		mHelper.launchPurchaseFlow(mActivity, packageid, IabHelper.ITEM_TYPE_SUBS, RC_REQUEST, mPurchaseFinishedListener, devidentify);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	        Log.d(TAG, "Query inventory finished.");

	        // Is it a failure?
	        if (result.isFailure()) {
	            complain("Failed to query inventory: " + result);
	            return;
	        }

	        Log.d(TAG, "Query inventory was successful.");
	        
	        // consume every purchase still owned
	        List<Purchase> ownItems = inventory.getAllPurchases();
	        for(Purchase p : ownItems){
	        	mHelper.consumeAsync(p, mConsumeFinishedListener);
	        }

	        Log.d(TAG, "Initial inventory query finished; enabling main UI.");
	    }
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	        Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	        if (result.isFailure()) {
	            complain("Error purchasing: " + result);
	            return;
	        }
	        
	        if (!verifyDeveloperPayload(purchase)) {
	            complain("Error purchasing. Authenticity verification failed.");
	            return;
	        }

	        Log.d(TAG, "Purchase successful.");
	        
	        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	    }
	};
	
	

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	        Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if (result.isSuccess()) {
	            // successfully consumed, so notify the activity
	            Log.d(TAG, "Consumption successful. Provisioning.");
	            
	            Message msg = new Message();
		    	msg.what = runrunbear3.MSG_IAP_SUCCESS;
		    	msg.arg1 = result.getResponse();
		    	if(purchase != null){
		    		msg.obj = new String[] { purchase.getSku(), "success"};
		    	}else{
		    		msg.obj = new String[] { "empty", "success"};
		    	}
		    	mActivity.getHandler().sendMessage(msg);
	        }
	        else {
	            complain("Error while consuming: " + result);
	        }
	        Log.d(TAG, "End consumption flow.");
	    }
	};
	
	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
	    if (p == null) {
	        return false;
	    }
	    String payload = p.getDeveloperPayload();
	    String expected = (mPendingPayload == null) ? "" : mPendingPayload;
	    
	    // the payload must match the one sent when the purchase flow was launched
	    return expected.equals(payload == null ? "" : payload);
	}
	
	void complain(String message) {
	  Log.e(TAG, "**** GoogleIapImpl Error: " + message);
	}

	void alert(String message) {
	  AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
	  bld.setMessage(message);
	  bld.setNeutralButton("OK", null);
	  Log.d(TAG, "Showing alert dialog: " + message);
	  bld.create().show();
	}
	
	public void destroy(){
		// very important:
	    if (mHelper != null) {
	        mHelper.dispose();
	    }
	    mHelper = null;
	}
	
}
