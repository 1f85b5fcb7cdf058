/*
 * Sets up the library at startup and acts as the app wrapper that holds its settings and device
 * state. initialize stores the application context, hands this object and the app glue to App, and
 * starts SetupThread. That thread checks the licence key, then either reports success for a stored
 * pid or registers a new client, retrying once, before setting isReady, hasError and errorMessage
 * and calling the startup callback. The volatile status fields are written on that thread and read
 * by callers on other threads. Three settings setters store through PreferenceManager and start a
 * manual download only when the value changed; setLocation moves stored files through
 * ChangeSdCard.
 */
package tv.privotia.android.api;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import tv.privotia.android.controller.AppInfoController;
import tv.privotia.android.controller.DownloadController;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.core.receiver.PrivotiaBroadcastReceiver;
import tv.privotia.android.gui.App;
import tv.privotia.android.hotsplots.HotsplotsHelper;
import tv.privotia.android.playlist.data.Cache;
import tv.privotia.android.util.AppState;
import tv.privotia.android.util.ChangeSdCard;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.Tracker;
import tv.privotia.android.util.UserRegistration;
import tv.privotia.android.util.Util;
import tv.privotia.android.util.error.ErrorHandler;

public class Setup implements App.AppWrapper
{
	/**
	 * These status flags and the message are volatile because SetupThread writes them while
	 * callers poll them from other threads.
	 */
	public volatile boolean isInitialized;
	public volatile boolean isReady;
	public volatile boolean hasError;
	/**
	 * Until initialize has run and the setup thread has written a result, getLastProblemMsg
	 * returns this text.
	 */
	public volatile String errorMessage = "initialized not called";

	public Context context;
	public Privotia.StartupCompleteCallback mCallback;
	public Privotia.ChangeStorageLocationCallback mChangeStorageLocationCallback;
	public PrivotiaBroadcastReceiver mBroadcastReceiver;
	/**
	 * The three device-state fields below are written and read only through the AppWrapper setters
	 * and getters.
	 */
	public boolean mIsInBackground;
	public boolean mIsCharging;
	public int mBatteryLevel;
	public boolean mRegisterWithHotsplots = false;

	public void cleanup(Application application)
	{
		//unregister existing broadcastReceiver
		if (mBroadcastReceiver != null)
		{
			// The field is cleared right after unregistering, so a second cleanup call skips the
			// unregister.
			application.unregisterReceiver(mBroadcastReceiver);
		}
		mBroadcastReceiver = null;
	}

	@Override
	public int getBatteryLevelInternal()
	{
		return mBatteryLevel;
	}

	@Override
	public PrivotiaBroadcastReceiver getBroadcastReceiver()
	{
		return mBroadcastReceiver;
	}

	public String getClientId()
	{
		// The client id is the pid kept in the cached properties, which registration fills in on
		// first start.
		return Cache.getProps().getPid();
	}

	public String getLastProblemMsg()
	{
		return errorMessage;
	}

	public Privotia.StorageLocation getLocation()
	{
		// The location is not stored separately; it is derived from the use-SD-card preference
		// each time.
		return PreferenceManager.isUseSdCard() ? Privotia.StorageLocation.ExternalSdCard : Privotia.StorageLocation.InternalSdCard;
	}

	public int getMinBatteryLevel()
	{
		return PreferenceManager.getKeyMinBatterie();
	}

	public int getMinStorage()
	{
		return PreferenceManager.getKeyMinStorage();
	}

	public boolean hasError()
	{
		return this.hasError;
	}

	public void initialize(final Application application, final Privotia.AppGlue appGlue)
	{
		// Only the first call proceeds, since context is set here; later calls return at once and
		// start no second setup thread.
		if (context != null)
		{
			return;
		}
		context = application.getApplicationContext();

		// This must come before the thread starts, because SetupThread.run reads the glue back
		// through App.getAppGlue.
		App.setInstance(application, this, appGlue);
		isInitialized = true;

		new SetupThread().start();
	}

	public boolean isAutomaticallySync()
	{
		return PreferenceManager.isDownloadAtStart();
	}

	@Override
	public boolean isBatteryChargingInternal()
	{
		return mIsCharging;
	}


