// Stand-in for Google Play services' GoogleApiClient: connects at once (posted to the main looper).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient;

		public Builder(Context context) {
			mClient = new GoogleApiClient(context);
		}

		public Builder addApi(Api api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			mClient.mCallbacks = callbacks;
			return this;
		}

		/**
		 * The listener is ignored, so this stub never reports a connection failure, unlike Play
		 * services.
		 */
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	private final Runnable mConnect = new Runnable() {
		@Override
		public void run() {
			mConnected = true;
			mCallbacks.onConnected(null);
		}
	};

	private GoogleApiClient(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public void connect() {
		// This stub always succeeds on the next main-looper turn, without contacting Play
		// services.
		mHandler.post(mConnect);
	}

	public void disconnect() {
		mHandler.removeCallbacks(mConnect);
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
