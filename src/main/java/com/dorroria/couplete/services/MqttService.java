/*
 * Keeps an MQTT subscription to the user's couple topic and turns arriving messages into
 * notifications. Static helpers send action intents, and onStartCommand passes them to start,
 * stop, keepalive and reconnect handling. Connecting runs on a dedicated HandlerThread:
 * MqttConnectionHandler fetches the broker host, builds a new client, connects with the user id
 * and access token, and subscribes. mClient and mStarted together decide isConnected. A lost or
 * failed connection nulls mClient and schedules reconnectRunnable with growing random delays, up
 * to MQTT_RECONNECT_COUNT tries. Repeating AlarmManager alarms send keepalive and counter-reset
 * intents back to this service.
 */
package com.dorroria.couplete.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dorroria.couplete.BaseApplication;
import com.dorroria.couplete.models.StateMessage;
import com.dorroria.couplete.receiver.NotificationHandler;
import com.dorroria.couplete.server.ServerRequestHelper;
import com.dorroria.couplete.server.ServerResponseHandler;
import com.dorroria.couplete.server.ServerResponseParser;
import com.dorroria.couplete.util.AppCache;
import com.dorroria.couplete.util.ServerRequestProxy;
import com.dorroria.couplete.util.Utils;

import java.util.Random;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONObject;

public class MqttService extends Service implements MqttCallback {

	public static final String TAG = "MqttService";
	private static final String ACTION_START = "MqttService.START";
	private static final String ACTION_STOP = "MqttService.STOP";
	private static final String ACTION_KEEPALIVE = "MqttService.KEEPALIVE";
	private static final String ACTION_RECONNECT = "MqttService.RECONNECT";
	private static final String ACTION_RECONNECT_CLEAR = "MqttService.RECONNECT_CLEAR";
	
	private static final String MQTT_THREAD_NAME = "MqttThread";
	private static final boolean MQTT_CLEAN_SESSION = true;
	private static final int MQTT_KEEP_ALIVE = 5 * 60 * 1000;					// Interval between client keep alives.
	private static final int MQTT_QOS = 0;										// QoS for subscriptions.
	private static final int MQTT_KEEP_ALIVE_QOS = 0;		  					// QoS for publishing Keepalive PINGREQ's.
	private static final int MQTT_RECONNECT_COUNT_CLEAR_INTERVAL = 30 * 60 * 1000; // Interval after which the reconnect count is reset.
	/**
	 * Number of attempts reconnectIfNecessary schedules before waiting for the counter-reset
	 * alarm.
	 */
	private static final int MQTT_RECONNECT_COUNT = 5;
	/**
	 * Base delay of 60000 ms before each reconnect attempt; the random extra delay is added on top
	 * of it.
	 */
	private static final int MQTT_RECONNECT_DELAY = 1 * 60 * 1000;
	/**
	 * One-byte payload published on the keepalive topic.
	 */
	private static final byte[] MQTT_KEEP_ALIVE_MESSAGE = { 0 };
	

	/**
	 * Set in onCreate and cleared in stop and onDestroy; isRunning reads it from outside the
	 * service.
	 */
	public static MqttService instance;
	
	private Handler mHandler;				// Handler for delayed reconnect attempts
    private Handler mConnHandler;			// Seperate Handler thread for networking tasks
    private MqttClient mClient;
    private String mClientId;
    private MqttConnectOptions mOpts;
	/**
	 * Only one store is used: the file store under the cache dir, or this memory store when the
	 * file store could not be built.
	 */
	private MemoryPersistence mMemStore;
	private MqttDefaultFilePersistence mDataStore;
	private AlarmManager mAlarmManager;
	private MqttTopic mKeepAliveTopic;
	private ConnectivityManager mConnectivityManager;
	
    /**
     * Set true only after connect and subscribe both succeed, and set false on the connection
     * thread during stop.
     */
    private boolean mStarted = false;
	private String mHost = null;
	private int mPort = 1883;

