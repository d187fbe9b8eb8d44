/*
 * Runs the third add-key step. It binds to BleService, connects to the device whose MAC comes from
 * the launching intent, and then runs a two-round key check over one GATT service. Once the
 * service is bound, verifyPermissions leads to connBle, and a successful service discovery enables
 * notifications and sets isConnect. A button press writes a temporary-key request (tag 1); its
 * reply is decrypted with forever_key, and an eight-byte result makes showResult(2) call verifyKey
 * (tag 2), whose reply is decrypted with temporary_key. On success the activity disconnects and
 * opens AddKey4Activity with the same mac and forever_key.
 */
package com.taltefen.app.activity.addkey;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taltefen.app.R;
import com.taltefen.app.utils.AppCommUtil;
import com.taltefen.app.widgets.DialogConnDeviceWait;
import com.taltefen.app.widgets.DialogPairing;
import com.taltefen.app.widgets.DialogUnLine;
import com.taltefen.library.blelib.BleListener;
import com.taltefen.library.blelib.BleService;
import com.taltefen.library.util.CommonActivityManager;
import com.taltefen.library.util.CommonUtils;
import com.taltefen.library.util.Des4;
import com.taltefen.library.util.EventBusUtil;
import com.taltefen.library.util.HexStringUtil;
import com.taltefen.library.util.LogUtil;
import com.taltefen.library.util.SpannableTxtColorUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

import rx.functions.Action1;

/**
 * Both mac and forever_key come from the launching intent and stay fixed for the life of the
 * activity; every command built through AppCommUtil uses them.
 */
public class AddKey3VerifyActivity extends BaseAddKeyActivity implements View.OnClickListener {
		private String mac;
		private BleService mBleService;
		@Override
		protected void onCreate(@Nullable Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setStepImage(R.drawable.ic_blue_progress3);
				setBottomBtnTitle("点击校验");
				// forever_key is null if the extra is absent; getTemporaryKey and verifyKey then
				// show dialogUnLine instead of writing.
				forever_key = getIntent().getStringExtra("forever_key");
				mac = getIntent().getStringExtra("mac");
				initDialog();
				// The Bluetooth state receiver is registered before binding, so a switch to
				// STATE_OFF during connection shows the open-Bluetooth message; onDestroy
				// unregisters it.
				registerBleOpen();
				doBindService();
		}

		@Override
		protected void addChildView() {
				SpannableStringBuilder style = SpannableTxtColorUtil.setTextDifferent(this, new String[]{getResources().getString(R.string.add_key_three_content), getResources().getString(R.string.add_key_three_content2)}, new int[]{R.color.app_gray_txt2, R.color.tip_red});
				setChildCommonView(R.layout.item_add_key2, getResources().getString(R.string.add_key_three_title), style);
		}


		private TextView tvBleStatus;
		private ImageView ivBleStatus;
		private DialogConnDeviceWait dialogWait;
		private DialogPairing dialogPairing;
		private DialogUnLine dialogUnLine;
		/**
		 * Set true only after service discovery succeeds, not on STATE_CONNECTED; it gates the
		 * verify button, the reconnect taps and disconn.
		 */
		private boolean isConnect = false;

