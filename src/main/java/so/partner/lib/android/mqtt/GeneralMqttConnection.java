/*
 * Keeps one MQTT client connection alive through a small state machine, and queues topic subscribe
 * and unsubscribe orders until they can be applied. start sets up persistence, options and a
 * connectivity receiver, and a network-available broadcast or RESET_RUNNABLE then calls
 * preConnect, which starts connect. connect builds a fresh client, connects, subscribes to
 * mTopicFilters and marks the connection CONNECTED; any failure goes back to WAIT_CONNECTING and
 * retries after RESET_DELAY. Public subscribe and unsubscribe only record orders in
 * mWaitingTopicOrders, and TOPIC_MANAGE_RUNNABLE drains them on HANDLER, with client callbacks
 * folding results back under the object lock. Incoming messages are rebroadcast as intents.
 */
package so.partner.lib.android.mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;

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
import so.partner.lib.android.utils.DeviceInfoUtils;
import so.partner.lib.android.utils.FileUtils;
import so.partner.lib.android.utils.Utils;

/**
 * 通用 MQTT 连接
 * <p>
 * 本类*不是*完全线程安全的，只对订阅与退订的预约做了互斥处理，对其他内容并未做互斥处理。
 * <p>
 * 例如 connect() subscribe() 有可能同时进行
 *
 */
class GeneralMqttConnection implements MqttConnection {
	private static final String TAG = GeneralMqttConnection.class
			.getSimpleName();
	// 连接失败后，重置的时间间隔
	private static final long RESET_DELAY = 2000;
	// 管理 waiting topic 的时间间隔
	private static final long TOPIC_MANAGE_DELAY = 1000;
	private final String NAME;
	private final String BROKER_SERVER_URI;
	private final String CLIENT_ID;
	/**
	 * With clean session off, the broker keeps this client ID's session, including its
	 * subscriptions, across reconnects.
	 */
	private final boolean CLEAN_SESSION = false;
	private final int ALIVE_INTERVAL;
	/**
	 * Created in the constructor with no Looper argument, so it uses the constructing thread's
	 * Looper and every posted runnable runs on that thread.
	 */
	private final Handler HANDLER;
	/**
	 * Posted by onConnectFailed; with no network it does nothing, and the next connectivity
	 * broadcast restarts the attempt instead.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
	};
	/**
	 * Runs as a self-rescheduling loop while orders are waiting and stops only when a run finds
	 * the table empty. While connecting it waits one more second; once connected it sends the
	 * batch and comes back after a second; in any other state it applies the orders straight to
	 * mTopicFilters.
	 */
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {
		@Override
		public void run() {
			// Checked and cleared under the lock that orders are queued under, so an order queued
			// in between still finds a run posted.
			synchronized (GeneralMqttConnection.this) {
				if (mWaitingTopicOrders.size() == 0) {// 没有预约的指令
					mPostedTopicRunnable = false;
					return;
				}
			}
			// mState is read outside the lock, so the state may change between this check and the
			// branch's work.
			if (mState == STATE_CONNECTING) {// 正在连接
				
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			} else if (mState == STATE_CONNECTED) {// 已经连接
				
				// Orders are split into two sets so the whole batch goes out as one subscribe call
				// and one unsubscribe call.
				HashSet<String> subscribedTopicFilterSet = new HashSet<String>();
				HashSet<String> unsubscribedTopicFilterSet = new HashSet<String>();
				Entry<String, Boolean> entry;
				for (Iterator<Entry<String, Boolean>> iterator = mWaitingTopicOrders
						.entrySet().iterator(); iterator.hasNext();) {
					// 使用迭代器 安全的删除 map
					entry = iterator.next();
					// Each entry is removed before its request is sent. On failure putTopicFilter
					// puts it back, and a later run retries it.
					iterator.remove();
					if (entry.getValue()) {// 订阅
						subscribedTopicFilterSet.add(entry.getKey());
					} else {// 退订
						unsubscribedTopicFilterSet.add(entry.getKey());
					}
				}
				// These are the private HashSet overloads that talk to the client, not the public
				// methods that only queue orders.
				subscribe(subscribedTopicFilterSet);
				unsubscribe(unsubscribedTopicFilterSet);
				// The re-post picks up orders put back by failed requests or queued meanwhile.
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			} else {// 非连接 直接更新 mTopicFilters
				
				// Without a connection the orders simply edit mTopicFilters, which connect
				// subscribes to in full on its next success.
				Entry<String, Boolean> entry;
				for (Iterator<Entry<String, Boolean>> iterator = mWaitingTopicOrders
						.entrySet().iterator(); iterator.hasNext();) {
					// 使用迭代器 安全的删除 map
					entry = iterator.next();
					iterator.remove();
					if (entry.getValue()) {// 订阅
						mTopicFilters.add(entry.getKey());
					} else {// 退订
						mTopicFilters.remove(entry.getKey());
					}
				}
				// Posted with no delay; the next run normally finds the table empty and clears
				// mPostedTopicRunnable.
				HANDLER.post(TOPIC_MANAGE_RUNNABLE);
			}
		}
	};
	private Context mContext;
	// 连接状态
	private volatile int mState;
	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	// 订阅的 topic
	private HashSet<String> mTopicFilters;
	// 等待订阅或退订的 topic
	private Hashtable<String, Boolean> mWaitingTopicOrders;
	// 是否已发送过管理 waiting topic 的定时事件
	private volatile boolean mPostedTopicRunnable;
	/**
	 * Replaced by a new client on every connect attempt.
	 */
	private MqttAsyncClient mClient;

