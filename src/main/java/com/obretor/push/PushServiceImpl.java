/*
 * Holds the logic of a push Service: init receives the Android Service, and the lifecycle calls
 * are forwarded to these methods. onCreate tries to take a singleton lock. Only the holder sets up
 * the timer, wake-up receiver, watchdog, config, plugins, worker and session, while a process
 * without the lock leaves singletonLock null and stops itself on the next start command.
 * onStartCommand starts the push worker once, schedules the wake-up and stat alarms, sets up
 * stats, and then sends INVOKE intents to handleWorkerCommand and handles CONTROL intents in
 * place. Commands change PushSession and PushConfig, then sendRequests or syncServiceData
 * broadcast the new state and write it to data files.
 */
package com.obretor.push;

import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.obretor.plugin.PluginManager;
import com.obretor.data.CommandResult;
import com.obretor.data.ConfigManager;
import com.obretor.data.DataFile;
import com.obretor.data.PushHelper;
import com.obretor.data.SdkInitializer;
import com.obretor.data.SingletonLock;
import com.obretor.data.StatScheduler;
import com.obretor.data.SyncBinderProvider;
import com.obretor.data.WatchdogHelper;
import com.obretor.log.PushUtils;
import com.obretor.plugin.IPushService;
import com.obretor.push.request.DailyStatLog;
import com.obretor.push.request.PushConnection;
import com.obretor.push.request.TagMessage;
import com.obretor.push.request.WorkerController;
import com.obretor.push.request.ClickMessage;
import com.obretor.pushsdk.PushSdkApiImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

public class PushServiceImpl implements IPushService
{
	/**
	 * Static and set on each register command; true only when that command's data carried the
	 * ",CHANGE" marker.
	 */
	private static boolean tagChanged = false;
	/**
	 * Non-null only while this instance holds the lock; onStartCommand and onDestroy use it to
	 * tell whether this is the active service.
	 */
	SingletonLock singletonLock;
	Service service;
	PushSession pushSession;
	/**
	 * True once startPushWorker has succeeded; it is reset in onDestroy.
	 */
	private boolean workerStarted = false;
	/**
	 * Ensures the stats client list, token and schedule are set up at most once per instance.
	 */
	private boolean initialized = false;
	PushConnection connection;
	private WeakupHostAppReceiver receiver;
	private ConfigListener workerCallback = new ServiceConfigListener(this);

	// Runs the location task on its own background thread.
	static void postLocationTask(PushServiceImpl impl, String data)
	{
		// Null or empty data does nothing; each other call starts a new named HandlerThread.
		if (!TextUtils.isEmpty(data))
		{
			try
			{
				HandlerThread thread = new HandlerThread("push_location");
				thread.start();
				new Handler(thread.getLooper()).post(new LocationTask(impl, data));
			}
			catch (Exception e)
			{
				PushUtils.logException(e);
			}
		}
	}

	/**
	 * Returns false when offline or when no app is registered; otherwise it creates a new
	 * connection on every call and hands it to the worker with the current session.
	 */
	private boolean startPushWorker()
	{
		PushUtils.logDebug("sdk_push_service", "start push worker invoked");
		if (PushHelper.isOffline(service))
		{
			PushUtils.logDebug("sdk_push_service", "network disconnected, won't start push worker");
			return false;
		}
		List<AppConfig> list = PushConfig.getApps();
		if ((list == null) || (list.size() == 0))
		{
			return false;
		}
		connection = new PushConnection("push.service.example", 8100);
		WorkerController.start(connection, pushSession);
		return true;
	}

	public PushServiceImpl()
	{
	}

	public void init(Service service)
	{
		this.service = service;
	}

	/**
	 * Flushes the worker first, then broadcasts and stores a snapshot of all pending requests.
	 */
	private void sendRequests()
	{
		WorkerController.flush();
		syncRequests(service);
	}