	@Override
	public boolean isInBackground()
	{
		return mIsInBackground;
	}

	public boolean isInitialized()
	{
		return isInitialized;
	}

	public boolean isMovingLocation()
	{
		return ChangeSdCard.isChangeSdCard();
	}

	public boolean isOnlySyncIfWifi()
	{
		return PreferenceManager.isUseWifiOnly();
	}

	public boolean isReady()
	{
		return isReady;
	}

	public void setAutomaticallySync(boolean isAutomaticallySync)
	{
		// An unchanged value returns early; a real change is stored and a download is started so
		// the new rule applies.
		if (isAutomaticallySync() == isAutomaticallySync)
		{
			return;
		}

		PreferenceManager.setDownloadAtStart(isAutomaticallySync);
		DownloadController.getDownloadController().startManualDownloadForUpdate();
	}

	@Override
	public void setBatteryChargingInternal(boolean isCharging)
	{
		mIsCharging = isCharging;
	}

	@Override
	public void setBatteryLevelInternal(int batteryLevel)
	{
		mBatteryLevel = batteryLevel;
	}

	@Override
	public void setBroadcastReceiver(PrivotiaBroadcastReceiver privotiaBroadcastReceiver)
	{
		mBroadcastReceiver = privotiaBroadcastReceiver;
	}

	public void setCallback(Privotia.StartupCompleteCallback callback)
	{
		mCallback = callback;
	}

	public void setChangeStorageLocationListener(Privotia.ChangeStorageLocationCallback callback)
	{
		mChangeStorageLocationCallback = callback;
	}

	@Override
	public void setIsInBackground(boolean isInBackground)
	{
		mIsInBackground = isInBackground;
	}

	public void setLocation(Privotia.StorageLocation location, final Privotia.ChangeStorageLocationCallback callback)
	{
		if (location == getLocation())
		{
			// If the target equals the current location, no files move and only the per-call
			// callback hears success.
			callback.onMovedTo(location);
			return;
		}

		switch (location)
		{
			case InternalSdCard:
			default:
				PreferenceManager.setUseSdCard(false);
				// the files move back the same way as to the card, in the other direction
			case ExternalSdCard:
				ChangeSdCard.setOnFinishedCallback(new ChangeSdCard.OnFinishedCallback()
				{
					@Override
					public void onCopySdCardFailed()
					{
						// Both the registered listener and the per-call callback are told the
						// outcome, but the second is skipped when it is the same object, so no
						// listener hears it twice.
						if (mChangeStorageLocationCallback != null)
						{
							mChangeStorageLocationCallback.onFailed(getLocation());
						}
						if (callback != null && callback != mChangeStorageLocationCallback)
						{
							callback.onFailed(getLocation());
						}
					}

					@Override
					public void onFinishedCopySdCard()
					{
						if (mChangeStorageLocationCallback != null)
						{
							mChangeStorageLocationCallback.onMovedTo(getLocation());
						}
						if (callback != null && callback != mChangeStorageLocationCallback)
						{
							callback.onMovedTo(getLocation());
						}
					}
				});

				// The first argument is true only for the external card; the current in-progress
				// state from ChangeSdCard is passed through unchanged.
				ChangeSdCard.changeSdCard(location == Privotia.StorageLocation.ExternalSdCard, context, null, ChangeSdCard.isChangeSdCard());
				// as the memory setting does, the setting names the new location; a failed copy
				// sets it back
				PreferenceManager.setUseSdCard(location == Privotia.StorageLocation.ExternalSdCard);
				break;
		}
	}

	public void setMinBatteryLevel(int minBatteryLevel)
	{
		if (minBatteryLevel == getMinBatteryLevel())
		{
			return;
		}
		PreferenceManager.setKeyMinBatterie(minBatteryLevel);
		DownloadController.getDownloadController().startManualDownloadForUpdate();
	}

	public void setMinStorage(int minStorage)
	{
		// Unlike the other settings setters, this stores the value without comparing it first and
		// starts no download.
		PreferenceManager.setKeyMinStorage(minStorage);
	}