	/**
	 * 
	 * @param name
	 *            连接名称 用于识别连接
	 * @param brokerServerUri
	 *            broker/server 服务地址
	 * @param clientId
	 *            客户端标识
	 * @param topicFilters
	 *            订阅的 topic
	 * @param aliveInterval
	 *            Keep Alive 单位秒
	 */
	GeneralMqttConnection(String name, String brokerServerUri, String clientId,
			String[] topicFilters, int aliveInterval) {
		NAME = name;
		BROKER_SERVER_URI = brokerServerUri;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;
		HANDLER = new Handler();
		mTopicFilters = new HashSet<String>();
		// A null array or empty topic strings are skipped, so the initial set may be empty.
		if (topicFilters != null) {
			for (String topic : topicFilters) {
				if (!Utils.isStrEmpty(topic)) {
					mTopicFilters.add(topic);
				}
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
		return BROKER_SERVER_URI;
	}

	@Override
	public String getServerUri() {
		return BROKER_SERVER_URI;
	}

	@Override
	public String getClientId() {
		return CLIENT_ID;
	}

	/**
	 * Returns the topics as they will be once pending orders apply: for example filters {a, b}
	 * with orders {b: false, c: true} give {a, c}. It is synchronized so the orders cannot change
	 * during the walk.
	 */
	@Override
	public synchronized String[] getTopic() {
		HashSet<String> allTopicFilterSet = new HashSet<String>();
		allTopicFilterSet.addAll(mTopicFilters);
		for (Entry<String, Boolean> entry : mWaitingTopicOrders.entrySet()) {
			if (entry.getValue()) {
				allTopicFilterSet.add(entry.getKey());
			} else {
				allTopicFilterSet.remove(entry.getKey());
			}
		}
		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String getConnectionType() {
		return TYPE_GENERAL;
	}

	@Override
	public int getAliveInterval() {
		return ALIVE_INTERVAL;
	}

	@Override
	public int getState() {
		return mState;
	}

	/**
	 * Works only once, from STATE_WAIT_START, and does not connect by itself; a null context or a
	 * second call is only logged.
	 */
	@Override
	public void start(Context context, MqttClientPersistence persistence) {
		if (context != null) {
			if (mState == STATE_WAIT_START) {
				mState = STATE_WAIT_CONNECTING;
				mContext = context;
				// Without a supplied persistence, a private app directory named after
				// MqttService.TAG is used, falling back to memory if that fails.
				if (persistence == null) {
					try {
						/**
						 * 若没有传入 MqttClientPersistence 使用 getDir() 下的文件储存
						 */
						mPersistence = new MqttDefaultFilePersistence(context
								.getDir(MqttService.TAG, Context.MODE_PRIVATE)
								.getAbsolutePath());
					} catch (Exception e) {
						FileUtils.writeMessageToFile(mContext, e);
						e.printStackTrace();
						// 创建文件失败后 直接使用 MemoryPersistence
						mPersistence = new MemoryPersistence();
					}
				} else {
					mPersistence = persistence;
				}
				mOpts = new MqttConnectOptions();
				mOpts.setCleanSession(CLEAN_SESSION);
				mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
				// This receiver is the only path in the class that makes the first call to
				// preConnect.
				context.registerReceiver(mConnectivityReceiver,
						new IntentFilter(
								ConnectivityManager.CONNECTIVITY_ACTION));
			} else {
				Logger.e(TAG, "start : already started.");
			}
		} else {
			Logger.e(TAG, "start : context must not be null.");
		}
	}

	/**
	 * Cancelling the pending reset stops a broadcast and the retry timer from both starting
	 * attempts; acting only from WAIT_CONNECTING makes repeated broadcasts during an attempt or
	 * connection harmless.
	 */
	private void preConnect() {
		HANDLER.removeCallbacks(RESET_RUNNABLE);
		if (mState == STATE_WAIT_CONNECTING) {
			mState = STATE_CONNECTING;
			connect();
		}
	}

	/**
	 * The caller must have set STATE_CONNECTING first; otherwise nothing happens.
	 */
	private void connect() {
		if (mState == STATE_CONNECTING) {
			try {
				// A new client is built on each attempt, using the same persistence and CLIENT_ID;
				// the client of the last attempt is closed first.
				if (mClient != null) {
					try {
						mClient.close();
					} catch (Exception e) {
						FileUtils.writeMessageToFile(mContext, e);
					}
				}
				mClient = new MqttAsyncClient(BROKER_SERVER_URI, CLIENT_ID,
						mPersistence,
						new AlarmPingSender(mContext, this));
				// 注册回调监听
				mClient.setCallback(this);
				// 此处的 userContext 无需使用 故传递 null
				mClient.connect(mOpts, null, new IMqttActionListener() {
					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						Logger.i(TAG, NAME + " : mqtt connect success");
						// stop ran while the attempt was in flight, so stop runs again to
						// disconnect the client that just connected.
						if (mState == STATE_STOPPING
								|| mState == STATE_STOPED) {
							stop();
							return;
						}
						if (mTopicFilters.size() > 0) {
							try {
								// new int[n] is all zeros, so every initial topic is subscribed at
								// QoS 0.
								mClient.subscribe(mTopicFilters
										.toArray(new String[0]),
										new int[mTopicFilters.size()], null,
										new IMqttActionListener() {
											@Override
											public void onSuccess(
													IMqttToken asyncActionToken) {
												Logger.i(
														TAG,
														NAME
																+ " : mqtt subscribe success");
												if (mState == STATE_STOPPING
														|| mState == STATE_STOPED) {
													stop();
													return;
												}
												// Only CONNECTING moves to CONNECTED, so a state set
												// by another thread meanwhile is not overwritten.
												if (mState == STATE_CONNECTING) {
													mState = STATE_CONNECTED;
												}
											}

											@Override
											public void onFailure(
													IMqttToken asyncActionToken,
													Throwable exception) {
												Logger.e(
														TAG,
														NAME
																+ " : mqtt subscribe fail",
														exception);
												FileUtils
														.writeMessageToFile(
																mContext,
																exception);
												// A failed initial subscribe counts as a failed
												// connection: the client disconnects and the whole
												// attempt is retried after RESET_DELAY.
												try {
													mClient.disconnect();
												} catch (Exception e) {
													FileUtils
															.writeMessageToFile(
																	mContext,
																	e);
												}
												onConnectFailed();
											}
										});
							} catch (Exception e) {
								Logger.e(TAG, NAME + " : mqtt subscribe fail",
										e);
								FileUtils.writeMessageToFile(mContext, e);
								try {
									mClient.disconnect();
								} catch (Exception E) {
									FileUtils.writeMessageToFile(mContext, E);
								}
								onConnectFailed();
							}
						} else {
							// With no topics, the connection counts as connected as soon as
							// connect succeeds.
							if (mState == STATE_CONNECTING) {
								mState = STATE_CONNECTED;
							}
						}
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken,
							Throwable exception) {
						Logger.e(TAG, NAME + " : mqtt connect fail", exception);
						FileUtils.writeMessageToFile(mContext, exception);
						onConnectFailed();
					}
				});
			} catch (Exception e) {
				Logger.e(TAG, NAME + " : mqtt connect fail", e);
				FileUtils.writeMessageToFile(mContext, e);
				onConnectFailed();
			}
		}
	}

	@Override
	public void subscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, true);
	}