	/**
	 * init must have been called first, because each step reads the service.
	 */
	public void onCreate()
	{
		try
		{
			PushUtils.logDebug("sdk_push_service", service.getPackageName() + ": service onCreate called!");
			PushUtils.logRegister(service.getPackageName(), ": service onCreate called!");
			// Runs only until the first-install flag is set, so initialization is scheduled once
			// per install.
			if (!PushUtils.isAppFirstInstall(service))
			{
				PushUtils.logRegister(service.getPackageName(), ": Setting.getHasInstalled(mContext) !");
				PushHelper.scheduleInit(service);
				PushUtils.markAppFirstInstall(service);
			}
			PushHelper.enableComponents(service);
			singletonLock = new SingletonLock();
			// When the lock is held elsewhere, singletonLock stays null, so onStartCommand stops
			// this service and onDestroy skips teardown; the watchdog is cancelled so it does not
			// keep restarting this copy.
			if (!singletonLock.acquire())
			{
				singletonLock = null;
				PushUtils.logRegister(service.getPackageName(), ": singleton lock occupied by other instance!");
				PushUtils.logException("singleton lock occupied by other instance" + singletonLock);
				PushUtils.logDebug("sdk_push_service", "singleton lock occupied by other instance");
				WatchdogHelper.cancelWatchdog(service);
			}
			else
			{
				// Fires every 1000 ms, starting 1000 ms after creation.
				new Timer().schedule(new ServiceTimerTask(this), 1000L, 1000L);
				PushUtils.logRegister(service.getPackageName(), ": 抢成功了!");
				PushUtils.logException("抢成功了" + PushSdkApiImpl.getCurProcessName(service));
				receiver = new WeakupHostAppReceiver();
				IntentFilter intentFilter = new IntentFilter("check_weather_weakup_app");
				service.registerReceiver(receiver, intentFilter);
				WeakupHostAppReceiver.scheduleCheck(service);

				SdkInitializer.init();

				String component = service.getPackageName() + "/" + service.getClass().getName();
				WatchdogHelper.startWatchdog(service, component, "com.obretor.action.CONTROL", 60);
				PushConfig.init(service);
				PushHelper.startInitThread(service);
				PluginManager.loadPlugins(service);
				// Runs after PushConfig.init because it reads the registered app list.
				checkApps();
				WorkerController.init();
				// The session is assigned only on the lock-holder path; handleWorkerCommand is
				// reached only when the lock is held, so it never sees this unset.
				pushSession = PushSession.getInstance();
				ConfigManager.getInstance().start();
				PushHelper.sendPickupBroadcast(service);
				PushUtils.notifyHostCreate(service);
			}
		}
		catch (Exception e)
		{
			PushUtils.logException(e);
		}
	}

	/**
	 * For each registered app: removes it from config if its package is not installed, starts
	 * MediateService when the app is this package and declares it, and otherwise calls
	 * checkAndRevive. A failure for one app is logged and the loop goes on.
	 */
	private void checkApps()
	{
		List<AppConfig> list = PushConfig.getApps();
		if (list != null)
		{
			for (AppConfig appConfig : list)
			{
				try
				{
					if (!PushHelper.isPackageInstalled(service, appConfig.packageName))
						PushConfig.removeApp(appConfig.packageName);
					if (appConfig.packageName == null)
						continue;
					if (appConfig.packageName.equals(service.getPackageName()))
					{
						ComponentName cn = new ComponentName(appConfig.packageName, "com.obretor.push.MediateService");
						PackageManager pm = service.getPackageManager();
						if (PushHelper.hasService(pm, cn))
						{
							PushHelper.startMediateService(service, appConfig.packageName);
						}
						continue;
					}
					PushHelper.checkAndRevive(service, appConfig.packageName);
				}
				catch (Exception ex)
				{
					PushUtils.logException(ex);
				}
			}
		}

	}

