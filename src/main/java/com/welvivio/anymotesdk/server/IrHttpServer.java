/*
 * Runs a small HTTP server on port 9009 that lets this device and others on the network drive
 * AnyMote devices known to BleManager. serve splits the lowercased URI and routes /anymote to an
 * HTML test page, /logs to a logcat dump readable only locally, and /api/status, /api/send,
 * /api/record and /api/isconnected to JSON replies. Devices are looked up by MAC through the
 * BleManager given to setDeviceRegistry, which must happen before any request that names a device.
 * Sending goes through AnyMoteManager.sendIrPattern. Recording blocks the request thread on a
 * latch until an IR listener reports back or a minute passes.
 */
package com.welvivio.anymotesdk.server;

import android.os.Build;
import android.text.TextUtils;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.AnyMoteService;
import com.welvivio.anymotesdk.IrPatternListener;
import com.welvivio.anymotesdk.ble.AnyMoteConnection;
import com.welvivio.anymotesdk.ble.BleManager;
import com.welvivio.anymotesdk.packet.Packet;
import com.welvivio.anymotesdk.util.AppLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IrHttpServer extends HttpServer {
	private AnyMoteService service;
	private BleManager bleManager;
	private static IrHttpServer instance = null;
	/**
	 * This is a singleton: the service passed on the first call is kept, and later arguments are
	 * ignored.
	 */
	public static IrHttpServer getInstance(AnyMoteService svc) {
		if (instance == null) {
			instance = new IrHttpServer(svc);
		}
		return instance;
	}
	private IrHttpServer(AnyMoteService svc) {
		super(9009);
		service = svc;
		// A failed start is only printed, and the log line below is written either way.
		// onDeviceAdded retries the start when the server is not alive.
		try {
			start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AppLog.logError("AnyMote HTTP Server", "started http server on port " + 9009);
	}
	
	public HttpResponse sendCodes(AnyMoteDevice device, String codeString) {
		JSONObject json = new JSONObject();
		try {	
			// Expects the frequency first, then the pulse values, all comma-separated.
			// 38000,100,200 with a trailing comma gives freq 38000 and code {100, 200}. A
			// non-number or an empty string makes parseInt throw, which becomes an error reply
			// carrying the exception message.
			String[] parts = codeString.trim().split(",");
			int freq = Integer.parseInt(parts[0]);
			int[] code = new int[parts.length - 1];
			for (int i=1; i<parts.length; i++) {
				code[i-1] = Integer.parseInt(parts[i]);
			}
			long start = System.currentTimeMillis();
			AnyMoteManager.getInstance(service).sendIrPattern(device, freq, code);
			AppLog.logError("AnyMote HTTP Server", "sent ir code in " + (System.currentTimeMillis() - start) + "ms");
			json.put("status", "success");
			json.put("message", "command sent");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				json.put("status", "error");
				json.put("message", "failed to send code: " + e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return new HttpResponse(json.toString());
	}
	
	public static String readLogcat(String tag) {
		String ret = "";
		try {
			// -d makes logcat dump the current buffer and exit, so the read loop ends instead of
			// following the log.
			Process process = Runtime.getRuntime().exec("logcat -d *:V");
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));
			StringBuilder log=new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (tag == null || tag.length() == 0) {
					log.append(line + "\n");
					continue;
				} else {
					// Lines are lowercased before matching, so a tag matches only when it is given
					// in lower case. serve always passes a tag taken from the lowercased URI.
					if (line.toLowerCase().contains("/" + tag.trim())) {
						log.append(line + "\n");
					}
				}
			}
			ret = log.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public HttpResponse serve(HttpRequest request) {
		HttpResponse ret = null;
		AnyMoteDevice device = null;
		request.parseBody();
		Map<String, String> params = request.getParameters();
		// Routing is case-insensitive because the URI is lowercased, and that lowercasing also
		// reaches the log tag.
		String uri = request.getUri().trim().toLowerCase();
		AppLog.logError("AnyMote HTTP Server", "loading uri: " + uri);
		// split drops trailing empty parts, so "/" gives an empty array and the redirect to
		// /anymote/. "/api/send" gives "", "api", "send", and the leading empty part shifts start
		// to 1.
		String[] pathComp = uri.split("/");
		if (pathComp.length == 0) {
			ret = new HttpResponse("<script type='text/javascript'>document.location='/anymote/'</script>");
		} else {
			int start = 0;
			if (pathComp[0] == null || pathComp[0].trim().length() == 0) {
				start = 1;
			}
			if (pathComp[start].equals("anymote")) {
				ret = anymotePage(params);
			} else if(pathComp[start].equals("logs")) {
				// The log is read only on this device; another device on the network gets none.
				if (!request.isFromThisDevice()) {
					ret = errorResponse("the logs can only be read on this device");
				} else if (pathComp.length == 2) {
					// Part counts include the leading empty part: /logs/ yields two parts and the
					// whole log, while /logs/bt yields three and only the lines matching bt. The
					// text is HTML-escaped so it shows literally inside pre.
					ret = new HttpResponse("<pre>" + TextUtils.htmlEncode(readLogcat(null)) + "</pre>");
				} else {
					ret = new HttpResponse("<pre>" + TextUtils.htmlEncode(readLogcat(pathComp[2])) + "</pre>");
				}
			} else {
				// Paths that match no known route, including /api alone or /api with an unknown
				// action, fall through to the plain-text reply below.
				if(pathComp[start].equals("api") && pathComp.length > start + 1) {
					String action = pathComp[start + 1].trim();
					if (action.equals("status")) {
						AppLog.logError("AnyMote HTTP Server", "params address: " + params.get("address"));
						return statusResponse();
					} else if(action.equals("send")) {
						String address = params.get("address");
						if (address == null) {
							return errorResponse("you need to provide an AnyMote device address");
						} else {
							try {
								// Lookup errors, such as a registry not yet set, are swallowed and
								// read as no device.
								device = findDevice(address);
							} catch (Exception e) {}
							if (device == null) {
								return errorResponse("there is no connected AnyMote with that address");
							} else {
								String code = params.get("code");
								if (code == null) {
									return errorResponse("you need to provide an ir code");
								}
								return sendCodes(device, code);
							}
						}
					} else if(action.equals("record")) {
						String address = params.get("address");
						if (address == null) {
							return errorResponse("you need to provide an AnyMote device address");
						} else {
							// Unlike in send and isconnected, an exception from the lookup here is
							// not caught and leaves serve.
							device = findDevice(address);
							if (device == null) {
								return errorResponse("there is no connected AnyMote with that address");
							}
							return recordResponse(device);
						}
					} else if(action.equals("isconnected")) {
						String address = params.get("address");
						if (address == null) {
							return errorResponse("you need to provide an AnyMote device address");
						} else {
							device = null;
							try {
								device = findDevice(address);
							} catch (Exception e) {}
							if (device == null) {
								return errorResponse("there is no connected AnyMote with that address");
							}
							// This is reached only when the device is found, so the reply reports
							// success without checking the link further.
							return connectedResponse();
						}
					}
				}
				// Fallback reply for unknown paths and for /api with an unknown or missing action.
				ret = new HttpResponse("what do I do with all this?");
			}
		}
		return ret;
	}

	private AnyMoteDevice findDevice(String mac) {
		// Returns the AnyMoteDevice behind the BLE connection for this MAC, or null when
		// BleManager has no such connection. bleManager must be set through setDeviceRegistry
		// first.
		return bleManager.getDevice(mac) == null ? null : bleManager.getDevice(mac).getConnectionInfo();
	}
	
	public HttpResponse errorResponse(String message) {
		JSONObject response = new JSONObject();
		try {
			response.put("status", "error");
			response.put("message", message);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HttpResponse(response.toString());
	}
	
	public HttpResponse connectedResponse() {
		JSONObject response = new JSONObject();
		try {
			response.put("status", "success");
			response.put("message", "anymote is connected");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new HttpResponse(response.toString());
	}
	
	/**
	 * Blocks the calling request thread for up to one minute, until the registered IR listener
	 * fires once.
	 */
	public HttpResponse recordResponse(final AnyMoteDevice device) {
		final JSONObject response = new JSONObject();
		try {
			final CountDownLatch latch = new CountDownLatch(1);
			AnyMoteManager.getInstance(service).registerIrListener(device, new IrPatternListener() {
				@Override
				public void onIrSent() {
					// Reaching onIrSent is reported as a timed-out recording, and it releases the
					// waiting request just as a received pattern does.
					try {
						response.put("status", "error");
						response.put("message", "recording timed out");
					} catch (Exception e) {}
					latch.countDown();
				}
				
				@Override
				public void onIrPatternReceived(int freq, int[] pattern) {
					try {
						response.put("status", "success");
						// The code string has the same form that sendCodes accepts: freq 38000
						// with pattern {100, 200} becomes 38000,100,200 with a trailing comma, so
						// a recorded code can be posted straight back to /api/send.
						String code = "";
						code += freq + ",";
						for (int i : pattern) {
							code += i + ",";
						}
						response.put("code", code);
					} catch (Exception e) {}
					latch.countDown();
				}
			});
			// The result of await is not checked. When a minute passes with no callback, status is
			// still absent and the check below fills in a failure; an interrupt lands in the
			// catch.
			latch.await(1, TimeUnit.MINUTES);
			if (!response.has("status")) {
				response.put("status", "error");
				response.put("message", "recording failed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				response.put("status", "error");
				response.put("message", "failed to record code: " + e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		return new HttpResponse(response.toString());
	}
	
	public HttpResponse statusResponse() {
		JSONObject response = new JSONObject();
		try {
			// Unlike the other replies, success is put under the key response rather than status.
			response.put("response", "success");
			JSONArray anymotes = new JSONArray();
			AppLog.logError("AnyMote HTTP Server", "delivering status with " + bleManager.getDevices() + " running anymotes");
			// Each connected device is listed with its name and MAC, which is the address that
			// send, record and isconnected expect.
			for (AnyMoteConnection conn : bleManager.getDevices()) {
				JSONObject e = new JSONObject();
				e.put("name", conn.getName());
				e.put("address", conn.getConnectionInfo().getMac());
				anymotes.put(e);
			}
			response.put("anymotes", anymotes);
			response.put("name", getDeviceName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return new HttpResponse(response.toString());
	}
	
	private String getDeviceName() {
		String name = null;
		try {
			// Any failure reading the adapter name, including a missing adapter, falls back to the
			// build's brand and model, for example when the name is blank.
			name = bleManager.adapter.getName();
		} catch (Exception e) {
			
		}
		if (name == null || name.trim().equals("")) {
			name = Build.BRAND + " " + Build.MODEL;
		}
		return name;
	}
	
	public HttpResponse anymotePage(Map<String, String> params) {
		StringBuffer response = new StringBuffer();
		// The page has three modes. An address without record queues and writes raw packets, an
		// address with record records a code, and anything else returns the form page.
		if (params.containsKey("address") && !params.containsKey("record")) {
			AnyMoteDevice device = findDevice(params.get("address"));
			if (device == null) {
				return errorResponse("there is no connected AnyMote with that address");
			} else {
				BleManager mgr = BleManager.getInstance(service);
				AnyMoteConnection con = mgr.getDevice(device.getMac());
				// Reads packet_0 to packet_4, each a comma-separated list of signed bytes.
				// 23,62,-3 becomes {23, 62, -3}. A value outside -128 to 127, such as 200, stops
				// the request with an HTML error that names the packet by its one-based number.
				for (int i=0; i<5; i++) {
					String packet = params.get("packet_" + i);
					//parse packet
					String[] parts = packet.split(",");
					byte[] bytes = new byte[parts.length];
					int curr = 0;
					for (String byteStr : parts) {
						// An empty field splits into a single empty part, so it yields zero bytes
						// and the packet is skipped rather than failing to parse.
						if (curr == 0 && parts.length == 1) {
							if(byteStr == null || byteStr.trim().length() == 0) {
								bytes = new byte[0];
								break;
							}
						}
						try {
							bytes[curr] = Byte.parseByte(byteStr);
							curr++;
						} catch (Exception e) {
							return new HttpResponse("packet " + (i + 1) + "(length " + parts.length + ") is invalid, cannot parse as array of bytes - " + TextUtils.htmlEncode(packet) + "<br>unparsable: [" + TextUtils.htmlEncode(byteStr) + "]");
						}
					}
					if (bytes.length > 0) {
						Packet p = new Packet(bytes);
						// Packets are appended behind anything already in the connection's queue.
						con.packetQueue.add(p);
					}
				}
				if (con.packetQueue.isEmpty()) {
					return errorResponse("there are no bytes to send");
				}
				// Only the head of the queue is written here, and it may be an older packet queued
				// earlier. The rest stay queued on the connection.
				Packet first = con.packetQueue.get(0);
				con.packetQueue.remove(0);
				con.writeCommand(first.data);
				return new HttpResponse("<html>\n" + 
						"    <head>\n" + 
						"        <meta http-equiv=\"refresh\" content=\"2;url=/logs/\" />\n" + 
						"    </head>\n" + 
						"    <body>\n" + 
						"        <h4>sending...</h4>\n" + 
						"    </body>\n" + 
						"</html>");
			}
		}
		if (params.containsKey("address") && params.containsKey("record")) {
			AnyMoteDevice device = findDevice(params.get("address"));
			if (device == null) {
				return errorResponse("there is no connected AnyMote with that address");
			} else {
				return recordResponse(device);
			}
		} else {
			response.append("<form method='get' action='anymote' style='background-color: #DDDDFF'>");
			response.append("Bytes to send (up to 5 packets at once, max 20 bytes each). Example: 23,62,11,73,12,-3,23<br><br>");
			response.append("To anymote with address:<br>");
			// The address field is prefilled with the first connected device's MAC, or left empty
			// when none is connected.
			if (bleManager.getDevices().size() > 0) {
				response.append("<input type='text' name='address' value='" + bleManager.getDevices().get(0).getConnectionInfo().getMac() + "'>");
			} else {
				response.append("<input type='text' name='address' value=''>");
			}
			response.append("<table>");
			for (int i=0; i<5; i++) {
				response.append("<tr>");
				response.append("<td>Packet " + i + " (optional)</td>");
				response.append("<td><input type='text' name='packet_" + i + "'></td>");
				response.append("</tr>");
			}
			response.append("</table>");
			response.append("<input type='submit' name='send' value='send'>");
			response.append("</form>");
			if (bleManager.getDevices().size() > 0) {
				response.append("<br><br><h3>OR</h3><br><br>");
				AnyMoteDevice device = bleManager.getDevices().get(0).getConnectionInfo();
				// The record link calls this same page with record=yes, which takes the recording
				// branch above.
				response.append("<a href='/anymote?record=yes&address=" + device.getMac() + "'>Record IR code using " + device.getName() + "</a>");
			}
		}
		return new HttpResponse(response.toString());
	}
	
	/**
	 * This must be called before any device request is served, because findDevice, statusResponse
	 * and the form page all read bleManager.
	 */
	public void setDeviceRegistry(BleManager bleManager) {
		this.bleManager = bleManager;
	}

	/**
	 * Restarts the listener if it has stopped, so a start that failed in the constructor gets
	 * another try when a device appears. Errors from the restart are ignored.
	 */
	public void onDeviceAdded(AnyMoteDevice device) {
		AppLog.logError("AnyMote HTTP Server", device.getName() + " can now be used through HTTP interface");
		try {
			if (!isAlive()) {
				start();
			}
		} catch (Exception e) {}
	}

	public void onDeviceRemoved(AnyMoteDevice device) {
		AppLog.logError("AnyMote HTTP Server", device.getName() + " can no longer be used through HTTP interface");
	}
}