	@Override
	public void unsubscribe(String[] topicFilters) {
		reserveTopicOrder(topicFilters, false);
	}

	/**
	 * 预约这个 topic 的订阅指令 此方法会阻塞订阅或退订操作锁
	 * 
	 * @param topicFilters
	 *            topic 过滤器列表
	 * @param subscribe
	 *            true 代表预约订阅 false 代表预约退订
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters,
			boolean subscribe) {
		if (topicFilters == null) {
			return;
		}
		for (String topic : topicFilters) {
			if (!Utils.isStrEmpty(topic)) {
				// 将该 topic 预约订阅或退订 存入 Hashtable 中
				// 仅存入与现状不一致的条目
				if (Utils.XOR(subscribe, mTopicFilters.contains(topic))) {
					mWaitingTopicOrders.put(topic, subscribe);
				} else {
					mWaitingTopicOrders.remove(topic);
				}
			}
		}
		// Starts the manage loop only when none is already posted.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	/**
	 * Setting STOPPING first lets connect callbacks still in flight see it and call stop again;
	 * after STOPED, preConnect, onConnectFailed and connectionLost all do nothing, because each
	 * acts only from a state set before stopping. Errors are only written to file.
	 */
	@Override
	public void stop() {
		mState = STATE_STOPPING;
		try {
			mContext.unregisterReceiver(mConnectivityReceiver);
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		try {
			mClient.disconnect();
		} catch (Exception e) {
			FileUtils.writeMessageToFile(mContext, e);
		}
		mState = STATE_STOPED;
	}

	/**
	 * Acts only from CONNECTING, so a failure reported after stop does not schedule a retry.
	 */
	private void onConnectFailed() {
		if (mState == STATE_CONNECTING) {
			mState = STATE_WAIT_CONNECTING;
			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);
		}
	}