	public void onDestroy()
	{
		try
		{
			// Only the lock holder tears down; resetting workerStarted lets a later start command
			// start the worker again.
			if (singletonLock != null)
			{
				singletonLock.release();
				singletonLock = null;
				PushUtils.logDebug("sdk_push_service", "singleton lock released");
				WorkerController.stop();
				PushConfig.setConfigListener(null);
				workerStarted = false;
				PushUtils.notifyHostDestroy(service);
				service.unregisterReceiver(receiver);
				PushUtils.logDebug("sdk_push_service", "stop push service");
			}
			PushUtils.logException("service onDestroy called." + PushSdkApiImpl.getCurProcessName(service));
			PushUtils.logDebug("sdk_push_service", "service onDestroy called.");
		}
		catch (Exception e)
		{
			PushUtils.logException(e);
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId)
	{
		try
		{
			PushHelper.enableComponents(service);
			// This instance lost the lock in onCreate, so it stops and asks not to be recreated.
			if (singletonLock == null)
			{
				PushUtils.logDebug("sdk_push_service", "stop self as there is another service running");
				service.stopSelf();
				return Service.START_NOT_STICKY;
			}
			if ((intent != null) && ("com.obretor.action.CONTROL".equals(intent.getAction())))
				SdkInitializer.execute(new ControlTask(this));
			// Records this package as the service package when it differs, and broadcasts the
			// changed service data.
			if (!service.getPackageName().equals(PushConfig.getServicePackage()))
			{
				PushConfig.setServicePackage(service.getPackageName());
				syncServiceData(service);
			}

			if (!workerStarted)
			{
				workerStarted = startPushWorker();
				if (workerStarted)
				{
					// Wake-up alarm: first after 300000 ms (five minutes), then every five
					// minutes.
					PushHelper.scheduleAlarm(300000L, 300000L, "com.obretor.action.WAKEUP_ALARM");

					long currentTime = System.currentTimeMillis();
					long lastUpdateTime = PushUtils.getStatUploadTime(service);
					// On the very first run the stored time is set to now, but the local
					// lastUpdateTime stays 0, so the 48-hour check below is true and the stat
					// alarm fires after 10 s.
					if (lastUpdateTime == 0L)
					{
						PushUtils.setStatUploadTime(service, currentTime);
					}
					long delay = PushHelper.nextSendTime(2, 7) - currentTime;
					// 172800000 ms is 48 hours; if stats have not been uploaded for longer than
					// that, the daily stat alarm first fires in 10 s instead of at the next
					// computed send time.
					if (currentTime - lastUpdateTime > 172800000L){
                        delay = 10000L;
                    }
					PushHelper.scheduleAlarm(delay, AlarmManager.INTERVAL_DAY, "com.obretor.action.STAT_ALARM");

					// The config listener is attached only once the worker is running.
					PushConfig.setConfigListener(workerCallback);

					List<AppConfig> list = PushConfig.getApps();
					if (list != null)
					{
						for (AppConfig appConfig : list)
							RegistrationNotifier.notifyRegistered(appConfig);
					}
				}
				// Sits outside the success check, so stats are set up even when the worker failed
				// to start, but only once per instance.
				if (!initialized && PushUtils.isStatEnabled(service))
				{
					initialized = true;

					Context context = PushConfig.getContext();
					PushUtils.setClientList(context, PushConfig.getPackageNames());
					PushUtils.setToken(context, PushConfig.getToken());
					PushUtils.setSdkVersion(context, "2.1.1|011");

					PushUtils.uploadStat(context);

					StatScheduler.schedule(context);
				}
			}
			if (intent != null)
			{
				PushUtils.logDebug("sdk_push_service", "handle service intent: " + intent.getAction());
				String action = intent.getAction();
				if (action != null)
				{
					if (action.equals("com.obretor.action.INVOKE"))
					{
						handleWorkerCommand(intent);
					}
					else if (action.equals("com.obretor.action.CONTROL"))
					{
						String payload = intent.getStringExtra("com.obretor.PAYLOAD");
						if (payload != null)
						{
							IntentData intentData = new IntentData();
							intentData.parse(payload);
							if (TextUtils.isEmpty(intentData.command))
							{
								PushUtils.logDebug("sdk_push_service", "invalid command in handleControlCommand, command is null");
							}
							else
							{
								PushUtils.logDebug("sdk_push_service", "handle control command:" + intentData.toJson());
								if (intentData.command.equals("suspend_worker"))
								{
									// A suspend request is honoured only while the device is
									// offline.
									if (PushHelper.isOffline(service))
										WorkerController.stop();
								}
								else if (intentData.command.equals("resume_worker"))
								{
									if (!WorkerController.isRunning())
										startPushWorker();
								}
								else if (intentData.command.equals("wake_up_alarm"))
								{
									WorkerController.onWakeUp(service);
									// Restarts only a worker that had started before, has since
									// stopped, and has a network.
									if ((workerStarted) && (!WorkerController.isRunning()) && (PushHelper.isNetworkAvailable(service)))
										startPushWorker();
								}
								else if (intentData.command.equals("retry_connect"))
								{
									WorkerController.retryConnect();
								}
								else if (intentData.command.equals("restart_watchdog"))
								{
									String component = service.getPackageName() + "/" + service.getClass().getName();
									WatchdogHelper.startWatchdog(service, component, "com.obretor.action.CONTROL", 60);
								}
								else if (intentData.command.equals("restart_service"))
								{
									service.stopSelf();
								}
								else if (intentData.command.equals("awaken_service"))
								{
									PushUtils.logDebug("sdk_push_service", "awaken push service");
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			PushUtils.logException(e);
		}
		// START_STICKY asks the system to recreate the service after it is killed; only the path
		// without the lock returns START_NOT_STICKY.
		return Service.START_STICKY;
	}

	public IBinder onBind(Intent intent)
	{
		// Binding returns the sync adapter binder, whatever the intent.
		return SyncBinderProvider.getInstance(service).getSyncAdapterBinder();
	}

	/**
	 * Parses the payload extra into an IntentData, drops it if there is no command or the command
	 * is not in the accepted set, and then branches on the command. "start" and "clear_pa_data"
	 * pass the check but have no branch, so nothing happens for them.
	 */
	private void handleWorkerCommand(Intent intent)
	{
		boolean statAdded = false;
		String payload = intent.getStringExtra("com.obretor.PAYLOAD");
		if (payload == null)
		{
			PushUtils.logDebug("sdk_push_service", "invalid command in handleWorkerCommand, no payload");
			return;
		}

		IntentData intentData = new IntentData();
		intentData.parse(payload);
		if (TextUtils.isEmpty(intentData.command))
		{
			PushUtils.logDebug("sdk_push_service", "invalid command in handleWorkerCommand, command is null");
			return;
		}

		PushUtils.logDebug("sdk_push_service", "handle command: " + intentData.toJson());

		String command = intentData.command;
		boolean known = (command.equals("register")) || (command.equals("add_tag")) || (command.equals("delete_tag")) || (command.equals("unregister")) || (command.equals("click")) || (command.equals("log_statistics")) || (command.equals("start"))
				|| (command.equals("bind_alias")) || (command.equals("unbind_alias")) || (command.equals("register_other")) || (command.equals("delete_ok")) || (command.equals("send_pa_data")) || (command.equals("clear_pa_data"));

		if (!known)
		{
			PushUtils.logDebug("sdk_push_service", "invalid command in handleWorkerCommand, command=" + intentData.command);
			return;
		}

		if (intentData.command.equals("register"))
		{
			if (intentData.payload instanceof AppConfig)
			{
				AppConfig appConfig = (AppConfig) intentData.payload;
				try
				{
					// A ",CHANGE" suffix in the data is stripped and remembered in tagChanged
					if ((intentData.data != null) && (!intentData.data.equals("")) && (!intentData.data.equals("null")) && (intentData.data.contains(",CHANGE")))
					{
						// For example, "abc,CHANGE" becomes "abc" and sets tagChanged.
						String[] strs = intentData.data.split(",");
						if (strs.length > 0)
						{
							intentData.data = strs[0];
							tagChanged = true;
						}
						else
						{
							tagChanged = false;
						}

					}
					else
					{
						tagChanged = false;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				// A "start" register sent from this package only records it as the service
				// package.
				if (("start".equals(intentData.data)) && (intentData.packageName.equals(service.getPackageName())))
				{
					PushConfig.setServicePackage(service.getPackageName());
				}
				else
				{
					// An app that is already known gets its token file rewritten and a
					// registration notice; a new app is added as a client and registered in the
					// session, and the requests are sent.
					if (PushConfig.findApp(appConfig.packageName) != null)
					{
						PushHelper.writeTokenFile("" + PushConfig.getToken());
						RegistrationNotifier.notifyRegistered(appConfig);
					}
					else
					{
						PushUtils.addClient(PushConfig.getContext(), appConfig.packageName);
						pushSession.register(appConfig.toRegisterMessage());
						sendRequests();
					}
					if (PushConfig.addApp(appConfig))
						syncServiceData(service);
				}

				// The service data is broadcast again here whether or not addApp changed anything.
				syncServiceData(service);
				// Registrations that carry the change marker are not added to the app list.
				if (!tagChanged)
				{
					AppListUtils.addApp(service, appConfig.appId, appConfig.packageName);
				}
			}
		}
		else if (intentData.command.equals("add_tag"))
		{
			if (intentData.payload instanceof TagMessage)
			{
				TagMessage tagInfo = (TagMessage) intentData.payload;
				AppConfig ac = PushConfig.findApp(intentData.packageName);
				if (ac != null)
				{
					// The appId is always taken from config for the sending package, overriding
					// whatever the payload carried.
					tagInfo.appId = ac.appId;
					if (pushSession.addTags(tagInfo))
					{
						sendRequests();
					}
					else
					{
						ac = PushConfig.findAppById(tagInfo.appId);
						if (ac != null)
						{
							CommandResult cr = new CommandResult();
							cr.command = "add_tag";
							cr.target = ac.packageName;
							// Code 2 reports that the session refused the tags; the requested tags
							// are returned as JSON in addition.
							cr.code = 2;
							cr.error = "It is not allowed to add more than 16 tags";
							Set<Short> set = new HashSet<Short>();
							if (tagInfo.tags != null)
								set.addAll(tagInfo.tags);
							cr.addition = PushHelper.tagsToJson(set);
							PushUtils.sendCommandResult(PushConfig.getContext(), cr);
						}
					}
				}
				else
				{
					// The sending package is not registered, so an unregistered error is returned
					// to it.
					PushUtils.sendUnregisterError(service, intentData.packageName, intentData.command);
				}
			}
		}
		else if (intentData.command.equals("delete_tag"))
		{
			if (intentData.payload instanceof TagMessage)
			{
				TagMessage tagInfo = (TagMessage) intentData.payload;
				AppConfig ac = PushConfig.findApp(intentData.packageName);
				if (ac != null)
				{
					tagInfo.appId = ac.appId;
					if (pushSession.deleteTags(tagInfo))
					{
						sendRequests();
					}
					else
					{
						ac = PushConfig.findAppById(tagInfo.appId);
						if (ac != null)
						{
							CommandResult cr = new CommandResult();
							cr.command = "delete_tag";
							cr.target = ac.packageName;
							// Code 3 reports that none of the requested tags existed.
							cr.code = 3;
							cr.error = "All tags to remove do not exist";
							Set<Short> set = new HashSet<Short>();
							if (tagInfo.tags != null)
								set.addAll(tagInfo.tags);
							cr.addition = PushHelper.tagsToJson(set);
							PushUtils.sendCommandResult(PushConfig.getContext(), cr);
						}
					}
				}
				else
				{
					PushUtils.sendUnregisterError(service, intentData.packageName, intentData.command);
				}
			}
		}
		else if (intentData.command.equals("bind_alias"))
		{
			AppConfig ac = PushConfig.findApp(intentData.packageName);
			if (ac == null)
			{
				PushUtils.sendUnregisterError(service, intentData.packageName, intentData.command);
			}
			else
			{
				// Aliases are keyed by the app id as a string, and data is the alias.
				pushSession.bindAlias("" + ac.appId, intentData.data);
				sendRequests();
			}
		}
		else if (intentData.command.equals("unbind_alias"))
		{
			AppConfig ac = PushConfig.findApp(intentData.packageName);
			if (ac == null)
			{
				PushUtils.sendUnregisterError(service, intentData.packageName, intentData.command);
			}
			else
			{
				pushSession.unbindAlias("" + ac.appId, intentData.data);
				sendRequests();
			}
		}
		else if (intentData.command.equals("unregister"))
		{
			// The package to unregister is read from data, not from packageName.
			AppConfig ac = PushConfig.findApp(intentData.data);
			if (ac == null)
			{
				PushUtils.logDebug("sdk_push_service", "try to unregister unexisted app: " + intentData.toJson());
			}
			else
			{
				// Removes the app from the client list, session, config and app list, then
				// broadcasts the service data and the requests.
				PushUtils.deleteClient(PushConfig.getContext(), ac.packageName);
				pushSession.unregister(ac.appId);
				PushConfig.removeApp(intentData.data);
				AppListUtils.removeApp(service, ac.packageName);
				syncServiceData(service);
				sendRequests();
			}
		}
		else if (intentData.command.equals("click"))
		{
			if (intentData.payload instanceof ClickMessage)
			{
				ClickMessage clickMessage = (ClickMessage) intentData.payload;
				pushSession.addClick(clickMessage);
				sendRequests();
			}
			else
			{
				PushUtils.logDebug("sdk_push_service", "click invalid message: " + intentData.toJson());
			}
		}
		else if (intentData.command.equals("log_statistics"))
		{
			if (PushUtils.isStatEnabled(service))
			{
				String statJson;
				// Each head entry is deleted before it is checked, so an entry with empty stats is
				// consumed and ends the loop.
				while (!TextUtils.isEmpty(statJson = PushUtils.getHeadDailyAppStat(PushConfig.getContext())))
				{
					PushUtils.logDebug("sdk_push_service", "head daily stat json: " + statJson);
					DailyStatLog dailyStatLog = new DailyStatLog();
					dailyStatLog.parse(statJson);
					PushUtils.deleteHeadDailyAppStat(service);
					if ((dailyStatLog.stats == null) || (dailyStatLog.stats.isEmpty()))
						break;
					if ((dailyStatLog.whiteList != null) && (dailyStatLog.whiteList.length() != 0))
					{
						PushUtils.splitWhiteList(dailyStatLog, new WhiteListCallback(this));
					}

					PushUtils.logDebug("sdk_push_service", "Add log stat, data is: " + dailyStatLog.toJson());
					pushSession.addDailyStat(dailyStatLog);
					statAdded = true;

				}
				// Requests are sent only if at least one daily stat was added.
				if (statAdded)
					sendRequests();
			}
		}
		else if (intentData.command.equals("register_other"))
		{
			if (PushHelper.isPlatformSupported(service))
			{
				if (intentData.payload instanceof AppConfig)
				{
					AppConfig ac = (AppConfig) intentData.payload;
					// Requires both platform support and a non-empty token from the other push
					// channel.
					if ((ac != null) && (!TextUtils.isEmpty(ac.otherToken)))
					{
						PushUtils.logDebug("tag_other", "register other push, data:" + ac.toJson());
						startPushWorker();
						if (("start".equals(intentData.data)) && (intentData.packageName.equals(service.getPackageName())))
						{
							PushConfig.setOtherToken(ac.packageName, ac.otherToken);
						}
						else
						{
							if (PushConfig.findApp(ac.packageName) != null)
							{
								PushConfig.setOtherToken(ac.packageName, ac.otherToken);
							}
							else
							{
								// If a new app cannot be added, the method returns without
								// syncing.
								if (!PushConfig.addOtherApp(ac))
									return;
							}
							syncServiceData(service);
						}
					}
				}
			}
		}
		else if (intentData.command.equals("delete_ok"))
		{
			String packageName = intentData.packageName;
			// Acts only when this package actually has a token from the other push channel;
			// clearing it restarts the worker and broadcasts the change.
			if ((!TextUtils.isEmpty(packageName)) && (!TextUtils.isEmpty(PushConfig.getOtherToken(packageName))))
			{
				PushConfig.setOtherToken(packageName, null);
				startPushWorker();
				syncServiceData(service);
			}
		}
		else if (intentData.command.equals("send_pa_data"))
		{
			if (intentData.payload instanceof PaDataPayload)
			{
				PaDataPayload paDataPayload = (PaDataPayload) intentData.payload;
				// Stores the data in the session, replies to the sending package with
				// "clear_pa_data" carrying the same payload, and then sends the requests.
				pushSession.addPaData(service, paDataPayload);
				String packageName = intentData.packageName;

				if (paDataPayload != null)
				{
					IntentData reply = null;
					try
					{
						reply = new IntentData();
						reply.command = "clear_pa_data";
						reply.packageName = packageName;
						reply.payload = paDataPayload;
					}
					catch (Exception e)
					{
						PushUtils.logException(e.getMessage() + "before sendTargetIntent has an exception");
					}
					CommandSender.sendTo(PushConfig.getContext(), reply, packageName);
				}
				else
				{
					PushUtils.logException("no target to send");
				}

				sendRequests();
			}
		}
	}

	public static void syncRequests(Context context)
	{
		IntentData intentData = new IntentData();
		intentData.command = "sync_requests";
		intentData.data = PushHelper.getAllRequestsJson();
		// Nothing is sent or written when there are no pending requests.
		if (!TextUtils.isEmpty(intentData.data))
		{
			intentData.packageName = context.getPackageName();
			CommandSender.send(context, intentData);
			PushHelper.writeDataFile(intentData.data, DataFile.RequestData);
		}
	}

	public static void syncServiceData(Context context)
	{
		IntentData intentData = new IntentData();
		intentData.command = "sync_service_data";
		intentData.data = PushConfig.getServiceData();
		// Nothing is sent or written when the config yields no service data; otherwise it is
		// broadcast and saved to the server data file.
		if (!TextUtils.isEmpty(intentData.data))
		{
			intentData.packageName = context.getPackageName();
			CommandSender.send(context, intentData);
			PushHelper.writeDataFile(intentData.data, DataFile.ServerData);
		}
	}
}
