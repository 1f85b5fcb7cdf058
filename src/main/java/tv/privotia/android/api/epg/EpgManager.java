package tv.privotia.android.api.epg;

import android.os.AsyncTask;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tv.privotia.android.api.util.OkHttpHelper;
import tv.privotia.android.controller.FileSystemController;
import tv.privotia.android.util.PreferenceManager;
import tv.privotia.android.util.ServerConfig;

/**
 * Singleton Class representing a cached version of the epg.
 * Usage:
 * To prevent the app to heavy load the API must be called in background
 * EpgManager.getInstance().loadDataInBackground reads data from api and stores locally
 * When all epg data is here, EpgManager is ready and provides data for all epg with old data
 *
 * currently data is kept in storage and timeout is being checked to save heavy over download, see checkTimeStamp
 */
public class EpgManager {
	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * Created eagerly, so the cached EPG file is read the first time EpgManager is touched.
	 */
	public static final EpgManager ourInstance = new EpgManager();

	public EpgEnvelope mEpg;
	public int mTodayPos = -1;
	public String mTodayDate = null;
	public ArrayList<String> mDays;
	public HashMap<String,EpgDay> mDayMap = new HashMap<>();
	public long mLastCheck = 0;
	private final Object mDataLock = new Object();

	public static EpgManager getInstance() {
		return ourInstance;
	}

	public static boolean isToDay(String pIsoDate)
	{
		// A fixed locale keeps the yyyy-MM-dd output stable, so it can be compared as a string
		// with isodate.
		return new SimpleDateFormat(ISO_DATE_FORMAT, java.util.Locale.GERMAN).format(new Date()).equals(pIsoDate);
	}
	/**
	 * formats the given date to HH:mm format
	 *
	 * @param pDate date to be formated
	 * @return formated time string
	 */
	public static String getTime(Date pDate) {
		return new SimpleDateFormat("HH:mm", java.util.Locale.GERMAN)
				.format(pDate);
	}

	public EpgManager() {
		super();
		readData();
	}

	/**
	 * checks if given date is later
	 *
	 * @param date as String
	 * @param toBeCompared as String
	 * @return true if is correct
	 */
	private boolean isLaterThan(String date, String toBeCompared) {
		// Plain string order equals date order because yyyy-MM-dd is zero padded. A null date
		// throws, which readData treats like a broken file.
		return date.compareTo(toBeCompared) > 0;
	}

	/**
	 * collects helper data from initial loadings
	 */
	private void init() {
		int i = 0;
		String today = new SimpleDateFormat(ISO_DATE_FORMAT,
				java.util.Locale.GERMAN).format(new Date());
		mDays = new ArrayList<>(mEpg.epg.length);
		mDayMap.clear();
		mTodayPos = -1;
		mTodayDate = null;
		for (EpgDay day : mEpg.epg) {
			String title = day.getDateTitle();
			mDays.add(title);
			// Days with the same title share one key, and the later day replaces the earlier one.
			mDayMap.put(title, day);
			// If no day matches today, mTodayPos stays -1 and mTodayDate stays null.
			if (today.equals(day.isodate)) {
				mTodayPos = i;
				mTodayDate = title;
			}
			i++;
		}
	}

	private void readData() {
		try (FileInputStream fis = new FileInputStream(getEpgFile());
			 InputStreamReader isr = new InputStreamReader(fis))
		{
			Gson gson = new Gson();
			// Any failure while parsing, trimming or indexing reaches the catch, which deletes the
			// cached file so the next loadData downloads it again.
			mEpg = gson.fromJson(new JsonReader(isr), EpgEnvelope.class);

			// Trim before init so mDays, mDayMap and mTodayPos only cover the kept days.
			trim();
			init();
		}
		catch (Exception e)
		{
			if(getEpgFile().exists()){
				getEpgFile().delete();
			}
		}

	}

	public EpgDay getDay(String pDate)
	{
		synchronized (mDataLock) {
			return mDayMap.get(pDate);
		}
	}

	public List<String> getDayDate() {
		// Empty list until a file has been read.
		synchronized (mDataLock) {
			return mDays != null ? mDays : new ArrayList<>();
		}
	}

	public File getEpgFile() {
		// The file name follows the stored timestamp, so storing a new timestamp points here to a
		// file that does not exist yet and forces a download.
		return new File(FileSystemController.getEpgCacheDir(), PreferenceManager.getEpgTimestamp()+".json");
	}

	public List<EpgShow> getShowsForToday()
	{
		ArrayList<EpgShow> lShows = new ArrayList<>();
		synchronized (mDataLock) {
			if (mTodayDate != null) {
				EpgDay lToday = mDayMap.get(mTodayDate);

				for (EpgShow lShow: lToday.shows)
				{
					// Keeps running and upcoming shows. isNow gives -1 only for past shows or an
					// unparsable stop.
					if (lShow.isNow()>=0)
						lShows.add(lShow);
				}
			}
		}
		return lShows;
	}

	public int getToDayPos() {
		synchronized (mDataLock) {
			return mTodayPos;
		}
	}

	public boolean isReady()
	{
		return mEpg != null;
	}