    /**
     * Incremented by each reconnectRunnable run and zeroed only by the RECONNECT_CLEAR action.
     */
    private int mReconnectCount = 0;
    
    
    /**
     * Runs on mHandler, which is the main thread; without a network it stops the service instead
     * of counting an attempt.
     */
    private Runnable reconnectRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (isNetworkAvailable()) {
				mReconnectCount++;
				connect();
			} else stop();
		}
	};

   	/**
   	 * Registered in start and unregistered in stop; it only logs connectivity changes.
   	 */
   	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {		
   		
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.LOG(TAG, "Connectivity Changed...");
		}
	};
   
	public static void startService(Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(MqttService.ACTION_START);
		ctx.startService(i);
	}
	
	/**
	 * Stop also goes through startService, so a service that is not running is created first and
	 * then stops itself, because onCreate has already set instance.
	 */
	public static void stopService(Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(MqttService.ACTION_STOP);
		ctx.startService(i);
	}
	
	public static void setKeepalive(Context ctx) {
		Intent i = new Intent(ctx, MqttService.class);
		i.setAction(MqttService.ACTION_KEEPALIVE);
		ctx.startService(i);
	}
	
	public static boolean isRunning() {
		// True only while the service exists and its client reports a live, started connection.
		return (instance != null && instance.isConnected());
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		 
        HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
        thread.start();
 
        // Created with no looper, so it uses the looper of the thread running onCreate; reconnect
        // runnables posted here run there, not on the connection thread.
        mHandler = new Handler();
        mConnHandler = new MqttConnectionHandler(thread.getLooper());
        // Only an initial value; each connect attempt replaces mHost with the host the server
        // returns.
        mHost = AppCache.getInstance().getSharedPreferences().getString("mqtt_host_address", null);
        
        try {
        	mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
        } catch (Exception e) {
        	e.printStackTrace();
        	mDataStore = null;
        	mMemStore = new MemoryPersistence();
        }
        
        mOpts = new MqttConnectOptions();
        // With a clean session the broker keeps no subscriptions between connections, so every
        // connect subscribes again.
        mOpts.setCleanSession(MQTT_CLEAN_SESSION);

        mAlarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		String action = intent.getAction();
    	Utils.LOG(TAG, "Received action of " + action);
    	
	    // An intent without an action is logged and ignored.
	    if (action == null) {
			Utils.LOG(TAG, "Starting service with no action\n Probably from a crash?");
	    } else if (action.equals(ACTION_START)) {
			start();
		} else if (action.equals(ACTION_STOP)) {
			stop();
		} else if (action.equals(ACTION_KEEPALIVE)) {
			keepAlive();
		} else if (action.equals(ACTION_RECONNECT)) {
			if (isNetworkAvailable()) reconnectIfNecessary();
		} else if (action.equals(ACTION_RECONNECT_CLEAR)) {
			// Sent by the alarm from resetReconnectCount; zeroing the count lets
			// reconnectIfNecessary schedule attempts again.
			mReconnectCount = 0;
			if (isNetworkAvailable()) reconnectIfNecessary();
		}
	    // If the process is killed, the system restarts the service and delivers the last intent
	    // again.
	    return Service.START_REDELIVER_INTENT;	    
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		// Quitting is posted rather than done directly, so tasks already queued on the connection
		// thread, such as a pending disconnect, still run first.
		final Looper looper = mConnHandler.getLooper();
		mConnHandler.post(new Runnable() {
			@Override
			public void run() {
				looper.quit();
			}
		});
	}
	
	
    private synchronized void start() {
        if (mStarted && isConnected()) {
            Utils.LOG(TAG, "Attempt to start while already started");
        } else {
        	// Clear any scheduled keepalive before connecting.
        	if (hasScheduledKeepAlives()) stopKeepAlives();
        	// connect only queues work on the connection thread; any failure to register the
        	// receiver is ignored.
        	connect();
        	// Register a connectivity listener
        	try {
        		registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        	} catch (Exception exp) {
        		
        	}
        }
    }
    
   private synchronized void stop() {
        // Stop is skipped only when the service was never started and no instance exists.
        if (!mStarted && instance == null) {
            Log.i(TAG, "Attempting to stop connection that isn't running");
        } else {
	        // Remove pending tasks and disconnect on the connection thread.
	        if (mClient != null) {
	        	// Clearing both queues keeps pending reconnects and connects from running after
	        	// stop; the disconnect runs on the connection thread, which also resets mClient,
	        	// mStarted and the keepalive alarm.
	        	mHandler.removeCallbacksAndMessages(null);
		        mConnHandler.removeCallbacksAndMessages(null);
		        mConnHandler.post(new Runnable() {
					
					@Override
					public void run() {
						if (mClient != null) {
							try {
								mClient.disconnect();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
						mClient = null;
				   		mStarted = false;
				   		stopKeepAlives();
					}
				});
	        }

	       try {
	    		   unregisterReceiver(mConnectivityReceiver);
	       } catch (Exception exp) {
	    		   
	       }
	       
	       stopSelf();
	       // instance is cleared at once, so isRunning returns false before the posted disconnect
	       // has finished.
	       instance = null;
        }
    }
    
    private synchronized void connect() {
    	if (isConnected()) {
    		Utils.LOG("MqttService", "Client already connected");
    	} else {
    		// A connect request already queued absorbs this call; otherwise pending reconnect
    		// runnables and connection-thread messages are dropped before a single MESSAGE_CONNECT
    		// is queued.
    		if (!isConnecting()) {
    			mHandler.removeCallbacksAndMessages(null);
    			mConnHandler.removeCallbacksAndMessages(null);
    			mConnHandler.sendMessage(Message.obtain(mConnHandler, MqttConnectionHandler.MESSAGE_CONNECT));
    		}
    	}
    }

    /**
     * Thrown by sendKeepAlive when there is no live connection; keepAlive treats it as a reason to
     * reconnect rather than stop.
     */
    private class MqttConnectivityException extends Exception { }
    
    private synchronized void keepAlive() {
        // The keepalive is skipped while disconnected; a connectivity failure leads to a reconnect
        // check, and any other failure stops the service.
        if (isConnected()) {
            try {
                sendKeepAlive();
            } catch (MqttConnectivityException ex) {
            	ex.printStackTrace();
            	reconnectIfNecessary();
            }
            // If something goes wrong, take the connection down
            catch (Exception ex) {
                ex.printStackTrace();
                stop();
            }
        }
    }

    /*
     * Schedule repeating keepalive operations using the AlarmManager.
     */
	private void startKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, MqttService.class);
		i.setAction(ACTION_KEEPALIVE);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		// The first alarm fires MQTT_KEEP_ALIVE (300000 ms) from now and then repeats at that
		// interval; RTC alarms do not wake a sleeping device.
		mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + MQTT_KEEP_ALIVE, MQTT_KEEP_ALIVE, pi);
	}
	
    private void stopKeepAlives() {
		Intent i = new Intent();
		i.setClass(this, MqttService.class);
		i.setAction(ACTION_KEEPALIVE);
		// The Intent matches the one in startKeepAlives by class, action and request code 0, so
		// cancel removes that repeating alarm.
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		mAlarmManager.cancel(pi);
	}
    
    private void resetReconnectCount() {
    		Intent i = new Intent();
    		i.setClass(this, MqttService.class);
    		i.setAction(ACTION_RECONNECT_CLEAR);
		PendingIntent pi = PendingIntent.getService(this, 0, i, 0);
		// Fires first 30 minutes from now and then every 30 minutes, each time sending
		// RECONNECT_CLEAR.
		mAlarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + MQTT_RECONNECT_COUNT_CLEAR_INTERVAL, MQTT_RECONNECT_COUNT_CLEAR_INTERVAL, pi);
    }
    
    private synchronized void reconnectIfNecessary() {
		// Acts only when the service has started and the client has been dropped; when the limit
		// is reached, it schedules the counter-reset alarm instead of another attempt.
		if (this.mStarted && mClient == null) {			
			if (mReconnectCount < MQTT_RECONNECT_COUNT) {
				mHandler.removeCallbacks(reconnectRunnable);
				// Random extra delay grows with the number of reconnect attempts
				int extraDelay = mReconnectCount > 0 ? new Random(System.currentTimeMillis()).nextInt(mReconnectCount * MQTT_RECONNECT_DELAY) : 0;
				mHandler.postDelayed(reconnectRunnable, extraDelay + MQTT_RECONNECT_DELAY);
			} else {
				resetReconnectCount();
			}
		}
    }
    
	private boolean isNetworkAvailable() {
		NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as
		// unavailable.
		return (info != null && info.isConnected());
	}

    public boolean isConnected() {
        // Mismatch of state happnes when connection is lost and our different components aren't yet aware of this, e.g mStarted is still true
    	// but mClient.isConnected returns false.
    	if (mStarted && mClient != null && !mClient.isConnected()) Log.i(TAG, "Mismatch between what we think is connected and what is connected");
    	// All three conditions must hold; a stale mStarted alone does not count as connected.
    	return (mClient != null && mStarted && mClient.isConnected());
    }
    
    private boolean isConnecting() {
    	// A message being handled is no longer in the queue, so this is false while a connect is
    	// in progress.
    	return mConnHandler.hasMessages(MqttConnectionHandler.MESSAGE_CONNECT);
    }
    
    private synchronized MqttDeliveryToken sendKeepAlive() throws MqttConnectivityException, MqttException {
    	if (!isConnected()) throw new MqttConnectivityException();
    	
    	if (mKeepAliveTopic == null) {
    		// The topic is cached per client; the connect code clears it whenever a new client is
    		// built.
    		mKeepAliveTopic = mClient.getTopic(String.format("/users/%s/keepalive", mClientId));
    	}
    	
        Utils.LOG(TAG, "Sending Keepalive to " + mHost);
        MqttMessage message = new MqttMessage(MQTT_KEEP_ALIVE_MESSAGE);
        message.setQos(MQTT_KEEP_ALIVE_QOS);
        return mKeepAliveTopic.publish(message);
    }
    
    private boolean hasScheduledKeepAlives() {
    	Intent i = new Intent();
		i.setClass(this, MqttService.class);
		i.setAction(ACTION_KEEPALIVE);
    	// FLAG_NO_CREATE returns null instead of creating a PendingIntent when no match exists, so
    	// a non-null result is taken to mean a keepalive is scheduled.
    	PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, PendingIntent.FLAG_NO_CREATE);
    	return (pi != null);
    }

	private class MqttConnectionHandler extends Handler {
		
		public static final int MESSAGE_CONNECT = 1;

		public MqttConnectionHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg != null) {
				switch (msg.what) {
					case MESSAGE_CONNECT:
						// The broker host is fetched again on every connect; a null host skips the
						// attempt and only clears queued connect messages.
						ServerRequestProxy.getMqttHost(new ServerResponseHandler<String>() {
							@Override
							public void handleResponse(String host) {
								if (host != null) {
									try {
										mHost = host;
										mClientId = AppCache.getInstance().getUser().id;
										// Without a user id or access token there are no
										// credentials to log in with, so the service stops.
										if (mClientId == null || ServerRequestHelper.accessToken == null) {
											stop();
											return;
										}
										mOpts.setUserName(mClientId);
										// The broker authenticates with the user id as username
										// and the server access token as password.
										mOpts.setPassword(ServerRequestHelper.accessToken.toCharArray());
										
									    String url = String.format("tcp://%s:%d", mHost, mPort);
									    Utils.LOG(TAG, "Connecting with URL: " + url);
									    try {
										    // A fresh random client id is used for each
										    // connection.
										    String temporalClientId = MqttClient.generateClientId();
										    // The previous client is closed before a new one
										    // replaces it, and the old client's keepalive topic is
										    // dropped.
										    if (mClient != null) {
										    	try {
										    		mClient.close();
										    	} catch (Exception ce) {
										    		ce.printStackTrace();
										    	}
										    	mClient = null;
										    }
										    mKeepAliveTopic = null;
										    if (mDataStore != null) {
										    		mClient = new MqttClient(url, temporalClientId, mDataStore);
										    } else {
										    	   mClient = new MqttClient(url, temporalClientId, mMemStore);
										    }
									    } catch (Exception e) {
									    		e.printStackTrace();
									    }
									    if (mClient != null) {
										    try {
										    	// Blocking client calls wait at most 10000 ms.
										    	mClient.setTimeToWait(10000);
										    	mClient.connect(mOpts);
										    	 // The "+" wildcard matches one topic level under the
										    	 // user's id; messageArrived chooses how to handle a
										    	 // message by that last level.
										    	 String topic = String.format("couplete/couple/%s/+", mClientId);
										    	 Utils.LOG(TAG, "Subscribing " + topic);
										    	 mClient.subscribe(topic, MQTT_QOS);
										    	 mClient.setCallback(MqttService.this);
										    	 Utils.LOG(TAG, "Successfully connected and subscribed.");
												
										         mStarted = true;
										    } catch (MqttException e) {
										    	   // These three reason codes clear the cached broker
										    	   // host and stop the service, so a later start
										    	   // fetches the host again.
										    	   switch (e.getReasonCode()) {
											    case 3:
											    case 32000:
											    case 32103:
											    	AppCache.getInstance().setMqttHost(null);
											    	Crashlytics.logException(e);
										    		stop();
											    	break;
											    default:
											    	// Other failures are retried the way a lost connection is.
											    	Crashlytics.logException(e);
											    	try {
											    		mClient.close();
											    	} catch (Exception ce) {
											    		ce.printStackTrace();
											    	}
											    	mClient = null;
											    	if (isNetworkAvailable()) reconnectIfNecessary();
											    	else stop();
											    	break;
										    	   }
										    }
									    }
									    
									} catch (Exception ee) {
										Crashlytics.logException(ee);
									}
								}
								// Also drops any connect request queued while this attempt ran,
								// since this attempt has just finished.
								MqttConnectionHandler.this.removeMessages(MESSAGE_CONNECT);
							}
						});
						break;
				}
			}
			super.handleMessage(msg);
		}
	}
	
	@Override
	public void connectionLost(Throwable throwable) {
		stopKeepAlives();
		Utils.LOG(TAG, "Connection Lost!");
		BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder("Error", "MQTT Connection Lost").build());
		throwable.printStackTrace();
		if (mClient != null) {
			try {
				mClient.close();
			} catch (Exception ce) {
				ce.printStackTrace();
			}
		}
    	mClient = null;
		if (isNetworkAvailable()) reconnectIfNecessary();
		else stop();
	}

	@Override
	public void messageArrived(String topic, MqttMessage mqttMessage)
			throws Exception {
		// The payload is decoded with the platform default charset.
		String message = new String(mqttMessage.getPayload());
		Utils.LOG(TAG, "Topic:" + topic + " Message:"+message);
		// Topics ending in "read" and "message" are handled; any other topic is only logged. A
		// JSON parse error propagates out of this method.
		if (topic.endsWith("read")) {
			NotificationHandler.callOnMessageRead();
		} else if (topic.endsWith("message")) {
			StateMessage msg = ServerResponseParser.parseMessage(new JSONObject(message));
			if (msg != null) {
				boolean result = NotificationHandler.processNewMessage(MqttService.this, msg);
				// The analytics event is sent only when NotificationHandler reports that it
				// handled the message.
				if (result) {	
					BaseApplication.getTracker(BaseApplication.TrackerName.APP_TRACKER).send(new HitBuilders.EventBuilder("Push", "MQTT").build());
				}
			}
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		try {
			// getMessage can throw MqttException, so even logging the delivered message is wrapped
			// in a try block.
			Utils.LOG(TAG, "Delivery Compelete: "+token.getMessage());
		} catch (MqttException e) {
			e.printStackTrace();
		}
	}
}