	public void setOnlySyncIfWifi(boolean isOnlySyncIfWifi)
	{
		if (isOnlySyncIfWifi == isOnlySyncIfWifi())
		{
			return;
		}
		PreferenceManager.setUseWifiOnly(isOnlySyncIfWifi);
		DownloadController.getDownloadController().startManualDownloadForUpdate();
	}

	public void update()
	{
		DownloadController.getDownloadController().startManualDownloadForUpdate();
	}

	public class SetupThread extends Thread
	{
		public SetupThread()
		{
			super("SetupThread");
		}

		private void onRegReady()
		{
			// isReady is set before the success callback so the callback already sees the client
			// as ready; the download then starts with the registered pid.
			Cache.setSupportsVideoFormat(3);
			Cache.updateAll();

			PreferenceManager.setShowNotification(false);

			isReady = true;
			if (mCallback != null)
			{
				mCallback.onSuccess();
			}
			DownloadController.getDownloadController().startManualDownloadForUpdate();
		}

		@SuppressLint("ApplySharedPref")
		private void register()
		{
			// With neither Wi-Fi nor a mobile data link, registration is not attempted and setup
			// fails at once with the connection error.
			if (!(Util.isWifiActiveCheck() || Util.isUMTS()))
			{
				setTransmissionSettings();
				errorMessage = context.getString(R.string.dialog_connection_error);
				isReady = false;
				hasError = true;
				if (mCallback != null)
				{
					mCallback.onFailed(errorMessage);
				}
				return;
			}

			android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("UseWifiOnly", false);
			// commit writes synchronously, which the lint suppression on this method allows; this
			// runs on the setup thread.
			editor.commit();

			try
			{
				errorMessage = null;
				hasError = false;

				// registerAndAuthorize reports failure only by setting errorMessage, so a non-null
				// message here triggers the single retry with the status reset.
				registerAndAuthorize();

				// retry once on failure
				if (errorMessage != null)
				{
					errorMessage = null;
					hasError = false;

					registerAndAuthorize();
				}

				// Transmission settings are written whatever the outcome, on this path and in the
				// catch below.
				setTransmissionSettings();

				if (errorMessage == null)
				{
					onRegReady();
				}
				else
				{
					isReady = false;
					if (mCallback != null)
					{
						mCallback.onFailed(errorMessage);
					}
				}
			}
			catch (Exception e)
			{
				setTransmissionSettings();

				errorMessage = context.getResources().getString(R.string.dialog_connection_error);
				hasError = true;
				isReady = false;
				if (mCallback != null)
				{
					mCallback.onFailed(errorMessage);
				}
			}

		}

		private void registerAndAuthorize()
		{
			// An existing non-empty pid means registration already succeeded, so a retry after
			// success does nothing.
			if (Cache.getProps().getPid() != null && Cache.getProps().getPid().length() > 0)
			{
				return;
			}
			Context aCont = context;

			PreferenceManager.putBoolean("key.new.User", true);

			try
			{
				String aToken;
				if (mRegisterWithHotsplots)
				{
					aToken = UserRegistration.registerWithoutPhoneNr(-1, HotsplotsHelper.getInstance().getRegisterGroupId());
				}
				else
				{
					aToken = UserRegistration.registerWithoutPhoneNr(-1, null);
				}

				// A token of three characters or fewer, or null, counts as a failed registration.
				if (aToken != null && aToken.length() > 3)
				{
					// response has the form "pid,ticket"
					String pid_ticket = UserRegistration.activateWithoutPhoneNr(aToken);
					// indexOf must be above zero, so the pid before the comma is non-empty; for
					// "42,abc" the pid is "42" and the ticket "abc", and any further commas stay
					// in the ticket.
					if (pid_ticket.indexOf(",") > 0)
					{
						Tracker.addTrackingDataEventClientUsageInitialConnection(Util.isWifiActiveCheck());
						AppState.setNewUserStatus(true);
						String aPid = pid_ticket.substring(0, pid_ticket.indexOf(","));
						String aTicket = pid_ticket.substring(pid_ticket.indexOf(",") + 1);

						setTransmissionSettings();
						// The pid is stored before Cache.updateAll and loadCid, which both work
						// from the new registration.
						Cache.getProps().setPid(aPid);
						Cache.getProps().setRegistred(false);
						Cache.setTicket(aTicket);

						// set up cache
						Cache.updateAll();

						// get cid
						loadCid(aPid);

						// Advertising-id registration runs on its own thread so setup does not
						// wait for it.
						new CheckForChangedAdIds(context).start();
					}
					else
					{
						errorMessage = aCont.getResources().getString(R.string.dialog_connection_error);
						hasError = true;
					}
				}
				else
				{
					errorMessage = aCont.getResources().getString(R.string.dialog_connection_error);
					hasError = true;
				}
			}
			catch (Exception e)
			{
				errorMessage = aCont.getResources().getString(R.string.dialog_connection_error);
				hasError = true;
			}
		}