	private boolean isConnected() {
		if (mClient != null && mClient.isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Only a CONNECTED connection reconnects, and it does so at once rather than after
	 * RESET_DELAY; the topic loop holds its orders while the state is CONNECTING.
	 */
	@Override
	public void connectionLost(Throwable cause) {
		Logger.e(TAG, NAME + " : connectionLost(" + cause.getMessage() + ")");
		FileUtils.writeMessageToFile(mContext, cause);
		if (mState == STATE_CONNECTED) {
			mState = STATE_CONNECTING;
			if (isConnected()) {
				try {
					mClient.disconnect();
				} catch (Exception e) {
					FileUtils.writeMessageToFile(mContext, e);
				}
			}
			connect();
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	/**
	 * The broadcast carries the package name as a category, with extras event, name, topic and the
	 * raw payload bytes; the log line decodes the payload with the platform default charset.
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message)
			throws Exception {
		Logger.d(TAG, NAME + " : Topic:\t" + topic + " Message:\t"
				+ new String(message.getPayload()) + " QoS:\t"
				+ message.getQos());
		Intent intent = new Intent(MqttReceiver.ACTION_MQTT_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "message_arrived");
		intent.putExtra("name", NAME);
		intent.putExtra("topic", topic);
		intent.putExtra("payload", message.getPayload());
		mContext.sendBroadcast(intent);
	}

	/**
	 * On success the topics join mTopicFilters; on an asynchronous failure or a thrown
	 * MqttException they go back into the waiting orders for a later run.
	 */
	private void subscribe(final HashSet<String> subscribedTopicFilterSet) {
		if (subscribedTopicFilterSet.size() > 0) {
			try {
				mClient.subscribe(subscribedTopicFilterSet
						.toArray(new String[0]), new int[subscribedTopicFilterSet
						.size()], null, new IMqttActionListener() {

					@Override
					public void onSuccess(IMqttToken asyncActionToken) {
						removeTopicFilter(subscribedTopicFilterSet, true);
					}

					@Override
					public void onFailure(IMqttToken asyncActionToken,
							Throwable exception) {
						putTopicFilter(subscribedTopicFilterSet, true,
								exception);
					}
				});
			} catch (MqttException e) {
				putTopicFilter(subscribedTopicFilterSet, true, e);
			}
		}
	}

	/**
	 * Mirrors the subscribe overload: success removes the topics from mTopicFilters, and failure
	 * queues unsubscribe orders again.
	 */
	private void unsubscribe(final HashSet<String> unsubscribedTopicFilterSet) {
		if (unsubscribedTopicFilterSet.size() > 0) {
			try {
				mClient.unsubscribe(unsubscribedTopicFilterSet
						.toArray(new String[0]), null,
						new IMqttActionListener() {

							@Override
							public void onSuccess(IMqttToken asyncActionToken) {
								removeTopicFilter(unsubscribedTopicFilterSet,
										false);
							}

							@Override
							public void onFailure(IMqttToken asyncActionToken,
									Throwable exception) {
								putTopicFilter(unsubscribedTopicFilterSet,
										false, exception);
							}
						});
			} catch (MqttException e) {
				putTopicFilter(unsubscribedTopicFilterSet, false, e);
			}
		}
	}

	/**
	 * 若成功 在 mTopicFilters 中加入或移除这些 topic 并移除 mWaitingTopicOrders 中对应的 预约条目
	 * 
	 * @param isSubscribed
	 *            true 成功订阅 false 退订
	 */
	private synchronized void removeTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed) {
		if (isSubscribed) {
			Logger.i(TAG, NAME + " : mqtt subscribe success");
			mTopicFilters.addAll(topicFilterSet);
		} else {
			Logger.i(TAG, NAME + " : mqtt unsubscribe success");
			mTopicFilters.removeAll(topicFilterSet);
		}
		for (String topic : topicFilterSet) {
			if (mWaitingTopicOrders.containsKey(topic)) {
				if (isSubscribed ? mWaitingTopicOrders.get(topic)
						: !mWaitingTopicOrders.get(topic)) {
					mWaitingTopicOrders.remove(topic);
				}
			}
		}
	}

	/**
	 * 若失败 在 mWaitingTopicOrders 中放入预约 已有的预约不覆写
	 * 
	 * @param isSubscribed
	 *            true 预约订阅 false 预约退订
	 */
	private synchronized void putTopicFilter(HashSet<String> topicFilterSet,
			boolean isSubscribed, Throwable exception) {
		Logger.e(TAG, NAME + " : mqtt "
				+ (isSubscribed ? "subscribe" : "unsubscribe") + " fail",
				exception);
		FileUtils.writeMessageToFile(mContext, exception);
		for (String topic : topicFilterSet) {
			if (!mWaitingTopicOrders.containsKey(topic)) {
				mWaitingTopicOrders.put(topic, isSubscribed);
			}
		}
		// The last run may already have found the table empty and ended.
		if (!mPostedTopicRunnable) {
			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	/**
	 * Registered without a handler, so onReceive runs on the main thread.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				Logger.i(TAG, "Connectivity Changed");
				if (DeviceInfoUtils.isNetworkAvailable(context)) {
					preConnect();
				}
			}
		}
	};

	@Override
	public void publish(String msg) throws MqttPersistenceException,
			MqttException {
		// Publishes to each topic that getTopic returns, with default message settings; with none,
		// nothing is sent.
		for (String topic : getTopic()) {
			// The first exception ends the loop, so later topics get nothing; msg is encoded with
			// the platform default charset.
			mClient.publish(topic, new MqttMessage(msg.getBytes()));
		}
	}
}