		@Override
		protected void initChildView(View childView) {
				super.initChildView(childView);
				tvBleStatus = (TextView) childView.findViewById(R.id.tv_ble_status);
				ivBleStatus = (ImageView) childView.findViewById(R.id.iv_ble);
				ivBleStatus.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
				super.onClick(v);
				switch (v.getId()){
						case R.id.baseBtn://点击校验
								// The request goes out only when CommonUtils.isFastClick returns
								// true for baseBtn with 3500, and only while connected.
								if (CommonUtils.isFastClick(baseBtn,3500)){
										if (isConnect){
												getTemporaryKey();
										}else {
												showToast("请先连接设备，再进行校正！",Toast.LENGTH_SHORT);
										}
								}
								break;
						// Tapping the status text or the icon retries the connection, but only
						// while disconnected.
						case R.id.tv_ble_status:
								if (isConnect == false)
										verifyPermissions();
								break;
						case R.id.iv_ble:
								if (isConnect == false)
										verifyPermissions();
								break;
				}
		}
		private void initDialog() {
				dialogUnLine = new DialogUnLine(this);
				// Confirming the offline dialog closes the waiting and pairing dialogs and starts
				// a fresh permission check and connection.
				dialogUnLine.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
								switch (v.getId()) {
										case R.id.btnSubmit:
												dialogWait.dismiss();
												dialogPairing.dismiss();
												verifyPermissions();
												break;
								}
						}
				});
				dialogWait = new DialogConnDeviceWait(this);
				dialogPairing = new DialogPairing(this);
				dialogPairing.setContentText("正在校验…");
		}
		/*********************************************************************************************************
		 * ==============================================校验====================================================
		 * *******************************************************************************************************
		 */

		private String forever_key;
		private String temporary_key;
  //1：获取临时Key；2：验证所输入的永久Key
		private int tag ;
		/**
		 * Sends the first round. AppCommUtil builds the command from forever_key and mac, and it
		 * is written to characteristic aaab of service aaaa; the reply arrives as a notification
		 * on aaac, which discoveredListener enabled. The pairing dialog stays up until showResult
		 * closes it.
		 */
		private void getTemporaryKey() {
				if (!TextUtils.isEmpty(forever_key) && mBleService != null && isConnect) {
						if (dialogPairing != null)
								dialogPairing.show();
						//生成获取临时key的命令
						byte[] order = AppCommUtil.getTemporaryKey(forever_key, mac);
						// tag is set before the write so that the reply notification is read as a
						// temporary-key answer.
						tag = 1;
						mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", order);
				}else {
						if (dialogUnLine != null)
								dialogUnLine.show();
				}
		}

		/**
		 * 验证输入的永久Key
		 *
		 */

		private void verifyKey() {
				// Second round, reached only through showResult(2). The command is built from
				// temporary_key, so it depends on the first round having filled that field.
				if (!TextUtils.isEmpty(forever_key) && mBleService != null && isConnect) {
						//生成验证永久key的命令
						byte[] order = AppCommUtil.verifyKey(temporary_key, mac);
						tag = 2;
						mBleService.writeCharacteristic("0000aaaa-6666-5555-4444-333322221111", "0000aaab-6666-5555-4444-333322221111", order);
				}else {
						if (dialogUnLine != null)
								dialogUnLine.show();
				}
		}


		@Override
		public void onDestroy() {
				super.onDestroy();
				EventBusUtil.unregister(this);
				// disconn runs before unbinding so the service can still stop scanning and drop
				// the link.
				disconn();
				unregisterReceiver(mBleStatusReceive);
				doUnBindService();
				if (dialogUnLine != null && dialogWait != null) {
						dialogUnLine.dismiss();
						dialogWait.dismiss();
						dialogPairing.dismiss();
				}
				dialogUnLine = null;
				dialogWait = null;
		}

		private void registerBleOpen() {
				IntentFilter statusFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				registerReceiver(mBleStatusReceive, statusFilter);
		}

		/**
		 * Only STATE_OFF gets a reaction, a toast; other adapter states and actions are ignored.
		 */
		private BroadcastReceiver mBleStatusReceive = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
						switch (intent.getAction()) {
								case BluetoothAdapter.ACTION_STATE_CHANGED:
										int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
										switch (blueState) {
												case BluetoothAdapter.STATE_OFF:
														showToast(getResources().getString(R.string.open_ble), Toast.LENGTH_SHORT);
														break;
										}
										break;
						}
				}
		};

		private void doBindService() {
				Intent serviceIntent = new Intent(this, BleService.class);
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		private void doUnBindService() {
				if (serviceConnection != null) {
						unbindService(serviceConnection);
				}
		}

		private ServiceConnection serviceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
						// Binding starts the connection flow. If Bluetooth is off, it is only
						// switched on here, and connection waits for a later tap or dialog
						// confirm; otherwise the permission check leads straight to connBle.
						mBleService = ((BleService.LocalBinder) service).getService();
						// HD_ERROR_PERIOD is set to 5000 on the bound service before any command
						// is sent.
						mBleService.HD_ERROR_PERIOD = 5000;
						if (!mBleService.isEnableBluetooth()) {
								mBleService.enableBluetooth(true);
						} else {
								verifyPermissions();
						}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
						mBleService = null;
				}
		};

		public void verifyPermissions() {
				// From API 23 the coarse location permission is requested at runtime. A refusal
				// closes the wait dialog and shows a message instead of connecting; earlier
				// versions connect straight away.
				if (Build.VERSION.SDK_INT >= 23) {
						RxPermissions rxPermissions = new RxPermissions(this);
						rxPermissions.request(Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(new Action1<Boolean>() {
								@Override
								public void call(Boolean aBoolean) {
										if (aBoolean) {
												connBle();
										} else {
												if (dialogWait != null)
														dialogWait.dismiss();
												showToast(getResources().getString(R.string.rxPermissions), Toast.LENGTH_SHORT);
										}
								}
						});
				} else {
						connBle();
				}
		}
		private void connBle(){
				// Without a mac or a bound service nothing happens, and no wait dialog appears.
				if (!TextUtils.isEmpty(mac) && mBleService != null) {
						if (dialogWait != null)
								dialogWait.show();
						mBleService.setExitConned(true);
						LogUtil.e("bm","钥匙校验---开始连接蓝牙~~~"+mac);
						mBleService.connect(mac);
						mBleService.setOnConnectListener(connectionStateChangeListener);
						mBleService.setOnServicesDiscoveredListener(discoveredListener);
						mBleService.setOnDataAvailableListener(dataAvailableListener);
						// The OnHDListener callback closes the pairing dialog and shows the
						// timeout message, posted to the UI thread.
						mBleService.setOnHDListener(new BleService.OnHDListener() {
								@Override
								public void onChangeHD(boolean boo) {
										runOnUiThread(new Runnable() {
												@Override
												public void run() {
														if (dialogPairing != null)
																dialogPairing.dismiss();
														showToast(getResources().getString(R.string.order_out_time), Toast.LENGTH_SHORT);
												}
										});

								}
						});
				}
		}


		private BleListener.OnConnectionStateChangeListener connectionStateChangeListener = new BleListener.OnConnectionStateChangeListener() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int preStatus, int currentStatus) {
						// Connection changes are forwarded to mHandler with the new state in what,
						// so the UI work runs on the thread that created the handler, the
						// activity's main thread.
						Message message = new Message();
						message.what = currentStatus;
						mHandler.sendMessage(message);
				}
		};
		Handler mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// States are acted on only while this activity is on top; a disconnect
						// while another screen is in front leaves isConnect unchanged.
						if (CommonActivityManager.isActivityTop(AddKey3VerifyActivity.class,AddKey3VerifyActivity.this)){
								switch (msg.what) {
										case BluetoothProfile.STATE_CONNECTED:
												LogUtil.e("bm", "Ble已连接");
												break;
										case BluetoothProfile.STATE_DISCONNECTED:
												LogUtil.e("bm","Ble连接已断开");
												// A disconnect closes the progress dialogs and
												// offers reconnection through dialogUnLine.
												if (dialogPairing != null && dialogWait != null && dialogUnLine != null) {
														dialogPairing.dismiss();
														dialogWait.dismiss();
														dialogUnLine.show();
												}
												isConnect = false;
												refreshUI();
												break;
										case BluetoothProfile.STATE_CONNECTING:
										case BluetoothProfile.STATE_DISCONNECTING:
												isConnect = false;
												refreshUI();
												break;
								}
						}

				}
		};
		private BleListener.OnServicesDiscoveredListener discoveredListener = new BleListener.OnServicesDiscoveredListener() {
				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
						// Notifications on aaac are enabled before isConnect becomes true, so
						// replies to the first write can reach onCharacteristicChanged.
						if (status == BluetoothGatt.GATT_SUCCESS) {
								mBleService.enableNotification(gatt, UUID.fromString("0000aaaa-6666-5555-4444-333322221111"), UUID.fromString("0000aaac-6666-5555-4444-333322221111"));
								runOnUiThread(new Runnable() {
										@Override
										public void run() {
												if (dialogWait != null && dialogUnLine != null) {
														dialogWait.dismiss();
														dialogUnLine.dismiss();
												}
												isConnect = true;
												LogUtil.e("bm", "Ble已连接,周边服务已找到");
												refreshUI();
										}
								});

						} else {
								runOnUiThread(new Runnable() {
										@Override
										public void run() {
												isConnect = false;
												if (dialogUnLine != null)
														dialogUnLine.show();
										}
								});
								LogUtil.e("bm", "周边服务查找异常：status=" + status + "   gatt=" + gatt);
						}
				}
		};
		private BleListener.OnDataAvailableListener dataAvailableListener = new BleListener.OnDataAvailableListener() {
				@Override
				public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
						// A null gatt or characteristic is treated as a timeout.
						if (gatt == null || characteristic == null) {
								if (dialogPairing != null)
										dialogPairing.dismiss();
								showToast(getResources().getString(R.string.order_out_time), Toast.LENGTH_SHORT);
								return;
						}
						byte[] result = characteristic.getValue();
						try {
								// Replies for which AppCommUtil.isEleNum returns true are skipped;
								// only the rest are read as US-ASCII text and decrypted.
								if (!AppCommUtil.isEleNum(result, mac)) {
										String str = new String(result, "US-ASCII");
										Des4 des4 = new Des4();
										if (tag == 1) {
												//获取临时key的返回
												LogUtil.e("bm", "获取临时key硬件返回的信息US-ASCII： " + str);
												des4.secretKey = forever_key;
												try {
														// In round one forever_key is the Des4 key. The
														// decrypted text becomes temporary_key for
														// verifyKey, and DecryptAsDevice2 gives the bytes
														// checked below.
														temporary_key = des4.DecryptAsDevice(str);
														LogUtil.e("bm", "获取临时key硬件返回的信息temporary_key： " + (temporary_key == null ? "null" : "***"));
														String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
														LogUtil.e("bm", "获取临时key硬件返回的信息resultStr： " + resultStr);
														byte[] resultBytes = HexStringUtil.toBytes(resultStr);
														LogUtil.e("bm", "获取临时key硬件返回的信息resultBytes： " + resultBytes.length);
														// With at least six decrypted bytes, raw
														// notification bytes 4 and 5 equal to 0x2C and 0x00
														// give showResult(1). Otherwise exactly eight
														// decrypted bytes continue to round two, and any
														// other length gives showResult(0). For example, a
														// ten-byte decryption with other raw values gives 0,
														// and so does a five-byte one.
														if (resultBytes.length >= 6){
																if (result[4] == 0x2C && result[5] == 0x0) {
																		showResult(1);
																}else {
																		if (resultBytes.length == 8){//已取得临时key，继续验证
																				showResult(2);
																		}else {
																				showResult(0);
																		}
																}
														}else {
																showResult(0);
														}
												} catch (Exception e) {
														e.printStackTrace();
														showResult(0);
												}
										}else if(tag == 2){
												//验证所输入的永久Key
												LogUtil.e("bm", "校正钥匙A位硬件返回的信息US-ASCII： " + str);
												// Round two uses temporary_key as the Des4 key.
												des4.secretKey = temporary_key;
												try {
														String resultStr = HexStringUtil.byte2HexStr(des4.DecryptAsDevice2(str));
														LogUtil.e("bm", "校正钥匙A位硬件返回的信息resultStr： " + resultStr);
														// The first eight hex characters are dropped before
														// conversion, and the next two bytes decide the
														// outcome: 0x1C 0x00 gives showResult(3), 0x1C 0x01
														// gives 4, anything else 0. A hex string shorter
														// than eight characters throws in substring and ends
														// in the catch as 0.
														byte[] resultBytes = HexStringUtil.toBytes(resultStr.substring(8,resultStr.length()));//转化成byte要拿掉前面八位
														if (resultBytes.length >= 2){
																if (resultBytes[0] == 0x1C && resultBytes[1] == 0x00){//验证失败
																		showResult(3);
																}else if(resultBytes[0] == 0x1C && resultBytes[1] == 0x01){//验证成功
																		showResult(4);
																}else {
																		showResult(0);
																}
														}else {
																showResult(0);
														}
												} catch (Exception e) {
														e.printStackTrace();
														showResult(0);
												}

										}
								}
						} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
						}

				}

				@Override
				public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

				}


		};

		/**
		 * 校正结果的显示
		 * @param type 0：其他异常；1：获取临时key失败；2：已取得临时key，继续验证；
		 *             3：验证失败；4：验证成功(完成)
		 */
		private void showResult(final int type) {
				// Results are ignored unless this activity is on top. The switch is posted to the
				// UI thread because it is called from the notification callback.
				if (CommonActivityManager.isActivityTop(AddKey3VerifyActivity.class,this))
						runOnUiThread(new Runnable() {
								@Override
								public void run() {
									switch (type){
											case 1://获取临时key失败
													if (dialogPairing != null &&dialogWait != null){
															dialogWait.dismiss();
															dialogPairing.dismiss();
													}
													showToast(getResources().getString(R.string.order_fail),Toast.LENGTH_SHORT);
													break;
											case 3://验证失败
													if (dialogPairing != null &&dialogWait != null){
															dialogWait.dismiss();
															dialogPairing.dismiss();
													}
													showToast(getResources().getString(R.string.verify_fail),Toast.LENGTH_SHORT);
													break;
											case 4://验证成功
													if (dialogPairing != null &&dialogWait != null){
															dialogWait.dismiss();
															dialogPairing.dismiss();
													}
													showToast(getResources().getString(R.string.verify_success),Toast.LENGTH_SHORT);
													skipToNextActivity();
													break;
											case 0://其他异常
													if (dialogPairing != null &&dialogWait != null){
															dialogWait.dismiss();
															dialogPairing.dismiss();
													}
													showToast(getResources().getString(R.string.order_invalid),Toast.LENGTH_SHORT);
													break;
											// Case 2 leaves the pairing dialog open and chains
											// straight into verifyKey.
											case 2://继续验证永久key
													verifyKey();
													break;
									}
								}
						});
		}

		private void skipToNextActivity() {
				// The link is dropped before the next screen starts; this activity is not finished
				// here.
				disconn();
				Intent intent = new Intent(this, AddKey4Activity.class);
				intent.putExtra("mac", mac);
				intent.putExtra("forever_key", forever_key);
				startActivity(intent);
		}

		private void disconn() {
				if (null != mBleService) {
						// Scanning is stopped regardless of isConnect, but disconnect runs only
						// when discovery had completed.
						if (mBleService.isScanning()) {
								mBleService.scanLeDevice(false);
						}
						if (isConnect) {
								mBleService.disconnect();
								isConnect = false;
								refreshUI();
						}
				}
		}
		private void refreshUI() {
				// Posted to the UI thread because it is also reached from BLE callbacks. The
				// verify button is enabled only in the connected branch.
				runOnUiThread(new Runnable() {
						@Override
						public void run() {
								if (isConnect) {
										if (dialogWait != null )
												dialogWait.dismiss();
										ivBleStatus.setImageResource(R.mipmap.ic_ble_success);
										tvBleStatus.setTextColor(getResources().getColor(R.color.green_light2));
										tvBleStatus.setBackgroundColor(getResources().getColor(R.color.white));
										tvBleStatus.setText("已连接");
										baseBtn.setEnabled(true);
								} else {
										ivBleStatus.setImageResource(R.mipmap.ic_ble_fail);
										tvBleStatus.setTextColor(getResources().getColor(R.color.app_gray_txt));
										tvBleStatus.setBackground(getResources().getDrawable(R.drawable.circle_corner_gray));
										baseBtn.setEnabled(false);
										tvBleStatus.setText("未连接");
								}
						}
				});

		}


}