	/**
	 * checks timestamp of server file, at most every half a day
	 * if the server reports a different timestamp, it is stored so that a new data file is used
	 *
	 * @return if stored data is the newest
	 */
	private boolean checkTimestamp()
	{
		// Within 12 hours (43,200,000 ms) of the last confirmed check, the server is not asked.
		// mLastCheck starts at 0, so the first call always asks.
		if (mLastCheck + (1000 * 60 * 60 * 12 /* half a day */)> System.currentTimeMillis())
			return true;
		try
		{
			String baseUrl = ServerConfig.getEpgUrl();
			// The timestamp endpoint is the EPG URL with the .json extension swapped for
			// .timestamp.
			baseUrl = baseUrl.replace(".json", ".timestamp");
			HttpUrl url = HttpUrl.parse(baseUrl);
			if (url == null)
				return false;
			HttpUrl.Builder urlBuilder = url
					.newBuilder();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(urlBuilder.build());
			Request request = requestBuilder.build();
			Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
			if (response.isSuccessful()) {

				ResponseBody body = response.body();
				if (body == null)
					return false;
				String timeStamp = body.string().replace("\n","");
				if (timeStamp.length()!=0 && PreferenceManager.getEpgTimestamp().equals(timeStamp))
				{
					mLastCheck = System.currentTimeMillis();
					return true;	// no new data available
				}
				// An empty body stores "1.json" and leaves mLastCheck unchanged, so the next call
				// asks the server again.
				if (timeStamp.length() == 0)
					timeStamp="1.json";	// trivial server : no timestamp available
				else
					mLastCheck = System.currentTimeMillis();
				// Changes getEpgFile(), which makes loadData download into the new name.
				PreferenceManager.setEpgTimestamp(timeStamp);
				// new data is available
			} else {
				response.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// False means a new timestamp, a failed request or an IOException, and loadData then
		// downloads.
		return false;
	}

	/**
	 * loading is done in background and the callback is informed afterwards
	 */
	public static class EpgLoader extends AsyncTask<EpgCallback, Void, Boolean>
	{
		public EpgCallback mCallback;

		@Override
		public Boolean doInBackground(EpgCallback... epgCallbacks) {
			// Only the first callback is used.
			mCallback = epgCallbacks[0];
			if (getInstance().loadData())
			{
				// Also runs when the cache was already current, so a true result does not prove
				// that new data arrived.
				synchronized (getInstance().mDataLock) {
					getInstance().readData();
				}
				return true;
			}
			return false;
		}

		@Override
		public void onPostExecute(Boolean loadednewdata) {
			// AsyncTask calls this on the main thread.
			mCallback.onEpgLoaded(loadednewdata);
		}
	}

	public interface EpgCallback
	{
		void onEpgLoaded(boolean loadedNewData);
	}

	/**
	 * Synchronized so concurrent loaders never write the EPG file at the same time. Returns true
	 * when the cache is current or a download finished.
	 */
	public synchronized boolean loadData()
	{
		// checkTimestamp must run first, because it may change the name returned by getEpgFile().
		if (checkTimestamp() && getEpgFile().exists())
			return true;

		OutputStream output = null;
		InputStream input = null;
		try {
			HttpUrl url = HttpUrl.parse(ServerConfig.getEpgUrl());
			if (url == null)
				return false;
			HttpUrl.Builder urlBuilder = url
					.newBuilder();

			Request.Builder requestBuilder = new Request.Builder();
			requestBuilder.url(urlBuilder.build());
			Request request = requestBuilder.build();
			Response response = FirebasePerfOkHttpClient.execute(OkHttpHelper.getOkHttpClient().newCall(request));
			if (response.isSuccessful()) {

				ResponseBody body = response.body();
				if (body == null)
					return false;
					input = body.byteStream();
					output = new FileOutputStream(getEpgFile());

					byte data[] = new byte[1024];
					int count;
					while ((count = input.read(data)) != -1) {
						output.write(data, 0, count);
					}
					input.close();
					output.flush();
					return true;
			} else {
				response.close();
			}

		} catch (IOException e) {
			// Any I/O error returns false; the finally block still closes both streams.
			return false;
		}
		finally {
			try {
				if (input != null)
					input.close();
			} catch (Exception e) {
			}
			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
			}
		}
		return false;
	}

	public void loadDataInBackground(EpgCallback pCallback)
	{
		EpgLoader asyncTask = new EpgLoader();
		asyncTask.execute(pCallback);
	}



	/**
	 * Trims Epg data to defined # days before and after of current date
	 */
	public void trim() {
		ArrayList<EpgDay> days  = new ArrayList<>(mEpg.epg.length);

		// trim to 14 days before and 28 days after
		for (EpgDay day : mEpg.epg) {
			SimpleDateFormat format = new SimpleDateFormat(
					ISO_DATE_FORMAT, java.util.Locale.GERMAN);

			Calendar cal = Calendar.getInstance();
			// Both bounds are exclusive, so the kept days run from 14 days ago through 28 days
			// ahead. For example, today-15 and today+29 are both dropped.
			cal.add(Calendar.DAY_OF_YEAR, -(14+1));
			String before = format.format(cal.getTime());

			cal = Calendar.getInstance();
			// +1 since the comparison excludes the limit itself
			cal.add(Calendar.DAY_OF_YEAR, 28+1);
			String after = format.format(cal.getTime());

			if (isLaterThan(day.isodate, before) && isLaterThan(after, day.isodate)) {
				days.add(day);
			}
			mEpg.epg = new EpgDay[days.size()];
			days.toArray(mEpg.epg);
		}
	}
}
