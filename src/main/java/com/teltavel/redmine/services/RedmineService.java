/*
 * Background service that polls each saved site's Atom activity feed and alerts the user about new
 * entries. onCreate loads the sites from preferences and starts a Handler loop; each tick launches
 * one FetchAsyncTask per site, whose onPostExecute compares the parsed entries with a per-site
 * cache, adjusts the shared poll interval, and either posts a system notification or queues the
 * entry for an in-app broadcast sent in batches. The site field is shared state: it is set for
 * each result before the notification helpers read it. When destroyed, the service stops its loop
 * and sets an alarm whose broadcast restarts it through BroadCastReceiver.
 */
package com.teltavel.redmine.services;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.Html;
import android.widget.RemoteViews;

import com.teltavel.redmine.R;
import com.teltavel.redmine.activities.IssueDetailActivity;
import com.teltavel.redmine.activities.SiteListActivity;
import com.teltavel.redmine.core.beans.Site;
import com.teltavel.redmine.core.beans.WorkHistoryContent;
import com.teltavel.redmine.helpers.NetworkResult;
import com.teltavel.redmine.utils.DateUtil;
import com.teltavel.redmine.utils.PreferenceUtil;
import com.teltavel.redmine.utils.UsingSessionCookieUtil;
import com.teltavel.redmine.utils.XMLUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RedmineService extends Service {
	private static final String KEY_SITES = "sites";
	private Site site;
	private HashMap<String, Site> allSites;
	/**
	 * One minute in milliseconds; the backoff in onPostExecute always restarts from this value.
	 */
	private int defaultInterval = 1 * 60000;
	/**
	 * Current delay between polls, shared by all sites; -1 until the first tick replaces it with
	 * the default.
	 */
	private int interval = -1;
	private Handler handler;
	/**
	 * Per site name: the last fetched feed entries, used as the baseline for spotting newer ones.
	 */
	private HashMap<String, ArrayList<WorkHistoryContent>> cacheActivities = new HashMap<String, ArrayList<WorkHistoryContent>>();
	/**
	 * Per site name: entries in the current result that are newer than the baseline.
	 */
	private HashMap<String, ArrayList<WorkHistoryContent>> newActivities = new HashMap<String, ArrayList<WorkHistoryContent>>();
	/**
	 * Per site name: entries waiting to be broadcast to the foreground app, at most four per
	 * broadcast.
	 */
	private HashMap<String, ArrayList<JSONObject>> notifyActivities = new HashMap<String, ArrayList<JSONObject>>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		// Each element of the sites array needs name, url, loginname and loginpassword; a missing
		// key throws and the catch skips every remaining site. Sites are keyed by name, so a
		// repeated name keeps the later entry.
		SharedPreferences pref = getSharedPreferences("pref", Context.MODE_PRIVATE);
		JSONArray sitesArray;
		allSites = new HashMap<String, Site>();

		try {
			sitesArray = new JSONArray(pref.getString(KEY_SITES, "[]"));
			JSONObject json_site;
			Site site;
			for (int i = 0; i < sitesArray.length(); i++) {
				json_site = sitesArray.getJSONObject(i);
				site = new Site(this, json_site.getString("name"),
						json_site.getString("url"), null);
				site.setSiteLoginName(json_site.getString("loginname"));
				site.setSiteLoginPassword(json_site.getString("loginpassword"));
				site.readHttpBasicAuthentication(json_site);
				allSites.put(json_site.getString("name"), site);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		PreferenceUtil.setContext(this);

		try {
			// The service is running again, so any pending restart alarm is cancelled before the
			// poll loop starts; the first check runs at once.
			unRegisterRestart();
			handler = new Handler();
			startRepeatingTask();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
		// Stops the poll loop and sets an alarm whose broadcast goes to BroadCastReceiver, which
		// starts the service again.
		registerRestart();
	}

	void registerRestart() {
		Intent intent = new Intent(this, BroadCastReceiver.class);
		intent.setAction("com.teltavel.service.restart");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime();
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime,
				0 * 10, sender);
	}

	/**
	 * Cancels the restart alarm; it matches because the intent has the same component, action and
	 * request code as in registerRestart.
	 */
	void unRegisterRestart() {
		Intent intent = new Intent(this, BroadCastReceiver.class);
		intent.setAction("com.teltavel.service.restart");
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);
	}

	/**
	 * Each tick starts the fetches, then schedules itself. The delay is read here, before the
	 * async results arrive, so a change made in onPostExecute applies from the following tick on.
	 */
	Runnable statusChecker = new Runnable() {
		@Override
		public void run() {
			checkNewActivity();

			if (interval == -1) {
				interval = defaultInterval;
			}
			handler.postDelayed(statusChecker, interval);
		}
	};

	void startRepeatingTask() {
		statusChecker.run();
	}

	void stopRepeatingTask() {
		handler.removeCallbacks(statusChecker);
	}

	private void checkNewActivity() {
		checkUpdated();
	}

	/**
	 * One FetchAsyncTask per site runs on the thread pool, so sites are fetched in parallel. The
	 * three per-site lists are created first because onPostExecute reads them without null checks.
	 */
	private void checkUpdated() {
		Iterator<String> iterator = allSites.keySet().iterator();
		String key;
		// checking new update for registered sites
		while (iterator.hasNext()) {
			key = iterator.next();
			site = allSites.get(key);

			if (cacheActivities.get(key) == null) {
				cacheActivities.put(key, new ArrayList<WorkHistoryContent>());
			}

			if (newActivities.get(key) == null) {
				newActivities.put(key, new ArrayList<WorkHistoryContent>());
			}

			if (notifyActivities.get(key) == null) {
				notifyActivities.put(key, new ArrayList<JSONObject>());
			}

			try {
				new FetchAsyncTask(key).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * check whether Enable notificaiton
	 * 
	 * @param content
	 *            title of notificaiton
	 * @return true = enable notification, false = not enable notification
	 */
	private boolean isEnabledNotification(String content) {
		PreferenceUtil.setContext(this);
		JSONArray selectedProjectArray;
		ArrayList<String> checkList = new ArrayList<String>();
		boolean enabled = false;
		String[] split;
		try {
			selectedProjectArray = new JSONArray(
					PreferenceUtil.getNotificationProjects());
			for (int i = 0; i < selectedProjectArray.length(); i++) {
				// Uses the first array element holding a key for the current site field, which
				// onPostExecute sets before calling this; project names mapped to true are
				// collected.
				if (selectedProjectArray.getJSONObject(i).has(site.getName())) {
					JSONObject object = selectedProjectArray.getJSONObject(i)
							.getJSONObject(site.getName());
					Iterator<String> iterator = object.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						if (object.getBoolean(key)) {
							checkList.add(key);
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The project name is the title text before the first " - "; for "Alpha - Bug #12: crash"
		// it is "Alpha". A parse error leaves the list empty, so nothing is enabled.
		split = content.split("( - )");
		for (String enabledProjectName : checkList) {
			if (enabledProjectName.equals(split[0])) {
				enabled = true;
				break;
			}
		}
		return enabled;
	}

	/**
	 * True when the current hour lies within the stored start and end hours, both inclusive, or
	 * when both are -1. With 9 and 18, hours 9 through 18 pass and 19 fails.
	 */
	private boolean isAllowTime() {
		int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int startTime = PreferenceUtil.getStartTime();
		int endTime = PreferenceUtil.getEndTime();

		return ((curHour >= startTime && curHour <= endTime) || (startTime == -1 && endTime == -1));
	}

	/**
	 * Fetches and parses one site's activity feed off the main thread, then on the main thread
	 * compares it with the cache and reacts.
	 */
	private class FetchAsyncTask extends
			AsyncTask<String, Integer, ArrayList<WorkHistoryContent>> {
		private String siteName;

		public FetchAsyncTask(String siteName) {
			this.siteName = siteName;
		}

		@Override
		protected ArrayList<WorkHistoryContent> doInBackground(String... params) {
			ArrayList<WorkHistoryContent> activities = new ArrayList<WorkHistoryContent>();
			WorkHistoryContent actObj;

			// On any failure this returns null, so onPostExecute keeps the last good poll's cache.
			try {
				Site fetchSite = allSites.get(siteName);

				UsingSessionCookieUtil usingSessionCookieUtil = UsingSessionCookieUtil
						.getInstance(RedmineService.this, fetchSite);
				// The feed URL is the site URL plus the activity Atom path, authenticated by the
				// atom key from the session helper.
				NetworkResult netRes = usingSessionCookieUtil
						.getHtmlForm(fetchSite.getSiteUrl()
								+ "/activity.atom?key="
								+ usingSessionCookieUtil.getAtomKey());

				SimpleDateFormat sf = DateUtil.getSimpleForamt();
				sf.setTimeZone(TimeZone.getTimeZone("UTC"));

				Document doc = XMLUtil.getDocument(netRes);
				Calendar cal = Calendar.getInstance();
				// Parses the feed's first updated element as UTC; the value is not kept, but a
				// missing or malformed element makes the whole fetch fail.
				cal.setTime(sf.parse(((Element) doc
						.getElementsByTagName("updated").item(0))
						.getFirstChild().getNodeValue()));

				// Every entry element becomes one WorkHistoryContent, in document order.
				NodeList list = doc.getElementsByTagName("entry");
				for (int i = 0; i < list.getLength(); i++) {
					actObj = new WorkHistoryContent((Element) list.item(i));
					activities.add(actObj);
				}

			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			return activities;
		}

		@Override
		protected void onPostExecute(ArrayList<WorkHistoryContent> result) {
			if (result != null) {
				// Sets the shared site field that isEnabledNotification and the notification code
				// read.
				site = allSites.get(siteName);

				// The first successful poll seeds the cache, so its entries are compared with
				// themselves and none counts as new.
				if (cacheActivities.get(siteName).size() == 0) {
					cacheActivities.get(siteName).addAll(result);
				}

				// Needed because the clear further down empties the whole map, dropping every
				// site's list.
				if (newActivities.get(siteName) == null) {
					newActivities.put(siteName,
							new ArrayList<WorkHistoryContent>());
				}

				// Only entries strictly newer than the first cached entry count as new: with the
				// cached first entry at 10:00, results at 10:05 and 09:50 add just 10:05.
				if (cacheActivities.get(siteName).size() > 0) {
					Date firstCacheDate = cacheActivities.get(siteName).get(0)
							.getUpdated();
					for (int i = 0; i < result.size(); i++) {
						Date newDate = result.get(i).getUpdated();

						if (firstCacheDate.getTime() < newDate.getTime()) {
							newActivities.get(siteName).add(
									result.get(i));
						}
					}

					// The latest result becomes the baseline for the next poll.
					cacheActivities.get(siteName).clear();
					cacheActivities.get(siteName).addAll(result);

					String comment;
					if (newActivities.get(siteName).size() > 0) {
						for (int j = 0; j < newActivities.get(siteName).size(); j++) {
							String content = newActivities.get(siteName).get(j)
									.getTitle();
							int issueId = newActivities.get(siteName).get(j)
									.getIssueId();
							comment = "";

							// While this app's task is in front, entries are queued as JSON for an
							// in-app broadcast; otherwise a system notification may be shown.
							if (checkTopActivityIsMintRedmine()) {
								JSONObject obj = new JSONObject();
								try {
									obj.put("content", content);
									obj.put("issueId", issueId);
									obj.put("siteName", site.getName());
								} catch (Exception e) {
									e.printStackTrace();
								}
								notifyActivities.get(siteName).add(obj);
							} else {
								if (newActivities != null) {
									if (newActivities.get(siteName).get(j)
											.getContent() != null) {
										// Html.fromHtml turns the markup into plain text; literal
										// paragraph tags still present afterwards are removed.
										comment = Html.fromHtml(
												newActivities.get(siteName)
														.get(j).getContent())
												.toString();
										if (comment.contains("<p>")) {
											comment = comment.replaceAll("<p>",
													"");
										}

										if (comment.contains("</p>")) {
											comment = comment.replaceAll(
													"</p>", "");
										}
									}
								}

								// A notification needs the global switch on, the current hour
								// allowed and the entry's project enabled for this site.
								if (PreferenceUtil.isNotificationEnabled()
										&& isAllowTime()) {
									try {
										if (isEnabledNotification(content)) {
											showNotify(content, comment,
													issueId, site.getName(), -1);
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						// New activity resets polling to one minute, empties newActivities for all
						// sites and sends any queued in-app entries.
						interval = defaultInterval;
						newActivities.clear();
						requestShowNotifyInActivity(siteName);
					} else {
						// Without new entries the delay triples: 3, 9, 27, 81 and 243 minutes; at
						// 243, which is at least 120, it resets to one minute and triples to 3
						// again. Each site's result applies this, so two quiet sites triple it
						// twice per tick.
						if (interval >= (120 * 60000)) {
							interval = defaultInterval;
						}
						interval *= 3;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts a site's queued entries as a JSON array in the object extra, at most four per
	 * broadcast, and repeats every six seconds until the queue is empty. With six queued, the
	 * first broadcast carries four and the next, six seconds later, the remaining two.
	 */
	private void requestShowNotifyInActivity(final String siteName) {
		if (notifyActivities.get(siteName).size() > 0) {
			Intent intent = new Intent("com.teltavel.new.activity");
			JSONArray array = new JSONArray();
			try {
				// Sizes one to three are sent whole and the queue cleared; after the size-one
				// branch clears it, the later checks see zero and add nothing.
				if (notifyActivities.get(siteName).size() == 1) {
					array.put(notifyActivities.get(siteName).get(0));
					intent.putExtra("object", array.toString());
					notifyActivities.get(siteName).clear();
				}

				if (notifyActivities.get(siteName).size() == 2) {
					array.put(notifyActivities.get(siteName).get(0));
					array.put(notifyActivities.get(siteName).get(1));
					intent.putExtra("object", array.toString());
					notifyActivities.get(siteName).clear();
				} else if (notifyActivities.get(siteName).size() == 3) {
					array.put(notifyActivities.get(siteName).get(0));
					array.put(notifyActivities.get(siteName).get(1));
					array.put(notifyActivities.get(siteName).get(2));
					intent.putExtra("object", array.toString());
					notifyActivities.get(siteName).clear();
				} else if (notifyActivities.get(siteName).size() >= 4) {
					array.put(notifyActivities.get(siteName).get(0));
					array.put(notifyActivities.get(siteName).get(1));
					array.put(notifyActivities.get(siteName).get(2));
					array.put(notifyActivities.get(siteName).get(3));
					intent.putExtra("object", array.toString());
					notifyActivities.get(siteName).remove(0);
					notifyActivities.get(siteName).remove(0);
					notifyActivities.get(siteName).remove(0);
					notifyActivities.get(siteName).remove(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendBroadcast(intent);
		}

		// The Handler binds to the calling thread's looper, the main thread when called from
		// onPostExecute.
		if (notifyActivities.get(siteName).size() != 0) {
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					requestShowNotifyInActivity(siteName);
				}
			}, 6000);
		}
	}

	/**
	 * True when the top activity of the most recent running task belongs to this app's package.
	 */
	private boolean checkTopActivityIsMintRedmine() {
		boolean isTop = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> info = activityManager
				.getRunningTasks(1);
		Iterator<ActivityManager.RunningTaskInfo> iterator = info.iterator();
		while (iterator.hasNext()) {
			ActivityManager.RunningTaskInfo runningTaskInfo = iterator.next();
			String packageName = runningTaskInfo.topActivity.getPackageName();
			if (packageName.equals("com.teltavel.redmine")) {
				isTop = true;
				break;
			} else {
				isTop = false;
			}
		}

		return isTop;
	}

	@SuppressLint("NewApi")
	private void showNotify(String title, String comment, int issueId,
			String siteName, int projectId) {
		// Tapping the notification opens the issue detail for this site and issue. issueId is both
		// the PendingIntent request code and the notification id, so a later notification for the
		// same issue replaces the earlier one, with FLAG_UPDATE_CURRENT refreshing the extras.
		Intent intent = new Intent(this, IssueDetailActivity.class);
		intent.putExtra("siteName", siteName);
		intent.putExtra("issue_id", issueId);

		// Up to Jelly Bean a plain Notification is built, cancelled on tap, with default sound and
		// lights; later versions use NotificationCompat with a custom expanded view holding the
		// title and comment.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
			PendingIntent pIntent = PendingIntent.getActivity(this, issueId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification notification = new Notification(R.drawable.ic_launcher,
					title, System.currentTimeMillis());
			notification.setLatestEventInfo(this, title, comment, pIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(issueId, notification);
		} else {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(SiteListActivity.class);
			PendingIntent pIntent = PendingIntent.getActivity(this, issueId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews expandedView = new RemoteViews(getPackageName(),
					com.teltavel.redmine.R.layout.custom_notification_view);
			expandedView.setTextViewText(R.id.notification_text_title,
					title);
			expandedView.setTextViewText(R.id.notification_text_content,
					comment);

			Notification n = new NotificationCompat.Builder(this)
					.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
					.setContentIntent(pIntent).setContentTitle(title)
					.setContentText(title).build();

			n.bigContentView = expandedView;
			notificationManager.notify(issueId, n);
		}
	}
}
