/*
 * Keeps one MQTT connection to the broker at BROKER_URI alive through a small state machine held
 * in mState, and turns its events into broadcast intents. start prepares the client options and
 * registers a connectivity receiver. That receiver or the delayed RESET_RUNNABLE calls preConnect,
 * which leads to connect; connect subscribes the known topics and then reports connected. Any
 * failure goes through disconnect and close to reConnect, which schedules the next attempt, or
 * ends as STATE_STOPED after stop. Topic changes are queued in mWaitingTopicOrders under the
 * instance lock and applied later by TOPIC_MANAGE_RUNNABLE on HANDLER.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

import so.partner.lib.android.dev.Logger;
import so.partner.lib.android.network.volley.toolbox.JsonRequest;
import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

class PartnerMqttConnection implements MqttConnection {

	private static final String TAG = PartnerMqttConnection.class.getSimpleName();

	private static final int CONNACK_BANNED = 240;
	/**
	 * Handler delays in milliseconds: 2000 ms before a fresh attempt after start or a failed
	 * server call, 500 ms after a torn-down client, and 1000 ms between topic-order passes.
	 */
	private static final long RESET_DELAY = 2000l;
	private static final long RECONNECT_DELAY = 500l;
	private static final long TOPIC_MANAGE_DELAY = 1000l;

	private static final String ROUTE_API_V2 = "/api/v2";
	private static final String ROUTE_CONNECT = ROUTE_API_V2 + "/connect";
	private static final String ROUTE_BROKER = ROUTE_API_V2 + "/broker";
	/**
	 * Filled in by the constructor and messageArrived: for base B, session s1 and message key k1,
	 * RESPONSE_URI becomes B/api/v2/response/s1/k1.
	 */
	private static final String ROUTE_RESPONSE = ROUTE_API_V2 + "/response/%s/%s";

	private static final String THIRD_PARTY_RESPONSE_CODE_SUCCEED = "SUCCEED";
	private static final String DEVICE_ID_FORMAT = "andr_%s_%s";

	@Deprecated
	private static final String MQTT_DEFAULT_TOPIC_FORMAT = "pp-push/%s";

	@Deprecated
	private static final String MQTT_TOPIC_FORMAT = "pp-push/%s/%s";

	@Deprecated
	private static final String BROKER_URI_FORMAT = "tcp://%s";

	private final String NAME;
	private final String BROKER_URI;

	@Deprecated
	private final String SERVER_URI;

	@Deprecated
	private final String GET_SESSION_URI;

	@Deprecated
	private final String GET_BROKER_URI;

	@Deprecated
	private final String RESPONSE_URI;

	private final String API_KEY;
	private final String CLIENT_ID;
	/**
	 * With a persistent session, the broker keeps the session state for CLIENT_ID across the
	 * reconnects this class makes.
	 */
	private final boolean CLEAN_SESSION = false;
	private final int ALIVE_INTERVAL;

	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the constructor
	 * must run on a thread that has one. Every runnable posted here then runs on that thread.
	 */
	private final Handler HANDLER;
	/**
	 * If the network is down, this does nothing and schedules nothing more; the next connectivity
	 * broadcast drives preConnect instead.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext))
				preConnect();
		}
	};

	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// Clearing the flag here lets reserveTopicOrder post this runnable again. Checked and
			// cleared under the lock that orders are queued under, so an order queued in between
			// still finds a run posted.
			synchronized (PartnerMqttConnection.this) {
				if (mWaitingTopicOrders.size() == 0) {
					mPostedTopicRunnable = false;
					return;
				}
			}

			// STATE_CONNECTING means a connect or disconnect is in progress, so the orders stay
			// queued and are checked again after TOPIC_MANAGE_DELAY.
			if (mState != STATE_CONNECTING) {
				if (mState == STATE_CONNECTED) {
					HashSet<String> subscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> unsubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedSubscribeTopicFilterSet = new HashSet<String>();
					HashSet<String> formattedUnsubscribeTopicFilterSet = new HashSet<String>();

					// Iterates over a copy so that entries can be removed from the live table
					// during the loop.
					for (Map.Entry<String, Boolean> topicOrder : new Hashtable<String, Boolean>(mWaitingTopicOrders).entrySet()) {
						mWaitingTopicOrders.remove(topicOrder.getKey());
						String topicFilter = topicOrder.getKey();
						if (topicOrder.getValue()) {
							addSubscribedTopic(subscribeTopicFilterSet, formattedSubscribeTopicFilterSet, topicFilter);
						} else {
							addUnsubscribedTopic(unsubscribeTopicFilterSet, formattedUnsubscribeTopicFilterSet, topicFilter);
						}
					}

					subscribe(formattedSubscribeTopicFilterSet, subscribeTopicFilterSet);
					unsubscribe(formattedUnsubscribeTopicFilterSet, unsubscribeTopicFilterSet);
					// Reposted while connected so that orders put back by a failed subscribe or
					// unsubscribe get retried; the run stops itself once the table is empty, and a
					// later failure posts it again.
					HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
				} else {
					// Not connected: apply the orders to the local topic set only.
					for (Map.Entry<String, Boolean> topicOrder : new Hashtable<String, Boolean>(mWaitingTopicOrders).entrySet()) {
						mWaitingTopicOrders.remove(topicOrder.getKey());
						if (topicOrder.getValue())
							mTopicFilters.add(topicOrder.getKey());
						else
							mTopicFilters.remove(topicOrder.getKey());
					}

					// Posted again at once so that the next run finds the table empty and clears
					// mPostedTopicRunnable, or handles orders queued in between.
					HANDLER.post(TOPIC_MANAGE_RUNNABLE);
				}
			} else {
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			}
		}
	};

	/**
	 * True while a TOPIC_MANAGE_RUNNABLE run is pending or chained, so reserveTopicOrder and
	 * putTopicFilter post at most one at a time.
	 */
	private volatile boolean mPostedTopicRunnable;

	private Context mContext;
	private String mDeviceId;
	private String mBrokerUri;

	@Deprecated
	private String mSessionId;

	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	private MqttAsyncClient mClient;
	/**
	 * Topics taken as subscribed: the constructor's list, orders applied while offline, and topics
	 * confirmed by the broker. connect subscribes exactly this set.
	 */
	private HashSet<String> mTopicFilters;
	/**
	 * Pending changes, keyed by topic: true to subscribe, false to unsubscribe. Each topic holds
	 * only its latest order.
	 */
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	private AlarmPingSender mAlarmPingSender;
	/**
	 * Volatile because broker callbacks and handler runnables read and change it from different
	 * threads.
	 */
	private volatile int mState;

	/**
	 * Empty or null entries in topicFilters are skipped. A null array leaves the topic set empty.
	 */
	PartnerMqttConnection(String name, String brokerUri, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {
		NAME = name;
		BROKER_URI = brokerUri;
		SERVER_URI = brokerUri;
		GET_SESSION_URI = brokerUri + ROUTE_CONNECT;
		GET_BROKER_URI = brokerUri + ROUTE_BROKER;
		RESPONSE_URI = brokerUri + ROUTE_RESPONSE;
		API_KEY = apiKey;
		CLIENT_ID = clientId;
		mSessionId = clientId;
		ALIVE_INTERVAL = aliveInterval;
		HANDLER = new Handler();

		mTopicFilters = new HashSet<String>();
		if (topicFilters != null) {
			for (String topicFilter : topicFilters) {
				if (!Utils.isStrEmpty(topicFilter))
					mTopicFilters.add(topicFilter);
			}
		}
		mWaitingTopicOrders = new Hashtable<String, Boolean>();
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getBrokerUri() {
		return BROKER_URI;
	}

	@Override
	public String getServerUri() {
		return SERVER_URI;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	/**
	 * Reports the topics as they will be once all pending orders apply. Example: with {a}
	 * subscribed and orders {a:false, b:true}, the result is {b}.
	 */
	@Override
	public synchronized String[] getTopic() {
		HashSet<String> allTopicFilterSet = new HashSet<String>();
		allTopicFilterSet.addAll(mTopicFilters);

		for (Map.Entry<String, Boolean> topicOrder : mWaitingTopicOrders.entrySet()) {
			if (topicOrder.getValue())
				allTopicFilterSet.add(topicOrder.getKey());
			else
				allTopicFilterSet.remove(topicOrder.getKey());
		}

		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String getConnectionType() {
		return TYPE_PARTNER;
	}

	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public void start(Context context, MqttClientPersistence persistence) {
		if (context == null) {
			Logger.e(TAG, "start : context must not be null.");
			return;
		}

		mContext = context;

		// STATE_WAIT_START is only left through this first start, which builds the device id,
		// persistence and connect options once. Later starts from STATE_STOPPING or STATE_STOPED
		// reuse them.
		if (mState == STATE_WAIT_START) {
			mState = STATE_WAIT_CONNECTING;

			// Prefers the factory-fixed id and falls back to the Android id when it is null. For
			// example, package a.b with id x1 gives andr_a.b_x1.
			mDeviceId = String.format(DEVICE_ID_FORMAT, context.getPackageName(), DeviceInfoUtils.getFactoryFixedDeviceUniqueId(context) == null ? DeviceInfoUtils.getAndroidId(context) : DeviceInfoUtils.getFactoryFixedDeviceUniqueId(context));
			// Without a supplied persistence, file persistence goes in a private app directory; if
			// that fails, messages are kept in memory only.
			if (persistence == null) {
				try {
					mPersistence = new MqttDefaultFilePersistence(context.getDir(MqttService.TAG, Context.MODE_PRIVATE).getAbsolutePath());
				} catch (Exception e) {
					FileUtils.writeMessageToFile(mContext, e);
					e.printStackTrace();
					mPersistence = new MemoryPersistence();
				}
			} else {
				mPersistence = persistence;
			}

			mOpts = new MqttConnectOptions();
			mOpts.setCleanSession(CLEAN_SESSION);
			mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
			mOpts.setUserName(NAME);

			// A null API_KEY makes toCharArray throw, and the password is set to an empty array
			// instead.
			try {
				mOpts.setPassword(API_KEY.toCharArray());
			} catch (NullPointerException e) {
				FileUtils.writeMessageToFile(mContext, e);
				mOpts.setPassword(new char[0]);
			}

			// Each start branch registers the receiver and stop unregisters it, so calls must
			// alternate start, stop, start.
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (mState == STATE_STOPPING) {
			// Goes straight back to STATE_CONNECTING, so the disconnect that stop began ends in
			// close and reConnect, which schedule a reconnect rather than settling on
			// STATE_STOPED.
			mState = STATE_CONNECTING;
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (mState == STATE_STOPED) {
			// A full stop happened, so the cached broker is cleared and a new attempt is scheduled
			// after RESET_DELAY.
			mState = STATE_WAIT_CONNECTING;
			mBrokerUri = null;
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		} else {
			Logger.e(TAG, "start : already started.");
		}
	}

	/**
	 * Cancels any scheduled RESET_RUNNABLE, so a connectivity broadcast and a timed retry do not
	 * both start an attempt. Only STATE_WAIT_CONNECTING moves on.
	 */
	private void preConnect() {
		HANDLER.removeCallbacks(RESET_RUNNABLE);

		if (mState == STATE_WAIT_CONNECTING) {
			mState = STATE_CONNECTING;
			checkConnectionData();
		}
	}

	/**
	 * Connects only when the network is available at this moment.
	 */
	private void checkConnectionData() {
		if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
			connect();
		}
	}

	/**
	 * Sends the API key, device id and alias. On SUCCEED it stores the session id used for topics
	 * and handshake URLs plus the broker URI. Any other code, or a transport error, is broadcast
	 * and then retried through onConnectFailed.
	 */
	@Deprecated
	private void getSessionAndBrokerInfoFromServer() {
		final SessionInfoRequest postObject = new SessionInfoRequest();
		postObject.apiKey = API_KEY;
		postObject.device = mDeviceId;
		postObject.type = "android";
		postObject.alias = CLIENT_ID;

		JsonRequest<SessionAndBrokerInfoResponse> request = new JsonRequest<SessionAndBrokerInfoResponse>(Request.Method.POST, GET_SESSION_URI, new Gson().toJson(postObject), SessionAndBrokerInfoResponse.class, null, new Response.Listener<SessionAndBrokerInfoResponse>() {
			@Override
			public void onResponse(SessionAndBrokerInfoResponse response) {
				if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
					Logger.i(TAG, NAME + " : get session info success");
					mSessionId = response.data.session.sid;
					mBrokerUri = String.format(BROKER_URI_FORMAT, response.data.broker);
					checkConnectionData();
				} else {
					Logger.e(TAG, NAME + " : get session info fail code=" + response.code);
					broadcastError(response.code);
					onConnectFailed();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e(TAG, NAME + " : get session info fail", error);
				broadcastError("NETWORK_ERROR");
				onConnectFailed();
			}
		}, null);

		CommonRequestQueue.getQueue(mContext).add(request);
	}

	/**
	 * Like the session request but fetches only the broker. On SUCCEED it calls connect directly,
	 * without checking the network.
	 */
	@Deprecated
	private void getBrokerInfoFromServer() {
		final BrokerInfoRequest postObject = new BrokerInfoRequest();
		postObject.apiKey = API_KEY;

		JsonRequest<BrokerInfoResponse> request = new JsonRequest<BrokerInfoResponse>(Request.Method.POST, GET_BROKER_URI, new Gson().toJson(postObject), BrokerInfoResponse.class, null, new Response.Listener<BrokerInfoResponse>() {
			@Override
			public void onResponse(BrokerInfoResponse response) {
				if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
					Logger.i(TAG, NAME + " : get broker info success");
					mBrokerUri = String.format(BROKER_URI_FORMAT, response.data.broker);
					connect();
				} else {
					Logger.e(TAG, NAME + " : get broker info fail code=" + response.code);
					broadcastError(response.code);
					onConnectFailed();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.e(TAG, NAME + " : get broker info fail", error);
				broadcastError("NETWORK_ERROR");
				onConnectFailed();
			}
		}, null);

		CommonRequestQueue.getQueue(mContext).add(request);
	}

	/**
	 * Acts only in STATE_CONNECTING. A live client is disconnected first, and a leftover client is
	 * closed. Each of those ends in reConnect, so a fresh client is built only on a later pass.
	 * Trace: a failed disconnect leaves mClient set, then reConnect leads to preConnect, connect,
	 * close, reConnect, and on the next pass mClient is null and a new client connects.
	 */
	private void connect() {
		if (mState != STATE_CONNECTING)
			return;

		if (isConnected()) {
			disconnect();
			return;
		}

		try {
			if (mClient != null) {
				close();
			} else {
				mAlarmPingSender = new AlarmPingSender(mContext, this);
				// Connects to BROKER_URI, not to mBrokerUri.
				mClient = new MqttAsyncClient(BROKER_URI, CLIENT_ID, mPersistence, mAlarmPingSender);
				mClient.setCallback(this);

				mClient.connect(mOpts, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						Logger.i(TAG, NAME + " : mqtt connect success");
						try {
							// With no topics there is nothing to subscribe, and the connection goes on
							// as after a successful subscribe.
							if (mTopicFilters.size() > 0) {
								// A new int array is zero-filled, so every topic is subscribed at
								// QoS 0.
								mClient.subscribe(mTopicFilters.toArray(new String[mTopicFilters.size()]), new int[mTopicFilters.size()], null, new IMqttActionListener() {
									@Override
									public void onSuccess(IMqttToken asyncActionToken) {
										Logger.i(TAG, NAME + " : mqtt subscribe success");
										onSubscribed();
									}

									@Override
									public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
										Logger.e(TAG, NAME + " : mqtt subscribe fail", exception);
										FileUtils.writeMessageToFile(mContext, exception);
										disconnect();
									}
								});
							} else {
								onSubscribed();
							}
						} catch (Exception e) {
							Logger.e(TAG, NAME + " : mqtt subscribe fail", e);
							FileUtils.writeMessageToFile(mContext, e);
							disconnect();
						}
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						Logger.e(TAG, NAME + " : mqtt connect fail", exception);
						FileUtils.writeMessageToFile(mContext, exception);

						// A refusal with reason code CONNACK_BANNED removes this connection from
						// the stored database and the manager's table and stops it, so it is not
						// retried.
						if (asyncActionToken.getException() != null && asyncActionToken.getException().getReasonCode() == CONNACK_BANNED) {
							broadcastError("CONNACK_BANNED");
							new MqttConnectionsDB(mContext).removeConnection(NAME);
							MqttManager.getWritableConnections(mContext).remove(NAME);
							stop();
						} else {
							// Any other connect failure clears the broker and closes the client,
							// and close schedules a retry after RECONNECT_DELAY.
							mBrokerUri = null;
							close();
						}
					}
				});
			}
		} catch (Exception e) {
			Logger.e(TAG, NAME + " : mqtt connect fail", e);
			FileUtils.writeMessageToFile(mContext, e);
			mBrokerUri = null;
			close();
		}
	}

	private void onSubscribed() {
		// stop may have been called while connecting or subscribing, so the connection is dropped
		// instead of reporting connected.
		if (mState == STATE_STOPPING || mState == STATE_STOPED) {
			stop();
		} else if (mState == STATE_CONNECTING) {
			mState = STATE_CONNECTED;

			Intent data = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
			data.addCategory(mContext.getPackageName());
			data.putExtra("event", "connected");
			data.putExtra("name", NAME);
			mContext.sendBroadcast(data);
		}
	}

	/**
	 * Runs only in STATE_CONNECTING or STATE_STOPPING. The ping sender stops first so no
	 * keep-alive alarm fires during teardown.
	 */
	private void disconnect() {
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING)
			return;

		try {
			if (mAlarmPingSender != null) {
				mAlarmPingSender.stop();
				mAlarmPingSender = null;
			}

			mClient.disconnect(null, new IMqttActionListener() {
				@Override
				public void onSuccess(IMqttToken asyncActionToken) {
					Logger.i(TAG, NAME + " : mqtt disconnect success");
					close();
				}

				@Override
				public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
					Logger.e(TAG, NAME + " : mqtt disconnect fail", exception);
					FileUtils.writeMessageToFile(mContext, exception);
					// The client stays set after a failed disconnect. The next connect pass sees
					// it and closes it.
					reConnect();
				}
			});
		} catch (Exception e) {
			Logger.e(TAG, NAME + " : mqtt disconnect fail", e);
			FileUtils.writeMessageToFile(mContext, e);
			reConnect();
		}
	}

	/**
	 * Same state guard as disconnect. A failure to close is logged, and the client and ping sender
	 * are still dropped so the next connect builds new ones.
	 */
	private void close() {
		if (mState != STATE_CONNECTING && mState != STATE_STOPPING)
			return;

		try {
			mClient.close();
			Logger.i(TAG, NAME + " : mqtt close success");
		} catch (Exception e) {
			Logger.e(TAG, NAME + " : mqtt close fail", e);
			FileUtils.writeMessageToFile(mContext, e);
		}

		if (mAlarmPingSender != null) {
			mAlarmPingSender.stop();
			mAlarmPingSender = null;
		}
		mClient = null;
		reConnect();
	}

	/**
	 * Add topics. The orders are reserved first and applied later on the handler.
	 *
	 * @param topicFilters topics to subscribe to.
	 */
	@Override
	public void subscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, true);
	}

	/**
	 * Remove topics. The orders are reserved first and applied later on the handler.
	 *
	 * @param topicFilters topics to unsubscribe from.
	 */
	@Override
	public void unsubscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, false);
	}

	private synchronized void reserveTopicOrder(String[] topicFilters, boolean subscribe) {
		if (topicFilters == null)
			return;

		for (String topicFilter : topicFilters) {
			if (Utils.isStrEmpty(topicFilter))
				continue;

			// A change is queued only when it differs from the current set. Subscribing a topic
			// that is already held removes any pending order for it, which cancels an earlier
			// unsubscribe. Subscribing a new topic queues true. Unsubscribing a held topic queues
			// false. Unsubscribing an unknown topic drops its pending order.
			if (Utils.XOR(subscribe, mTopicFilters.contains(topicFilter)))
				mWaitingTopicOrders.put(topicFilter, subscribe);
			else
				mWaitingTopicOrders.remove(topicFilter);
		}

		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	@Override
	public void stop() {
		// Set before disconnect so its callbacks move the state to STATE_STOPED instead of
		// reconnecting.
		mState = STATE_STOPPING;

		try {
			// Throws if the receiver is not registered, for example on a second stop; the error is
			// only logged.
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}

		disconnect();
	}

	/**
	 * Falls back to STATE_WAIT_CONNECTING and retries after RESET_DELAY, but only from
	 * STATE_CONNECTING.
	 */
	private void onConnectFailed() {
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
		}
	}

	/**
	 * From STATE_CONNECTING a retry is scheduled after the shorter RECONNECT_DELAY; from
	 * STATE_STOPPING the stop is completed as STATE_STOPED.
	 */
	private void reConnect() {
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);
		} else if (mState == STATE_STOPPING) {
			mState = STATE_STOPED;
		}
	}

	private boolean isConnected() {
		if (mClient != null && mClient.isConnected())
			return true;
		return false;
	}

	private void broadcastMessage(String topic, byte[] payload) {
		Intent data = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		data.addCategory(mContext.getPackageName());
		data.putExtra("event", "message_arrived");
		data.putExtra("name", NAME);

		// The session's default topic is shortened for receivers. With session s1, pp-push/s1
		// becomes an empty string and pp-push/s1/news becomes news; other topics pass through
		// unchanged.
		String defaultTopic = String.format(MQTT_DEFAULT_TOPIC_FORMAT, mSessionId);
		if (topic.equals(defaultTopic)) {
			data.putExtra("topic", "");
		} else {
			data.putExtra("topic", topic.replace(defaultTopic + "/", ""));
		}

		data.putExtra("payload", payload);
		mContext.sendBroadcast(data);
	}

	private void broadcastError(String errorCode) {
		Intent data = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		data.addCategory(mContext.getPackageName());
		data.putExtra("event", "error");
		data.putExtra("name", NAME);

		// Only these five codes reach receivers as they are; any other code is reported as
		// OTHER_ERROR.
		if ("NETWORK_ERROR".equals(errorCode) || "BAD_PARAMETERS".equals(errorCode) || "WRONG_API_KEY".equals(errorCode) || "ALL_BROKER_IS_BUSY".equals(errorCode) || "CONNACK_BANNED".equals(errorCode)) {
			data.putExtra("error_code", errorCode);
		} else {
			data.putExtra("error_code", "OTHER_ERROR");
		}

		mContext.sendBroadcast(data);
	}

	@Override
	public void connectionLost(Throwable why) {
		Intent data = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		data.addCategory(mContext.getPackageName());
		data.putExtra("event", "connection_lost");
		data.putExtra("name", NAME);
		mContext.sendBroadcast(data);

		Logger.e(TAG, NAME + " : connectionLost(" + why.getMessage() + ")");
		FileUtils.writeMessageToFile(mContext, why);
		// Only an established connection is moved back to STATE_CONNECTING and torn down, which
		// leads to a scheduled reconnect.
		if (mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			disconnect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken messageToken) {
	}

	@Override
	public void messageArrived(final String topic, final MqttMessage message) throws Exception {
		// Decodes the payload with the platform default charset, both for this log and for JSON
		// parsing.
		Logger.d(TAG, NAME + " : Topic:\t" + topic + " Message:\t" + new String(message.getPayload()) + " QoS:\t" + message.getQos());
		PartnerMqttMessage partnerMessage;
		try {
			// A payload that is not valid JSON, or is empty (parsed as null), is treated as a default
			// message and broadcast without the handshake.
			partnerMessage = new Gson().fromJson(new String(message.getPayload()), PartnerMqttMessage.class);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
			partnerMessage = new PartnerMqttMessage();
		}
		if (partnerMessage != null && partnerMessage.always) {
			// A message whose parsed always flag is set is acknowledged by POSTing to the response
			// URL for this session and its msgKey. It is broadcast only if that reply code is
			// SUCCEED; otherwise it is logged and dropped.
			JsonRequest<StandardResponse> request = new JsonRequest<StandardResponse>(Request.Method.POST, String.format(RESPONSE_URI, mSessionId, partnerMessage.msgKey), null, StandardResponse.class, null, new Response.Listener<StandardResponse>() {
				@Override
				public void onResponse(StandardResponse response) {
					if (THIRD_PARTY_RESPONSE_CODE_SUCCEED.equals(response.code)) {
						broadcastMessage(topic, message.getPayload());
					} else {
						Logger.e(TAG, NAME + " : handshake fail code=" + response.code);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Logger.e(TAG, NAME + " : handshake fail", error);
				}
			}, null);
			CommonRequestQueue.getQueue(mContext).add(request);
		} else {
			broadcastMessage(topic, message.getPayload());
		}
	}

	/**
	 * Both sets receive the same topic unchanged, and subscribe sends from the first set and
	 * records from the second.
	 */
	private void addSubscribedTopic(HashSet<String> subscribeTopicFilterSet, HashSet<String> formattedSubscribeTopicFilterSet, String topic) {
		subscribeTopicFilterSet.add(topic);
		formattedSubscribeTopicFilterSet.add(topic);
	}

	private void addUnsubscribedTopic(HashSet<String> unSubscribeTopicFilterSet, HashSet<String> formattedUnsubscribeTopicFilterSet, String topic) {
		unSubscribeTopicFilterSet.add(topic);
		formattedUnsubscribeTopicFilterSet.add(topic);
	}

	/**
	 * Sends all batched topics in one call at QoS 0. Success moves them into mTopicFilters, while
	 * failure or an immediate exception puts them back in the queue for the next pass.
	 */
	private void subscribe(HashSet<String> formattedSubscribeTopicFilterSet, final HashSet<String> subscribeTopicFilterSet) {
		if (formattedSubscribeTopicFilterSet.size() > 0) {
			try {
				mClient.subscribe(formattedSubscribeTopicFilterSet.toArray(new String[0]), new int[formattedSubscribeTopicFilterSet.size()], null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(subscribeTopicFilterSet, true);
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						putTopicFilter(subscribeTopicFilterSet, true, exception);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(subscribeTopicFilterSet, true, e);
			}
		}
	}

	private void unsubscribe(HashSet<String> formattedUnsubscribeTopicFilterSet, final HashSet<String> unsubscribeTopicFilterSet) {
		if (formattedUnsubscribeTopicFilterSet.size() > 0) {
			try {
				// addUnsubscribedTopic fills both sets with the same topics, so this array matches
				// the one that was size-checked.
				mClient.unsubscribe(unsubscribeTopicFilterSet.toArray(new String[0]), null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(unsubscribeTopicFilterSet, false);
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
						putTopicFilter(unsubscribeTopicFilterSet, false, exception);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(unsubscribeTopicFilterSet, false, e);
			}
		}
	}

	/**
	 * Applies a confirmed batch to mTopicFilters, then drops only pending orders in the same
	 * direction. An opposite order queued while the call was in flight stays and is applied on a
	 * later pass.
	 */
	private synchronized void removeTopicFilter(final HashSet<String> topicFilterSet, boolean isSubscribed) {
		boolean needRemove;

		if (isSubscribed) {
			Logger.i(TAG, NAME + " : mqtt subscribe success");
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Logger.i(TAG, NAME + " : mqtt unsubscribe success");
			mTopicFilters.removeAll(topicFilterSet);
		}

		for (String topicFilter : topicFilterSet) {
			if (mWaitingTopicOrders.containsKey(topicFilter)) {
				if (isSubscribed)
					needRemove = mWaitingTopicOrders.get(topicFilter);
				else
					needRemove = !mWaitingTopicOrders.get(topicFilter);

				if (needRemove)
					mWaitingTopicOrders.remove(topicFilter);
			}
		}
	}

	private synchronized void putTopicFilter(final HashSet<String> topicFilterSet, boolean isSubscribed, Throwable exception) {
		Logger.e(TAG, NAME + " : mqtt " + (isSubscribed ? "subscribe" : "unsubscribe") + " fail", exception);
		FileUtils.writeMessageToFile(mContext, exception);

		for (String topicFilter : topicFilterSet) {
			// A failed topic is put back only if no newer order for it was queued meanwhile, so
			// the later order wins.
			if (!mWaitingTopicOrders.containsKey(topicFilter))
				mWaitingTopicOrders.put(topicFilter, isSubscribed);
		}

		// The last run may already have found the table empty and ended.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	/**
	 * On every connectivity change with the network available, preConnect is called, which acts
	 * only when it finds STATE_WAIT_CONNECTING.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Logger.i(TAG, "Connectivity Changed");
				if (DeviceInfoUtils.isNetworkAvailable(context))
					preConnect();
			}
		}
	};

	/**
	 * The topics come from getTopic, so they include subscribes still pending and leave out
	 * pending unsubscribes. The message is encoded with the platform default charset and sent at
	 * the library's default QoS.
	 */
	@Override
	public void publish(String message) throws MqttPersistenceException, MqttException  {
		// Publishes to each topic of getTopic; with none, nothing is sent.
		for (String topic : getTopic()) {
			mClient.publish(topic, new MqttMessage(message.getBytes()));
		}
	}
}