		private void setTransmissionSettings()
		{
			PreferenceManager.setTransmissionSettings(true, true, FileSystemController.calcDefaultMinStorage());
		}

		@SuppressLint("ApplySharedPref")
		@Override
		public void run()
		{
			String tenantPart;

			Privotia.AppGlue appGlue = App.getAppGlue();

			//tenant part of licence key
			if ("privotia".equals(appGlue.getTenantName()))
			{
				tenantPart = "privotia";
			}
			else
			{
				tenantPart = appGlue.getTenantName() + "_" + appGlue.getLicenceNumber();
			}

			//licence key
			String licenceKey = "#" + tenantPart.hashCode();

			//check key
			if (!licenceKey.equals(appGlue.getLicenceKey()))
			{
				// The expected key is built from the tenant name, plus the licence number for any
				// tenant other than the default one; a mismatch stops setup before any
				// registration.
				errorMessage = "no valid license";
				hasError = true;

				if (mCallback != null)
				{
					mCallback.onFailed(errorMessage);
				}
				return;
			}

			String aPid = Cache.getProps().getPid();
			if (aPid == null || aPid.trim().length() == 0)
			{
				register();
			}
			else
			{
				// A stored pid means the client is already registered, so this path only reports
				// ready, without the cache update or download that onRegReady starts.
				isReady = true;

				if (mCallback != null)
				{
					mCallback.onSuccess();
				}
			}
		}
	}


	/**
	 * Registers the current advertising id when either stored id is missing, the stored
	 * advertising id differs, or the second stored id is non-empty; any exception is ignored, so
	 * failures are silent.
	 */
	public static class CheckForChangedAdIds extends Thread
	{
		public Context context;

		public CheckForChangedAdIds(Context context)
		{
			this.context = context;
		}

		@Override
		public void run()
		{
			String curAdId;

			try
			{
				String oldAdId = PreferenceManager.getString("SP_REGISTERED_AD_ID");
				String oldAppboyId = PreferenceManager.getString("SP_REGISTERED_APPBOY_ID");
				curAdId = AppInfoController.getGoogleAdId(context);

				if ((oldAdId == null) || (oldAppboyId == null))
				{
					// first call. register ids
					UserRegistration.registerAdIds(curAdId, "");
				}
				else if (!oldAdId.equals(curAdId) || !oldAppboyId.equals(""))
				{
					// changed. call with new ids
					UserRegistration.registerAdIds(curAdId, "");
				}
			}
			catch (Exception e)
			{
			}
		}

	}


	/**
	 * Failures here go to ErrorHandler with code 103 and do not set errorMessage, so registration
	 * still counts as successful without a cid.
	 */
	private void loadCid(String pid)
	{
		try
		{
			String cid = UserRegistration.getCID(pid);
			// Only a cid longer than two characters is accepted; it is stored with an empty client
			// key before the app values are refreshed.
			if (cid.length() > 2)
			{
				Cache.getProps().setCid(cid);
				Cache.getProps().setClientKey("");
				Cache.updateAppValues();
			}
			else
			{
				ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(103, "Keine CID SelectStartProgram 105", "Anmeldung. keine Verbindung. SelectStartProgram 106", null));
			}
		}
		catch (Exception e)
		{
			ErrorHandler.getInstance().handleError(new tv.privotia.android.util.error.Error(103, "Keine CID SelectStartProgram 170", "Anmeldung. Unerwartete Exception. SelectStartProgram 171", null));
		}
	}
}
