/*
 * Drives a one-screen UDP tool. The UI thread checks the form, saves the ports and host in shared
 * preferences, and starts a worker thread. The worker binds a DatagramSocket to the local port,
 * may send one datagram, and then either stops, receives once, or keeps receiving, depending on
 * the read timeout. The worker talks to the screen only by posting messages to m_handler, which
 * adds colored lines to a response log and locks or unlocks the inputs. Settings reach the worker
 * through instance fields set before it starts. m_listen and m_socket let cancelSenderReceiver
 * stop a running worker.
 */
package com.mivoria.udpsendreceive;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class MainActivity extends Activity {
	private final String DEBUG_TAG = "MainActivity";
	
	private final String PREF_LOCAL_PORT = "prefLocalPort";
	private final String PREF_REMOTE_HOST = "prefRemoteHost";
	private final String PREF_REMOTE_PORT = "prefRemotePort";

	private AdView m_adView;

	/**
	 * Chosen by the position of the mode spinner. The worker reads this value to decide whether to
	 * send before listening.
	 */
	private static final int MODE_SENDER_RECEIVER = 1;
	private static final int MODE_RECEIVER_ONLY = 2;

	private Spinner m_spinMode;
	private LinearLayout m_llModeSendAndReceive;
	private EditText m_etRemoteIp;
	private EditText m_etRemotePort;
	private EditText m_etMessage;
	private Spinner m_spinMessageType;
	private Spinner m_spinReadTimeout;
	private Button m_btnSend;
	private Button m_btnCancel;
	private Spinner m_spinMessageTypeReceiveOnly;
	private TextView m_tvMsgTypeReceiveOnly;

	private ProgressDialog m_progressDialog;
	private LinearLayout m_llMsgTypeReceiveOnly;
	
	private TextView m_tvResponse;
	private String m_response;
	private int m_seqNum;

	/**
	 * Values for Message.what, posted by the worker and matched one by one in
	 * m_handler.handleMessage.
	 */
	private final int MSG_RESPONSE = 1;
	private final int MSG_BEGIN_LISTENING = 2;
	private final int MSG_END_LISTENING = 3;
	private final int MSG_DATAGRAM_SENT = 4;
	private final int MSG_EXCEPTION = 5;

	/**
	 * Records how the outgoing text was turned into bytes, so that getResponse shows replies in
	 * the same form.
	 */
	private static final int MSG_TYPE_ASCII = 1;
	private static final int MSG_TYPE_HEX = 2;

	private EditText m_etLocalPort;

	private int m_mode;
	private int m_localPort = -1;
	private int m_remotePort = -1;
	/**
	 * -1 means send only with no receive, 0 means receive until cancelled, and a positive value is
	 * the wait in milliseconds for one reply.
	 */
	private int m_readTimeout = -1;
	private String m_remoteIpAddr = "";
	private byte[] m_message = null;
	private int m_messageType = -1;

	/**
	 * Written by the worker and closed by cancelSenderReceiver on the UI thread. It always refers
	 * to the socket of the most recently started worker.
	 */
	private DatagramSocket m_socket = null;
	private boolean m_listen = false;
	private Thread m_sendUdpThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		ActionBar actionBar = getActionBar();
		actionBar.setHomeButtonEnabled(false);
		actionBar.show();
		// intialize string to store response
		m_response = "";
		
		// initialize a sequence number to keep track of sent/received messages
		m_seqNum = 1;

		// initialize mode to send/Receive on binding
		m_mode = MODE_SENDER_RECEIVER;

		// initialize Ads
		MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));
		m_adView = new AdView(this);
		m_adView.setAdUnitId(getResources().getString(R.string.ad_unit_id));
		m_adView.setAdSize(AdSize.BANNER);
		// An empty anonymous listener: it overrides no callback, so ad events keep the listener's
		// default behavior.
		AdListener adListener = new AdListener() {
		};
		m_adView.setAdListener(adListener);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.adLayout);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layout.addView(m_adView, params);
		AdRequest adRequest = new AdRequest.Builder().build();
		m_adView.loadAd(adRequest);

		m_etLocalPort = (EditText) findViewById(R.id.etLocalPort);
		m_etRemoteIp = (EditText) findViewById(R.id.etRemoteIp);
		m_etRemotePort = (EditText) findViewById(R.id.etRemotePort);
		m_spinMessageType = (Spinner) findViewById(R.id.spinMessageType);
		m_etMessage = (EditText) findViewById(R.id.etMessage);
		m_spinReadTimeout = (Spinner) findViewById(R.id.spinReadTimeout);
		m_btnSend = (Button) findViewById(R.id.btnSend);
		m_tvResponse = (TextView) findViewById(R.id.tvResponse);
		m_btnCancel = (Button) findViewById(R.id.btnCancel);
		m_spinMode = (Spinner) findViewById(R.id.spinMode);
		m_llModeSendAndReceive = (LinearLayout) findViewById(R.id.llModeSendAndReceive);
		m_tvMsgTypeReceiveOnly = (TextView) findViewById(R.id.tvMsgTypeReceiveOnly);
		m_llMsgTypeReceiveOnly = (LinearLayout) findViewById(R.id.llMsgTypeReceiveOnly);
		m_spinMessageTypeReceiveOnly = (Spinner) findViewById(R.id.spinMessageTypeReceiveOnly);

		// Restores the last entered values. An empty string is the default, so on first launch the
		// fields stay blank.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String localPort = sp.getString(PREF_LOCAL_PORT, "");
		String remoteHost = sp.getString(PREF_REMOTE_HOST, "");
		String remotePort = sp.getString(PREF_REMOTE_PORT, "");
		
		m_etLocalPort.setText(localPort);
		m_etRemoteIp.setText(remoteHost);
		m_etRemotePort.setText(remotePort);

		m_spinReadTimeout.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {

				// Only the button label changes here. The timeout value itself is read from the
				// spinner's text each time Send is clicked.
				if (pos == 0) {
					m_btnSend.setText("Send");
				} else {
					m_btnSend.setText("Send / Receive");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		m_spinMode
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						// Position 0 is send and receive. Any other position is receive only.
						if (pos == 0) {
							m_mode = MODE_SENDER_RECEIVER;
							m_llModeSendAndReceive.setVisibility(View.VISIBLE);
							m_tvMsgTypeReceiveOnly.setVisibility(View.GONE);
							m_llMsgTypeReceiveOnly.setVisibility(View.GONE);

							int timeoutPos = m_spinReadTimeout.getSelectedItemPosition();
							if (timeoutPos == 0) {
								m_btnSend.setText("Send");
							} else {
								m_btnSend.setText("Send / Receive");
							}

						} else {
							m_mode = MODE_RECEIVER_ONLY;
							// Receive-only mode forces the loop-until-cancelled timeout. Going
							// back to position 0 leaves this value as it is, but the send handler
							// sets the timeout again from the timeout spinner before each send.
							m_readTimeout = 0;
							m_llModeSendAndReceive.setVisibility(View.GONE);
							m_btnSend.setText("Start Listening");
							m_tvMsgTypeReceiveOnly.setVisibility(View.VISIBLE);
							m_llMsgTypeReceiveOnly.setVisibility(View.VISIBLE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSenderReceiver();
			}
		});

		m_btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before the mode split because both modes need a local port to bind.
				String strLocalPort = m_etLocalPort.getText().toString().trim();
				
				// get user input
				if (m_mode == MODE_SENDER_RECEIVER) {
					boolean isInputValid = true;

					String strRemoteIpAddress = m_etRemoteIp.getText().toString()
							.trim();
					String strRemotePort = m_etRemotePort.getText().toString()
							.trim();
					String strMessageType = m_spinMessageType.getSelectedItem()
							.toString();
					String strMessage = m_etMessage.getText().toString().trim();
					String strReadTimeout = m_spinReadTimeout.getSelectedItem()
							.toString();

					// validate entries
					if (HelperFuncs.isIpPort(strLocalPort)) {
						m_localPort = Integer.parseInt(strLocalPort);
					} else {
						Toast.makeText(MainActivity.this,
								"The local port specified is invalid",
								Toast.LENGTH_LONG).show();
						isInputValid = false;
					}

					// Each later check runs only if every earlier one passed, so the user sees
					// only the first problem.
					if (isInputValid) {
						if (!HelperFuncs.isNullOrEmpty(strRemoteIpAddress)) {
							m_remoteIpAddr = strRemoteIpAddress;
							// check for valid ip/host address
							try {
								// Used only to reject names that cannot be resolved. The worker
								// resolves the name again before sending. Android bars network use
								// on the main thread, so the lookup runs on its own thread.
								FutureTask<InetAddress> lookup = new FutureTask<InetAddress>(
										new Callable<InetAddress>() {
									public InetAddress call() throws Exception {
										return InetAddress.getByName(m_remoteIpAddr);
									}
								});
								new Thread(lookup).start();
								// get blocks the UI thread until the lookup finishes. A failed
								// lookup is rethrown as an ExecutionException, which the catch
								// below turns into the invalid-host dialog.
								lookup.get();
							} catch (Exception e) {
								// Invalid IP/Host
								OkDialog ok = new OkDialog(MainActivity.this, "Warning",
										"The IP Address or Host you entered is invalid, check host or IP address and try again");
								ok.Show();
								isInputValid = false;
							}
						} else {
							OkDialog ok = new OkDialog(MainActivity.this, "Warning",
									"You must specify a Remote IP or Host Address");
							ok.Show();
							isInputValid = false;
						}
					}

					if (isInputValid) {
						if (HelperFuncs.isIpPort(strRemotePort)) {
							m_remotePort = Integer.parseInt(strRemotePort);
						} else {
							OkDialog ok = new OkDialog(MainActivity.this, "Warning",
									"The remote port specified is invalid");
							ok.Show();
							isInputValid = false;
						}
					}

					if (isInputValid) {
						if (!HelperFuncs.isNullOrEmpty(strMessage)) {
							// Any spinner label containing "ASCII" sends the text as UTF-8 bytes.
							// Every other label parses the text as hex through
							// HelperFuncs.getByteArray.
							if (strMessageType.contains("ASCII")) {
								m_messageType = MSG_TYPE_ASCII;
								try {
									m_message = strMessage.getBytes("UTF-8");
								} catch (UnsupportedEncodingException e) {
									isInputValid = false;
									OkDialog ok = new OkDialog(
											MainActivity.this,
											"Warning",
											"Ensure the message is valid and the char set follows UTF-8.");
									ok.Show();

								}
							} else {
								// message type is HEX
								m_messageType = MSG_TYPE_HEX;
								try {
									m_message = HelperFuncs.getByteArray(strMessage);
								} catch (Exception e) {
									isInputValid = false;
									OkDialog ok = new OkDialog(
											MainActivity.this,
											"Warning",
											"There was a problem converting the HEX string "
													+ "to a byte array.  Ensure no spaces "
													+ "and only valid hex characters "
													+ "(e.g. 2b11020000ed");
									ok.Show();
								}
							}
						} else {
							// message is null/empty create an empty byte[]
							// message
							m_message = new byte[0];
						}
					}

					// Labels are matched in this order, mostly by substring. For example, "16
					// seconds" contains no 2, 4 or 8, so it falls to the "16" branch and gives
					// 16000. "1 second" is matched exactly first so that it cannot reach a later
					// branch. This mapping runs even when the input is invalid, but its value is
					// only used if a worker starts.
					if (strReadTimeout.equals("1 second")) {
						m_readTimeout = 1000;
					} else if (strReadTimeout.contains("2")) {
						m_readTimeout = 2000;
					} else if (strReadTimeout.contains("4")) {
						m_readTimeout = 4000;
					} else if (strReadTimeout.contains("8")) {
						m_readTimeout = 8000;
					} else if (strReadTimeout.contains("16")) {
						m_readTimeout = 16000;
						Log.d(DEBUG_TAG, Integer.toString(m_readTimeout));
					} else if (strReadTimeout.contains("Don't Listen")) {
						// With -1 the worker never sets a socket timeout, never receives, and
						// posts no begin or end message.
						m_readTimeout = -1;
					} else if (strReadTimeout.contains("Infinite")) {
						m_readTimeout = 0;
					} else {
						// unknown timeout selection, fall back to 5 seconds
						Toast.makeText(MainActivity.this,
								"Problem with the timeout, specifying 5 seconds",
								Toast.LENGTH_LONG).show();
						m_readTimeout = 5000;
					}

					// The previous worker is stopped first, so its socket is closed before the new
					// worker binds the same local port.
					if (isInputValid) {
						// cancel active listeners/sender
						cancelSenderReceiver();

						// run runnable m_doSendUdp
						m_sendUdpThread = new Thread(null, m_doSendUdpRunnable);
						m_sendUdpThread.start();

						// store values
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor e = sp.edit();
						e.putString(PREF_LOCAL_PORT, strLocalPort);
						e.putString(PREF_REMOTE_HOST, strRemoteIpAddress);
						e.putString(PREF_REMOTE_PORT, strRemotePort);
						e.commit();
					}

				} else {
					// receive only mode
					boolean isInputValid = true;
					
					// validate entries
					if (HelperFuncs.isIpPort(strLocalPort)) {
						m_localPort = Integer.parseInt(strLocalPort);
					} else {
						Toast.makeText(MainActivity.this,
								"The local port specified is invalid",
								Toast.LENGTH_LONG).show();
						isInputValid = false;
					}

					// Remote host, port and message are not read in this mode. The worker depends
					// on m_readTimeout still being 0, as set when receive only was chosen.
					if (isInputValid) {
						// cancel active listeners/sender
						cancelSenderReceiver();

						// run runnable for receiving
						m_sendUdpThread = new Thread(null, m_doSendUdpRunnable);
						m_sendUdpThread.start();

						// store values
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(MainActivity.this);
						SharedPreferences.Editor e = sp.edit();
						e.putString(PREF_LOCAL_PORT, strLocalPort);
						e.commit();
					}

				}
			}
		});

		// Replaces the cancel listener set earlier in onCreate. It also re-enables Send, because
		// after a cancel the worker's end message is what re-enables the other inputs.
		m_btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelSenderReceiver();
				m_btnSend.setEnabled(true);
			}
		});

	}

	/**
	 * m_listen is cleared before the socket is closed. Closing makes a blocked receive throw, and
	 * the worker then sees m_listen false and skips the error dialog. Interrupting the thread does
	 * not, by itself, wake a blocked DatagramSocket receive.
	 */
	private void cancelSenderReceiver() {
		m_listen = false;
		if (m_socket != null) {
			m_socket.close();
			m_socket.disconnect();
		}
		if (m_sendUdpThread != null) {
			m_sendUdpThread.interrupt();
		}
	}

	@Override
	protected void onPause() {
		// The banner's pause and resume follow the activity's own lifecycle calls.
		m_adView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_adView.resume();
	}

	@Override
	protected void onDestroy() {
		// Stops any listening worker so it does not keep the port bound after the activity is
		// gone.
		cancelSenderReceiver();
		m_adView.destroy();
		super.onDestroy();
	}

	private Runnable m_doSendUdpRunnable = new Runnable() {
		public void run() {
			// This worker's own socket: by the time it is closed below, m_socket may hold the
			// socket of a worker started after this one.
			DatagramSocket socket = null;
			try {
				// Set before binding so that a failure here is reported to the user. A cancel
				// arriving after this point turns reporting off.
				m_listen = true;
				
				// Binding throws if the port is already in use. The catch below then posts
				// MSG_EXCEPTION.
				socket = m_socket = new DatagramSocket(m_localPort);

				// set the socket recieve timeout if > -1
				// (don't listen for response)
				if (m_readTimeout >= 0) {
					// For DatagramSocket, 0 means wait forever. A positive value makes receive
					// throw SocketTimeoutException if nothing arrives, and the catch reports that
					// as an error because m_listen is still true.
					m_socket.setSoTimeout(m_readTimeout);
				}

				// send the packet if not Receive Only mode
				if (m_mode == MODE_SENDER_RECEIVER) {
					// convert host name string to InetAddress
					InetAddress remoteAddr = InetAddress.getByName(m_remoteIpAddr);

					DatagramPacket datagram = new DatagramPacket(m_message,
							m_message.length, remoteAddr, m_remotePort);

					m_socket.send(datagram);

					// update gui to show packet was sent
					Message msgSent = new Message();
					msgSent.what = MSG_DATAGRAM_SENT;
					m_handler.sendMessage(msgSent);

				}

				// infinite timeout, keep listening for receipt of datagram
				if (m_readTimeout == 0) {
					Message msgBeginListening = new Message();
					msgBeginListening.what = MSG_BEGIN_LISTENING;
					msgBeginListening.obj = "Begin Listening...";
					m_handler.sendMessage(msgBeginListening);
					
					// receive blocks, so a cancel normally ends this loop through the exception
					// thrown when the socket is closed, not by the loop test.
					while (m_listen) {
						// A fresh 512-byte buffer for each packet. Any longer datagram is cut to
						// 512 bytes, as DatagramPacket keeps only what fits.
						byte receiveBuffer[] = new byte[512];
						DatagramPacket receivedp = new DatagramPacket(receiveBuffer,
								receiveBuffer.length);
						m_socket.receive(receivedp);
						Log.d(DEBUG_TAG, "Received Packet");
						
						// update user on receipt of packet
						Message msgResponse = new Message();
						msgResponse.what = MSG_RESPONSE;
						msgResponse.obj = getResponse(receivedp);
						m_handler.sendMessage(msgResponse);
					}

				}
				// we are set to listen for X seconds
				else if (m_readTimeout > 0) {
					// update screen to show we are now listening
					Message msgBeginListening = new Message();
					msgBeginListening.what = MSG_BEGIN_LISTENING;
					msgBeginListening.obj = "Begin Listening...";
					m_handler.sendMessage(msgBeginListening);
					
					// listen for response
					byte receiveBuffer[] = new byte[512];
					DatagramPacket receivedp = new DatagramPacket(receiveBuffer,
							receiveBuffer.length);
					// Exactly one reply is read in timed mode. Any later datagrams are dropped
					// when the socket closes.
					m_socket.receive(receivedp);

					// update user on receipt of packet
					Message msgResponse = new Message();
					msgResponse.what = MSG_RESPONSE;
					msgResponse.obj = getResponse(receivedp);
					m_handler.sendMessage(msgResponse);
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d(DEBUG_TAG, "There was a problem listening");
				
				// If m_listen is false, cancelSenderReceiver caused the exception, so no warning
				// is shown.
				if (m_listen) {
					// update user on exception
					Message msgException = new Message();
					msgException.what = MSG_EXCEPTION;
					m_handler.sendMessage(msgException);	
				}
			}

			// close the connection socket
			if (socket != null) {
				socket.disconnect();
				socket.close();
			}

			// update gui to show end of listening period
			if (m_readTimeout >= 0) {
				Message msgEndListening = new Message();
				msgEndListening.what = MSG_END_LISTENING;
				msgEndListening.obj = "End Listening.";
				m_handler.sendMessage(msgEndListening);
			}
		}
	};

	/**
	 * Created during construction of the activity, so it is bound to that thread's looper. Every
	 * handleMessage call therefore runs on the UI thread, where touching views is allowed.
	 */
	final Handler m_handler = new Handler() {
		public void handleMessage(Message msg) {
			int msgType = msg.what;

			if (msgType == MSG_RESPONSE) {
				String text = (String) msg.obj;
				addResponse(text, Color.BLUE);
			} else if (msgType == MSG_BEGIN_LISTENING) {
				String text = (String) msg.obj;
				addResponse(text, Color.GREEN);
				
				// Locks the fields the running worker depends on until MSG_END_LISTENING arrives.
				m_btnSend.setEnabled(false);
				m_spinMode.setEnabled(false);
				m_etLocalPort.setEnabled(false);
				m_etRemoteIp.setEnabled(false);
				m_etRemotePort.setEnabled(false);
			} else if (msgType == MSG_END_LISTENING) {
				String text = (String) msg.obj;
				addResponse(text, Color.RED);
				
				m_btnSend.setEnabled(true);
				m_spinMode.setEnabled(true);
				m_etLocalPort.setEnabled(true);
				m_etRemoteIp.setEnabled(true);
				m_etRemotePort.setEnabled(true);
			} else if (msgType == MSG_DATAGRAM_SENT) {
				Toast.makeText(MainActivity.this, "Datagram Sent", Toast.LENGTH_SHORT).show();
			} else if (msgType == MSG_EXCEPTION) {
				OkDialog ok = new OkDialog(MainActivity.this, "Warning", "There was a problem while "
						+ "trying to send/receive.  Check to ensure the local port is not in use and "
						+ "the remote ip/port is valid.");
				ok.Show();
			}
		}
	};
	
	private void addResponse(String text, int color) {
		// Drops the alpha byte to build an HTML color. For example, Color.BLUE 0xFF0000FF masks to
		// 0x0000FF and formats as "#0000FF".
		String strColor = String.format("#%06X", (0xFFFFFF & color));
		// Each new line is put in front, so the newest entry shows on top. The whole string is
		// parsed as HTML again on every call.
		m_response = "<font color=" + strColor + ">" + text + "</font><br />" + m_response;
		m_tvResponse.setText(Html.fromHtml(m_response));
	}
	
	/**
	 * Builds one response line and advances m_seqNum, which starts at 1 and is never reset. The
	 * prefix uses &lt; so Html.fromHtml shows literal angle brackets, for example "<Seq
	 * 1;host:port> " followed by the payload. The text form follows the send message type in
	 * send/receive mode and the receive-only spinner otherwise.
	 */
	private String getResponse(DatagramPacket receivedp) {
		String response;
		String prefix = "&lt;Seq " + Integer.toString(m_seqNum) + ";" +
				receivedp.getAddress().getHostAddress() + ":" +
				Integer.toString(receivedp.getPort()) + "&gt ";
		
		// Only getLength bytes are copied, so the unused tail of the 512-byte buffer is not shown.
		byte bResponse[] = new byte[receivedp.getLength()];
		System.arraycopy(receivedp.getData(), 0, bResponse, 0, receivedp.getLength());
		
		if (m_mode == MODE_SENDER_RECEIVER) {
			if (m_messageType == MSG_TYPE_ASCII) {
				// new String(byte[]) decodes with the platform default charset, not the one chosen
				// when sending. The text is escaped, as addResponse parses it as HTML.
				response = TextUtils.htmlEncode(new String(bResponse));
			} else {
				response = HelperFuncs.getHexString(bResponse);
			}
		} else {
			// Receive-only mode matches the label "ASCII" exactly. Any other label shows the
			// payload as hex.
			if (m_spinMessageTypeReceiveOnly.getSelectedItem().toString().equals("ASCII")) {
				response = TextUtils.htmlEncode(new String(bResponse));
			} else {
				response = HelperFuncs.getHexString(bResponse);
			}
		}

		response = prefix + response;
		m_seqNum++;
		return response;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.activity_main_actions, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the three items handled here. Other items use the superclass result.
		boolean result = true;
		
	    // Handle item selection
	    switch (item.getItemId()) {
	    	case R.id.action_get_ip:
	    		// A null or empty result from HelperFuncs.getLocalIpv4Address selects the warning
	    		// dialog.
	    		String ipAddress = HelperFuncs.getLocalIpv4Address();
	    		if (!HelperFuncs.isNullOrEmpty(ipAddress)) {
	    			OkDialog ok = new OkDialog(this, "My (local) IP Address", ipAddress);
	    			ok.Show();
	    		} else {
	    			OkDialog ok = new OkDialog(this, "Warning", 
	    					"There was a problem trying to get your local IP Address");
	    			ok.Show();
	    		}
	            break;
	            
	    	case R.id.action_rate_comment:
	    		String appPackageName = this.getPackageName();
	    		// If no installed app handles the market scheme, startActivity throws
	    		// ActivityNotFoundException, and the same page opens as a web URL instead.
	    		try {
	    			startActivity(new Intent(Intent.ACTION_VIEW,
	    					Uri.parse("market://details?id=" + appPackageName)));
	    		} catch (ActivityNotFoundException e) {
	    			startActivity(new Intent(Intent.ACTION_VIEW,
	    					Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
	    		}
	    		break;
	    		
	    	case R.id.action_help:
	    		// Written as HTML for Html.fromHtml. &#8226; shows a bullet, and the p and h4 tags
	    		// give the paragraph breaks and headings.
	    		String help = "This application's main advantage to other UDP utilities/apps on the market is that it " +
	    				"allows you to specify the local binding port and the granular control over the bytes sent " +
	    				"into the channel.  There are two modes this application can operate in: 'Send And Receive' " +
	    				"or 'Receive Only'.  <p /><u><h4>Send And Receive:</h4></u><p />This mode allows you to " +
	    				"send a packet and based on the timeout you set, will wait for a response.  The response " +
	    				"will be outputted in the Response section at the bottom of the app.  Simply: <p />" +
	    				"&#8226;Select a local port to bind to (the application will indicate if port is already in " +
	    				"use).<p />&#8226;Enter a remote host (either IP address or host name and a remote port.<p />" +
	    				"&#8226;If you want a payload sent with the UDP datagram, specify message type (e.g. Ascii " +
	    				"or Hex) and message content (if message type Hex message content should look like " +
	    				"'2b11020000ed').<p />&#8226;Specify a read timeout if the app is expecting a response.<p />" +
	    				"&#8226;Click 'Send and Receive'.<p /><u><h4>Receive Only:</h4></u><p />This mode will simply " +
	    				"bind to the local port specified, wait for UDP datagrams and output the payload of the " +
	    				"datagram in the response section.  Simply: <p />&#8226;Specify a local port to bind to. " +
	    				"<p />&#8226;The context the payload should be interpreted as (e.g. Ascii or Hex). <p />" +
	    				"&#8226;Click 'Listen'.";
	    		
	    		OkDialog ok = new OkDialog(this, "Help", Html.fromHtml(help));
	    		ok.Show();
	    		break;
	            
	        default:
	        	result = super.onOptionsItemSelected(item);
	            break;
	    }
	    
	    return result;
	}
}
