/*
 * Manages one Bluetooth LE link to an AnyMote remote by acting as the GATT callback for that
 * device. It connects, discovers services, and authenticates with a key built from a client id or
 * the Android id, then publishes the connection to the manager and its listeners. IR codes go from
 * sendPattern through buildPackets into packetQueue as payloads of at most 20 bytes, and each
 * write confirmation in onCharacteristicWrite sends the next payload. Recording turns on
 * notifications for the command characteristic, and onCharacteristicChanged rebuilds a pattern
 * from the notified bytes. GATT operations run as BleCommand tasks on a single-thread executor,
 * while the one-permit writeSemaphore taken by acquireSlot is given back by releaseSlot in the
 * GATT callbacks.
 */
package com.welvivio.anymotesdk.ble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.welvivio.anymotesdk.AnyMoteDevice;
import com.welvivio.anymotesdk.AnyMoteManager;
import com.welvivio.anymotesdk.ConnectionListener;
import com.welvivio.anymotesdk.IrPatternListener;
import com.welvivio.anymotesdk.packet.Packet;
import com.welvivio.anymotesdk.server.ConnectionTracker;
import com.welvivio.anymotesdk.util.AppLog;
import com.welvivio.anymotesdk.util.NetUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Serves as the GATT callback for a single BluetoothDevice, and also carries the per-device state
 * for sending, recording, authentication and reconnecting.
 */
@TargetApi(18)
public class AnyMoteConnection extends BluetoothGattCallback {
    BluetoothGatt gatt;
    Handler handler;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private BluetoothGattCharacteristic authCharacteristic;
    private BluetoothGattCharacteristic renameCharacteristic;
    private BluetoothGattCharacteristic batteryCharacteristic;
    private BleDataSink batteryListener, readListener;
    private IrPatternListener recordListener;
    private BluetoothGattCharacteristic commandCharacteristic;
    static String TAG = "AnyMote Connection";
    private BluetoothDevice device;
    private String name;
    private String firmwareVersion = null, hardwareVersion = null;
    private BleDataSink changeListener, firmwareListener, hardwareListener;
    private BluetoothGattCharacteristic firmwareCharacteristic, hardwareCharacteristic;
    /**
     * Outgoing payloads, each waiting for the write confirmation of the one before it.
     * buildPackets fills this list, onCharacteristicWrite takes one entry per confirmation, and
     * queueTimeout empties it after 1500 ms without progress.
     */
    public ArrayList<Packet> packetQueue = new ArrayList<Packet>();
    /**
     * Work queued through addRunner before the link is published. publishConnection runs each
     * entry and removes it, in insertion order.
     */
    private ArrayList<Runnable> pendingRunners = new ArrayList<Runnable>();
    /**
     * Notified bytes of the recording in progress. They build up across notifications until a zero
     * is the second-to-last byte.
     */
    private ArrayList<Byte> receivedBytes = new ArrayList<Byte>();
    /**
     * Time of the last command-characteristic notification. A gap of more than 5000 ms throws away
     * the bytes collected so far.
     */
    private long lastPacketTime = 0;
    /**
     * published stops publishConnection from running twice until a disconnect clears it.
     * wasConnected decides between a retry and a cleanup when the link drops. authenticated stops
     * the auth characteristic from being read again once it has been accepted.
     */
    private boolean published = false, wasConnected = false, authenticated = false;
    private Runnable recordTimeout;
    private boolean recording = false;
    private BleCallback doneCallback;
    private BleManager manager;
    /**
     * Service list from the last discovery. A later discovery that returns fewer than two services
     * reuses this list.
     */
    private List<BluetoothGattService> cachedServices = null;
    /**
     * Single permit, so once acquireSlot has taken it, the next acquireSlot blocks until a GATT
     * callback calls releaseSlot.
     */
    private final Semaphore writeSemaphore = new Semaphore(1);
    private BluetoothGattCharacteristic configCharacteristic;
    /**
     * Starts at Integer.MAX_VALUE, which matches no GATT state, so a disconnect reported before
     * any connect passes the filter in onConnectionStateChange and is ignored.
     */
    private int lastConnectionState = Integer.MAX_VALUE;
    /**
     * Counts status-133 reconnect attempts and is reset to zero on each successful connect.
     */
    private int retryCount = 0;
    private ThreadPoolExecutor executor;

    public AnyMoteConnection(BleManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
        this.handler = manager.getHandler();
        // One worker thread, so at most one BleCommand runs at a time. Waiting tasks sit in a
        // PriorityBlockingQueue, which takes them in the queue's priority order rather than
        // strictly first in, first out.
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
    }

    /**
     * Splits a timing value into two 7-bit halves. For example, 300 gives high 300 >> 7 = 2 and
     * low 300 & 0x7F = 44. Values of 16384 and above keep only their low 14 bits.
     */
    private static final byte[] splitSevenBit(int value) {
        byte[] halves = new byte[2];
        halves[0] = (byte) ((value >> 7) & 0x7F);
        halves[1] = (byte) (value & 0x7F);
        return halves;
    }

    /**
     * Reverses splitSevenBit: high 2 and low 44 give 2 * 128 + 44 = 300.
     */
    private static final int joinSevenBit(byte high, byte low) {
        return high * 128 + low;
    }

    /**
     * Encodes one IR code as a byte stream and cuts it into packets of at most 20 bytes, which it
     * appends to packetQueue. The stream is a leading 1, a frequency code, then each timing value
     * as one byte or a negated-high/low pair, then a zero end marker and the repeat count. It
     * returns the last packet, or null when nothing was built.
     */
    private synchronized Packet buildPackets(int frequency, int[] timeline, int repeats) {
        // Carrier period in milliseconds per cycle. At 38000 Hz this is about 0.0263, so a value
        // of 300 adds (long) 7.89 = 7 to totalTime.
        float period = (1000f / (float) frequency);
        long totalTime = 0;
        // Frequency in steps of 250 Hz, cast to a byte. 38000 gives 152, which is stored as -104
        // and read back unsigned by the receiving code.
        byte freqByte = (byte) (frequency / 250);
        ArrayList<Byte> inputBytes = new ArrayList<Byte>();
        inputBytes.add(new Byte((byte) 1));
        inputBytes.add(new Byte(freqByte));

        // split up 16-bit into 7-bit bit-flagged byte pairs where the first byte is less than zero
        for (int i = 0; i <= timeline.length - 1; i++) {
            int thisByte = timeline[i];
            byte hi = splitSevenBit(thisByte)[0];
            byte lo = splitSevenBit(thisByte)[1];
            if (lo == 0) {
                lo = 1; // a zero low byte is not sent
            }
            // Values below 128 have a zero high half and go out as a single positive byte.
            if (hi == 0) {
                inputBytes.add(new Byte(lo));
            } else {
                // A negative byte marks the high half of a pair, and the low byte follows it.
                // onCharacteristicChanged uses the sign the same way to join pairs.
                inputBytes.add(new Byte((byte) (hi * -1)));
                inputBytes.add(new Byte(lo));
                // Only values sent as pairs add to totalTime, so codes made only of single-byte
                // values get a transmitTime of 0.
                totalTime += ((long) (thisByte * period));
            }
        }

        // Zero end marker. Because a zero low half was raised to 1 and a zero high half is never
        // written, no zero comes from the timing values themselves.
        inputBytes.add(new Byte((byte) 0));
        inputBytes.add(new Byte((byte) repeats));

        ArrayList<Packet> blePackets = new ArrayList<Packet>();
        Packet latestPacket = null;

        int byteIndex = 0;
        // Chunks the stream into 20-byte payloads. A 45-byte stream gives packets of 20, 20 and 5
        // bytes.
        while (byteIndex < inputBytes.size()) {
            ArrayList<Byte> thisPayload = new ArrayList<Byte>();

            while (thisPayload.size() < 20 && byteIndex < inputBytes.size()) {
                thisPayload.add(inputBytes.get(byteIndex));
                byteIndex++;
            }

            byte[] realBytes = new byte[thisPayload.size()];

            for (int i = 0; i < thisPayload.size(); i++) {
                realBytes[i] = thisPayload.get(i);
            }
            latestPacket = new Packet(realBytes);
            // Every packet of one code carries the same transmitTime: the pair-based total times
            // the repeat count, with a count of at least 1.
            latestPacket.transmitTime = (totalTime * Math.max(1, repeats));
            blePackets.add(latestPacket);
        }

        // When the last packet begins with the zero end marker, the encoding is thrown away. The
        // last timing value is replaced with 5000, 0x04 and 3200 are appended, and the code is
        // rebuilt. Packets are queued only in the else branch, so the rejected set never reaches
        // packetQueue.
        if (blePackets.size() > 0 && blePackets.get(blePackets.size() - 1).data.length > 0 && blePackets.get(blePackets.size() - 1).data[0] == (byte) 0) {
            int[] extendedTimeline = Arrays.copyOf(timeline, timeline.length + 2);
            extendedTimeline[timeline.length - 1] = 5000;
            extendedTimeline[timeline.length] = 0x04;
            extendedTimeline[timeline.length + 1] = 3200;
            return buildPackets(frequency, extendedTimeline, repeats);
        } else {
            for (Packet p : blePackets) {
                packetQueue.add(p);
            }
            return latestPacket;
        }
    }

    /**
     * Reports whether any byte is zero. onCharacteristicWrite uses this to spot the packet that
     * holds the end marker.
     */
    private boolean containsZero(byte[] intendedValue) {
        boolean anyZeroes = false;
        for (byte b : intendedValue) {
            if (b == (byte) 0x0) {
                anyZeroes = true;
                break;
            }
        }
        return anyZeroes;
    }

    /**
     * Reports BLUETOOTH_ERROR to this device's listeners and then always disconnects. The error is
     * delivered, and the address removed from manager.connecting, only when listeners exist at
     * call time.
     */
    private void rejectBluetoothError() {
        AppLog.logError(TAG, "running " + manager.getService().getListenersFor(getConnectionInfo().getMac()).size() + " connection NOT ALLOWED listeners");
        if (manager.getService().getListenersFor(getConnectionInfo().getMac()).size() > 0) {
            manager.connecting.remove(device.getAddress());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ConnectionListener> listeners = manager.getService().getListenersFor(getConnectionInfo().getMac());
                    // The posted task iterates over a copy, so changes to the listener list during
                    // onError do not affect the loop.
                    ArrayList<ConnectionListener> snapshot = new ArrayList<ConnectionListener>();
                    snapshot.addAll(listeners);

                    for (ConnectionListener l : snapshot) {
                        l.onError(ConnectionListener.ConnectionError.BLUETOOTH_ERROR);
                    }
                }
            });
        }
        disconnect();
    }

    /**
     * Same flow as rejectBluetoothError, but reports NOT_AUTHORIZED. It runs when the auth
     * read-back fails.
     */
    private void rejectNotAuthorized() {
        AppLog.logError(TAG, "running " + manager.getService().getListenersFor(getConnectionInfo().getMac()).size() + " connection NOT ALLOWED listeners");
        if (manager.getService().getListenersFor(getConnectionInfo().getMac()).size() > 0) {
            manager.connecting.remove(device.getAddress());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ConnectionListener> listeners = manager.getService().getListenersFor(getConnectionInfo().getMac());
                    ArrayList<ConnectionListener> snapshot = new ArrayList<ConnectionListener>();
                    snapshot.addAll(listeners);

                    for (ConnectionListener l : snapshot) {
                        l.onError(ConnectionListener.ConnectionError.NOT_AUTHORIZED);
                    }
                }
            });
        }
        disconnect();
    }

    /**
     * Finishes a connection after authentication, or right away for the older service layout. It
     * always removes the address from manager.connecting, but registration, runners and the
     * connected notification happen only once per published cycle, since disconnect and the
     * disconnected state clear published again.
     */
    private void publishConnection() {
        manager.connecting.remove(device.getAddress());
        if (published) {
            AppLog.logError(TAG, "already published connection, returning");
        } else {
            published = true;
            manager.putDevice(device.getAddress(), this);
            ConnectionTracker.getInstance(manager.getService()).addDevice(getConnectionInfo());

            if (pendingRunners != null) {
                AppLog.logError(TAG, "running " + pendingRunners.size() + " runners on " + getName());
                try {
                    // Blocks the calling thread for 800 ms before any pending runner executes.
                    Thread.sleep(800);
                } catch (Exception e) {
                }

                while (pendingRunners.size() > 0) {
                    final Runnable runner = pendingRunners.get(0);
                    if (runner != null) {
                        runner.run();
                    }
                    // Each runner is removed only after it has run, so a runner that calls
                    // addRunner appends to this list and is run in the same loop.
                    pendingRunners.remove(0);
                }
            } else {
                AppLog.logError(TAG, "no runners to run upon connection of " + getName());
            }
            notifyListeners(true);
        }
    }

    /**
     * Posts onConnected or onDisconnected to every listener registered for this MAC address.
     * Nothing is posted when no listeners exist at call time, and the list is read again when the
     * post runs.
     */
    private void notifyListeners(final boolean connected) {
        AppLog.logError(TAG, "running " + manager.getService().getListenersFor(getConnectionInfo().getMac()).size() + " connection listeners on " + getName());
        if (manager.getService().getListenersFor(getConnectionInfo().getMac()).size() > 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ConnectionListener> listeners = manager.getService().getListenersFor(getConnectionInfo().getMac());
                    ArrayList<ConnectionListener> snapshot = new ArrayList<ConnectionListener>();
                    snapshot.addAll(listeners);

                    for (ConnectionListener l : snapshot) {
                        if (connected) {
                            l.onConnected();
                        } else {
                            l.onDisconnected();
                        }
                    }
                }
            });
        }
    }

    /**
     * Hands the characteristic to the single-thread executor as a write command. Its value and
     * write type must already be set.
     */
    private void scheduleWrite(BluetoothGattCharacteristic charr) {
        executor.execute(new BleCommand(this, BleCommand.WRITE_CHARACTERISTIC, charr));
    }

    private void scheduleRead(BluetoothGattCharacteristic charr) {
        executor.execute(new BleCommand(this, BleCommand.READ_CHARACTERISTIC, charr));
    }

    /**
     * Picks AnyMoteManager.clientId when it is non-empty, otherwise the android_id setting, and
     * passes it through NetUtils.md5Padded. onServicesDiscovered calls this twice, once for the
     * auth write and once for sendAuthAdd.
     */
    private byte[] buildAuthKey() {
        String deviceName = Settings.System.getString(manager.getService().getContentResolver(), "android_id");

        byte[] keyArray;

        if (AnyMoteManager.clientId != null && AnyMoteManager.clientId.length() > 0) {
            keyArray = NetUtils.md5Padded(AnyMoteManager.clientId);
        } else {
            keyArray = NetUtils.md5Padded(deviceName);
        }

        return keyArray;
    }

    /**
     * Caches the device name on first use. A null name is not cached, so later calls ask the
     * device again.
     */
    public String getName() {
        if (name == null) {
            this.name = this.device.getName();
        }
        return name;
    }

    /**
     * Queues one IR code and starts sending only if nothing was already queued. After that, each
     * write confirmation in onCharacteristicWrite sends the next packet. cb replaces any earlier
     * done callback, even while an earlier code is still being sent.
     */
    public synchronized void sendPattern(int frequency, int[] pattern, int repeats, BleCallback cb) {
        this.doneCallback = cb;
        // Checked before buildPackets adds to the queue. Otherwise the queue would never look
        // empty here and the first packet would not be written.
        boolean wasEmpty = packetQueue.isEmpty();
        buildPackets(frequency, pattern, repeats);

        String timing = "";
        for (int i : pattern) {
            timing += i + ",";
        }

        AppLog.logError(TAG, "sending " + repeats + "x ir code frequency: " + frequency + ", pattern: " + timing);

        // if the queue was not empty, sending is already in progress
        if (wasEmpty) {
            Packet next = packetQueue.get(0);
            packetQueue.remove(0);
            writeCommand(next.data);
        }
    }

    /**
     * Sets the value and a no-response write type, then queues the write. A null characteristic,
     * for example one not found during discovery, makes the call do nothing.
     */
    public synchronized void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (characteristic != null) {
            String hexValues = "";

            for (byte b : data) {
                hexValues += b + ",";
            }
            AppLog.logError(TAG, "sending BLE packet to " + characteristic.getUuid() + ": " + hexValues);
            characteristic.setValue(data);
            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            scheduleWrite(characteristic);
        }
    }

    /**
     * Blocks until the single write permit is free. The permit comes back through releaseSlot in
     * the GATT callbacks or on disconnect.
     */
    public void acquireSlot(BleCommand command) throws InterruptedException {
        writeSemaphore.acquire();
        AppLog.logError("#semaphore", "acquired " + command);
    }

    /**
     * Clears earlier bytes, queues a notification-enable command on the command characteristic,
     * and arms a 60-second timeout. Incoming bytes are decoded in onCharacteristicChanged, which
     * cancels the timeout once a full pattern arrives.
     */
    public synchronized void startRecording(final IrPatternListener listener) {
        this.recordListener = listener;
        this.recording = true;
        // Bytes of an earlier recording are not part of this one.
        receivedBytes.clear();
        executor.execute(new BleCommand(this, BleCommand.NOTIFY_ENABLE, commandCharacteristic));

        AppLog.logError(TAG, "requested start of pattern recording");

        // On timeout it cancels the recording on the device and calls onIrSent on the listener
        // instead of delivering a pattern.
        this.recordTimeout = new Runnable() {
            @Override
            public void run() {
                AnyMoteConnection.this.recording = false;
                AnyMoteConnection.this.cancelRecording();
                listener.onIrSent();
            }
        };
        handler.postDelayed(recordTimeout, 60000);
    }

    /**
     * Queues work to run once the connection is published, creating the list if it is null.
     */
    public void addRunner(Runnable runner) {
        if (pendingRunners == null) {
            pendingRunners = new ArrayList<Runnable>();
        }

        pendingRunners.add(runner);
    }

    /**
     * Returns one permit without checking whether it is held. onConnectionStateChange checks
     * availablePermits first so that no extra permit is added.
     */
    public void releaseSlot(String operationDescription) {
        writeSemaphore.release();
        AppLog.logError("#semaphore", "released " + operationDescription);
    }

    /**
     * Every IR payload and device command goes to commandCharacteristic, so this does nothing
     * until discovery has found it.
     */
    public synchronized void writeCommand(byte[] data) {
        writeCharacteristic(commandCharacteristic, data);
    }

    /**
     * Starts a disconnect and removes the device from the manager, the ConnectionTracker and the
     * listeners right away. Any exception from the GATT calls is printed and cleanup goes on.
     */
    void disconnect() {
        try {
            gatt.disconnect();
            // Closes the client 200 ms after the disconnect request. The gatt field is read when
            // the task runs, so a client already nulled by the disconnected callback is skipped.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gatt != null) {
                        AppLog.logWarning("#close ", "connection delayed 133");
                        gatt.close();
                    }
                }
            }, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }

        manager.removeDevice(device.getAddress());
        AppLog.logError(TAG, "closed connection to anymote " + device.getName());
        ConnectionTracker.getInstance(manager.getService()).removeDevice(getConnectionInfo());
        notifyListeners(false);
        published = false;
    }

    /**
     * Builds a new AnyMoteDevice on each call from the device's MAC address and name, plus the
     * manager's service as its context.
     */
    public AnyMoteDevice getConnectionInfo() {
        AnyMoteDevice info = new AnyMoteDevice();
        info.setMac(device.getAddress());
        info.setContext(manager.getService());
        info.setName(device.getName());
        return info;
    }

    /**
     * Sends 0x05 on the command characteristic even when no recording is running; it only logs
     * that case. It then clears the flag and removes the pending 60-second timeout.
     */
    public synchronized void cancelRecording() {
        if (!recording) {
            AppLog.logError(TAG, "requested record cancel while recording wasn't running");
        }
        writeCommand(new byte[]{(byte) 0x05});
        recording = false;
        if (recordTimeout != null) {
            try {
                handler.removeCallbacks(recordTimeout);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Handles notifications. Command-characteristic bytes add to a recorded IR pattern, and
     * notify-characteristic values go straight to changeListener.
     */
    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (characteristic.getUuid().equals(commandCharacteristic.getUuid())) {

            if (System.currentTimeMillis() - lastPacketTime > 5000) {
                receivedBytes.clear();
            }
            lastPacketTime = System.currentTimeMillis();

            // collect the bytes of a recorded IR pattern
            byte[] value = characteristic.getValue();

            String valStr = "";
            for (byte b : value) {
                receivedBytes.add(b);
                valStr += b + ",";
            }

            AppLog.logError(TAG, "received from anymote: " + valStr);

            // got full payload
            int payloadLength = receivedBytes.size();
            // A pattern counts as complete when the byte before last is zero, which matches the
            // end marker followed by one trailing byte, as buildPackets writes it.
            if (payloadLength > 1 && receivedBytes.get(payloadLength - 2) == (byte) 0x00) {
                if (recordListener != null) {
                    int temp[] = new int[payloadLength];

                    // Byte 0 carries the frequency code, read unsigned, so -104 gives 250 * 152 =
                    // 38000 and 120 gives 30000.
                    int freq = 250 * (receivedBytes.get(0) & 0xFF);

                    // Decodes from index 1. For bytes -104, -2, 44, 100, 0, 1: -2 joins with 44
                    // into 300, stored at index 2, and 100 is stored at index 3. The 0 stays 0,
                    // and the trailing 1 is stored at index 5.
                    for (int i = 1; i < payloadLength; i++) {
                        byte unfiltered = receivedBytes.get(i);
                        if (unfiltered < 0) {
                            byte hi = (byte) (unfiltered * -1);
                            byte lo = receivedBytes.get(++i);
                            // i has already moved to the low byte, so the joined value lands at
                            // the low byte's index and the high byte's slot stays zero.
                            temp[i] = joinSevenBit(hi, lo);
                        } else {
                            temp[i] = unfiltered;
                        }
                    }

                    // Dropping zeros removes the unused slot 0, the high-byte slots and the end
                    // marker. The example above becomes 300, 100, 1, and a trailing byte that is
                    // not zero stays as the last value.
                    ArrayList<Integer> filtered = new ArrayList<Integer>();
                    for (int p : temp) {
                        if (p != 0) {
                            filtered.add(p);
                        }
                    }

                    int[] finalValues = new int[filtered.size()];
                    for (int i = 0; i < finalValues.length; i++) {
                        finalValues[i] = filtered.get(i);
                    }

                    if (recordTimeout != null) {
                        handler.removeCallbacks(recordTimeout);
                    }

                    recording = false;

                    String delivered = "";
                    for (int i : finalValues) {
                        delivered += i + ",";
                    }

                    AppLog.logError(TAG, "delivering command, frequency: " + freq + ", pattern:" + delivered);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            recordListener.onIrPatternReceived(freq, finalValues);
                        }
                    });
                }
            }
        }

        // Values notified on the notify characteristic go straight to changeListener, without
        // buffering.
        if (notifyCharacteristic != null && notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
            if (changeListener != null) {
                changeListener.write(characteristic.getValue());
            }
        }

        super.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Gives back the write permit, then sends the value to whichever characteristic matched. The
     * firmware, hardware, battery and read listeners are single use: each is set to null after its
     * first delivery.
     */
    @Override
    public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        releaseSlot("char read");

        if (firmwareCharacteristic != null && firmwareCharacteristic.getUuid().equals(characteristic.getUuid())) {
            try {
                // firmware version
                firmwareVersion = firmwareCharacteristic.getStringValue(0);
            } catch (Exception e) {
            }

            if (firmwareListener != null) {
                AppLog.logError(TAG, "Called firmware version load listener");
                firmwareListener.write(firmwareVersion);
                firmwareListener = null;
            }

            AppLog.logError(TAG, "found firmware char, value is: " + firmwareVersion);
        }

        if (hardwareCharacteristic != null && hardwareCharacteristic.getUuid().equals(characteristic.getUuid())) {
            try {
                // hardware version
                hardwareVersion = hardwareCharacteristic.getStringValue(0);
            } catch (Exception e) {
            }

            if (hardwareListener != null) {
                AppLog.logError(TAG, "Called hardware version load listener");
                hardwareListener.write(hardwareVersion);
                hardwareListener = null;
            }

            AppLog.logError(TAG, "found hardware char, value is: " + hardwareVersion);
        }

        if (batteryCharacteristic != null && batteryCharacteristic.getUuid().equals(characteristic.getUuid())) {
            AppLog.logError(TAG, "step 1");
            if (batteryListener != null) {
                AppLog.logError(TAG, "Calling battery level load listener");
                // Reads the battery value as a signed 8-bit integer at offset 0.
                batteryListener.write(batteryCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0).intValue());
                AppLog.logError(TAG, "Called battery level load listener");
                batteryListener = null;
            }
        }

        if (characteristic.getUuid().equals(authCharacteristic.getUuid())) {
            byte[] value = characteristic.getValue();

            AppLog.logError(TAG, "RETURNED AUTH (" + status + "): " + NetUtils.arrayToString(value));

            // The device accepts authentication only when the read-back has at least 3 bytes and
            // byte 1 is 0x01. Anything else reports NOT_AUTHORIZED and disconnects.
            if (value.length < 3 || value[1] != (byte) 0x01) {
                rejectNotAuthorized();
            } else {
                authenticated = true;
                publishConnection();
            }
        }

        if (characteristic.getUuid().equals(notifyCharacteristic.getUuid())) {
            for (BluetoothGattDescriptor desc : characteristic.getDescriptors()) {
                AppLog.logError(TAG, "desc: " + desc.getUuid());
            }
        }

        if (characteristic.getUuid().equals(commandCharacteristic.getUuid())) {
            if (readListener != null) {
                readListener.write(characteristic.getValue());
                // The read listener gets the value twice, first as raw bytes and then decoded as a
                // String.
                readListener.write(new String(characteristic.getValue()));
                readListener = null;
            }
        }
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * Gives back the write permit, then moves the send forward. An auth write leads to reading the
     * auth result. Any other write sends the next queued packet, re-arms the stall timeout and
     * fires doneCallback once the queue is empty.
     */
    @Override
    public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        releaseSlot("char written");

        if (authCharacteristic != null && characteristic.getUuid().equals(authCharacteristic.getUuid())) {
            AppLog.logError(TAG, "sent AUTH characteristic, confirmed connection (" + status + ")");

            if (!authenticated) {
                // Reads the auth characteristic back to learn whether the key was accepted. This
                // is skipped once authentication has succeeded.
                scheduleRead(authCharacteristic);
            }
        } else {

            AppLog.logError(TAG, "char written");
            AppLog.logWarning(TAG, "wrote: " + NetUtils.arrayToString(characteristic.getValue()));

            // after queue or pulse has been sent:
            if (packetQueue.size() > 0) {
                // send next packet in queue
                Packet next = packetQueue.get(0);
                packetQueue.remove(0);
                writeCommand(next.data);

                // A new packet went out, so the earlier stall timeout is dropped.
                if (queueTimeout != null) {
                    handler.removeCallbacks(queueTimeout);
                    queueTimeout = null;
                }

                // a packet holding the end marker: wait a while for the code to be transmitted
                if (next.data != null && containsZero(next.data)) {
                    // After the packet with the end marker, waits the code's transmitTime, capped
                    // at 250 ms. A transmitTime of 0 means no wait.
                    long waitTime = Math.min(next.transmitTime, 250);
                    try {
                        Thread.sleep(waitTime);
                    } catch (Exception e) {
                    }
                }
            }

            // While packets remain, a fresh 1500 ms timeout is armed. If no confirmation removes
            // it in time, the rest of the queue is discarded.
            if (packetQueue.size() > 0) {
                // it's taking forever, timeout
                queueTimeout = new Runnable() {
                    @Override
                    public void run() {
                        AppLog.logError(TAG, "sending commands timed out - clearing queue");
                        packetQueue.clear();
                    }
                };
                handler.postDelayed(queueTimeout, 1500);
            }

            // Runs on every non-auth write confirmation that leaves the queue empty, including
            // single commands such as 0x04 or 0x05.
            if (packetQueue.isEmpty()) {
                if (doneCallback != null) {
                    doneCallback.onDone();
                }
            }

            super.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    /**
     * Tracks the GATT link. A status-133 failure closes the client and retries, and a connect
     * starts service discovery. A disconnect either retries, if no connection was ever made, or
     * cleans up and tells listeners.
     */
    @Override
    public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        String newDesc = "unknown";

        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                newDesc = "state connected";
                break;
            case BluetoothGatt.STATE_CONNECTING:
                newDesc = "state connecting";
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                newDesc = "state disconnected";
                break;
            case BluetoothGatt.STATE_DISCONNECTING:
                newDesc = "state disconnecting";
                break;
        }

        AppLog.logError("ConnState", newDesc);

        // Status 133 together with a disconnected state is a failed connect. Its client is closed,
        // a retry follows every 1000 ms, and the tenth attempt reports BLUETOOTH_ERROR instead.
        // Returning here leaves lastConnectionState unchanged.
        if (status == 133 && newState == BluetoothGatt.STATE_DISCONNECTED) {
            manager.connecting.remove(device.getAddress());
            AppLog.logWarning("connection err state change", device.getName() + "=> status: " + status + ", newState: " + newState);
            if (gatt != null) {
                gatt.close();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount++;

                        // After nine retries that failed with status 133, the tenth callback
                        // reports BLUETOOTH_ERROR and disconnects.
                        if (retryCount == 10) {
                            rejectBluetoothError();
                        } else {
                            device.connectGatt(manager.getService(), BleManager.autoConnect, AnyMoteConnection.this);
                            AppLog.logWarning("retrying connect", device.getName() + " ");
                        }
                    }
                }, 1000);

                return;
            }
        }

        if (newState == BluetoothGatt.STATE_CONNECTING) {
            AppLog.logError(TAG, "connecting to anymote " + device.getName());
        } else {
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // A successful connect keeps the client and device from this callback and queues
                // service discovery, which leads to authentication in onServicesDiscovered.
                retryCount = 0;
                wasConnected = true;
                this.device = gatt.getDevice();
                this.gatt = gatt;
                executor.execute(new BleCommand(this, BleCommand.DISCOVER_SERVICES, null));
                AppLog.logError(TAG, "connected to anymote " + device.getName() + " / " + device.getAddress() + ", waiting runners: " + pendingRunners.size());
            } else {
                if (newState == BluetoothGatt.STATE_DISCONNECTING) {
                    AppLog.logError(TAG, "disconnecting from anymote " + device.getName() + "...");
                    authenticated = false;
                }
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    // A disconnect is handled only when the last recorded state was connected or
                    // connecting. This filters out repeated disconnect reports and any that come
                    // before a first connect.
                    if (lastConnectionState != BluetoothGatt.STATE_CONNECTED && lastConnectionState != BluetoothGatt.STATE_CONNECTING) {
                        return;
                    }
                    AppLog.logError(TAG, "disconnected from anymote " + device.getName());
                    authenticated = false;

                    // A disconnect before any successful connect counts as a failed attempt and is
                    // retried after 1000 ms.
                    if (!wasConnected) {
                        AppLog.logWarning(TAG, "connection attempt failed, retrying " + device.getName());

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Method connectMethod = null;

                                    try {
                                        // Looks up the four-argument connectGatt by reflection so
                                        // it can ask for the LE transport. Exceptions from the
                                        // lookup and from the call are printed, and any exception
                                        // escaping this block falls back to the three-argument
                                        // connectGatt.
                                        connectMethod = gatt.getDevice().getClass().getMethod("connectGatt", Context.class, boolean.class, BluetoothGattCallback.class, int.class);
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        connectMethod.invoke(gatt.getDevice(), manager.getService(), false, AnyMoteConnection.this, BluetoothDevice.TRANSPORT_LE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    gatt.getDevice().connectGatt(manager.getService(), BleManager.autoConnect, AnyMoteConnection.this);
                                }
                            }
                        }, 1000);
                    } else {
                        try {
                            // Gives back the write permit if it is held, so commands queued behind
                            // a lost operation do not block forever.
                            if (writeSemaphore != null && writeSemaphore.availablePermits() == 0) {
                                releaseSlot("connection state changed");
                            }

                            manager.removeDevice(device.getAddress());
                            if (this.gatt != null) {
                                this.gatt.close();
                                this.gatt = null;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        AppLog.logError(TAG, "closed connection to anymote " + device.getName());
                        ConnectionTracker.getInstance(manager.getService()).removeDevice(getConnectionInfo());
                        notifyListeners(false);
                        published = false;
                    }
                }
            }

            // Records the state only for states other than connecting. The status-133 path and an
            // ignored disconnect return before this line.
            lastConnectionState = newState;
        }
    }

    /**
     * Gives back the write permit after a descriptor write. It then sends 0x04 on the command
     * characteristic, for either service layout, or 0x04 on the notify characteristic when the
     * descriptor belongs to that one.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        releaseSlot("descriptor written");

        AppLog.logError(TAG, "descriptor wrote for char: " + descriptor.getCharacteristic().getUuid());
        if (descriptor.getCharacteristic().getUuid().toString().equals("0000ffa1-0000-1000-8000-00805f9b34fb") || descriptor.getCharacteristic().getUuid().toString().equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
            writeCommand(new byte[]{(byte) 0x04});
        }

        if (descriptor.getCharacteristic().getUuid().toString().equals("0000ffa5-0000-1000-8000-00805f9b34fb")) {
            writeCharacteristic(notifyCharacteristic, new byte[]{(byte) 0x04});
        }
    }

    /**
     * Only gives back the write permit for an RSSI read.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
        releaseSlot("read rssi");
    }

    /**
     * Pending stall timeout for packetQueue. It is null when none is armed.
     */
    private Runnable queueTimeout = null;

    /**
     * Gives back the permit held for discovery and looks up the characteristics, trying the newer
     * service first and then the older one. It then writes the auth key. With the older
     * single-characteristic service there is no auth characteristic, so the connection is
     * published straight away.
     */
    @Override
    public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        releaseSlot("services discovered");

        List<BluetoothGattService> gattServices = gatt.getServices();

        // A discovery that returns fewer than two services reuses the last full list when one is
        // cached. The list actually used becomes the new cache.
        if ((gattServices == null || gattServices.size() < 2) && cachedServices != null) {
            gattServices = cachedServices;
        }
        cachedServices = gattServices;

        boolean transmitService = false;
        boolean otherService = false;

        // The Battery Service gives batteryCharacteristic and the Device Information Service gives
        // the firmware and hardware revision characteristics, whichever layout holds the command
        // characteristic.
        for (BluetoothGattService service : gattServices) {
            if (service.getUuid().toString().equals("0000ffa0-0000-1000-8000-00805f9b34fb")) {
                // AnyMote service
                transmitService = true;
                commandCharacteristic = service.getCharacteristic(UUID.fromString("0000ffa1-0000-1000-8000-00805f9b34fb"));
                renameCharacteristic = service.getCharacteristic(UUID.fromString("0000ffa2-0000-1000-8000-00805f9b34fb"));
                authCharacteristic = service.getCharacteristic(UUID.fromString("0000ffa3-0000-1000-8000-00805f9b34fb"));
                notifyCharacteristic = service.getCharacteristic(UUID.fromString("0000ffa5-0000-1000-8000-00805f9b34fb"));
                configCharacteristic = service.getCharacteristic(UUID.fromString("0000ffa4-0000-1000-8000-00805f9b34fb"));
            } else {
                if (service.getUuid().toString().equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                    // Takes the first characteristic of the battery service as the battery level.
                    batteryCharacteristic = service.getCharacteristics().get(0);
                } else if (service.getUuid().toString().equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                    otherService = true;
                    for (BluetoothGattCharacteristic charr : service.getCharacteristics()) {
                        if (charr.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                            firmwareCharacteristic = charr;
                        }

                        if (charr.getUuid().toString().equals("00002a27-0000-1000-8000-00805f9b34fb")) {
                            hardwareCharacteristic = charr;
                        }
                    }
                }
            }
        }

        if (!transmitService) {
            // fall back to the older single-characteristic service
            for (BluetoothGattService service : gattServices) {
                // In the older layout the command characteristic is the only one used, so auth,
                // rename, notify and config stay as they were.
                if (service.getUuid().toString().equals("0000ffe0-0000-1000-8000-00805f9b34fb")) {
                    commandCharacteristic = service.getCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"));
                } else {
                    if (service.getUuid().toString().equals("0000180f-0000-1000-8000-00805f9b34fb")) {
                        batteryCharacteristic = service.getCharacteristics().get(0);
                    } else if (service.getUuid().toString().equals("0000180a-0000-1000-8000-00805f9b34fb")) {
                        otherService = true;
                        for (BluetoothGattCharacteristic charr : service.getCharacteristics()) {
                            if (charr.getUuid().toString().equals("00002a26-0000-1000-8000-00805f9b34fb")) {
                                firmwareCharacteristic = charr;
                            }

                            if (charr.getUuid().toString().equals("00002a27-0000-1000-8000-00805f9b34fb")) {
                                hardwareCharacteristic = charr;
                            }
                        }
                    }
                }
            }
        }

        if (batteryCharacteristic == null) {
            AppLog.logError(TAG, "Couldn't find service 0000180f-0000-1000-8000-00805f9b34fb to get battery char from it");
        }

        if (renameCharacteristic == null) {
            AppLog.logError(TAG, "Couldn't find char 0000ffa2-0000-1000-8000-00805f9b34fb to get anymote rename char from it");
        }

        if (authCharacteristic == null) {
            AppLog.logError(TAG, "Couldn't find char 0000ffa2-0000-1000-8000-00805f9b34fb to get auth with this anymote");
        }

        if (!otherService) {
            AppLog.logError(TAG, "Couldn't find service 0000180a-0000-1000-8000-00805f9b34fb for reading firmware and hardware rev");
        } else {
            if (firmwareCharacteristic == null) {
                AppLog.logError(TAG, "Couldn't find 00002a26-0000-1000-8000-00805f9b34fb char in service 0000180a-0000-1000-8000-00805f9b34fb");
            }
            if (hardwareCharacteristic == null) {
                AppLog.logError(TAG, "Couldn't find 00002a27-0000-1000-8000-00805f9b34fb char in service 0000180a-0000-1000-8000-00805f9b34fb");
            }
        }

        // Writes the auth key. The write confirmation leads to reading the auth characteristic
        // back, and onCharacteristicRead checks that result before publishing.
        if (authCharacteristic != null) {
            authCharacteristic.setValue(buildAuthKey());

            try {
                // Blocks 200 ms between setting the key and queuing its write.
                Thread.sleep(200);
            } catch (Exception e) {
            }

            scheduleWrite(authCharacteristic);
            AppLog.logError(TAG, "sent auth packet to 0000ffa3-0000-1000-8000-00805f9b34fb");

            // Uses the adapter's name for this phone, or brand plus model when that name is null
            // or blank.
            String deviceFriendlyName = manager.adapter.getName();

            if (deviceFriendlyName == null || deviceFriendlyName.trim().equals("")) {
                deviceFriendlyName = Build.BRAND + " " + Build.MODEL;
            }

            // Sends the hex form of the same auth key, the friendly name and the remote's address
            // through NetUtils.sendAuthAdd, without waiting for the device to accept the key.
            NetUtils.sendAuthAdd(
                    manager.getService(),
                    NetUtils.toHexString(buildAuthKey()),
                    deviceFriendlyName,
                    this.gatt.getDevice().getAddress());
        }

        // Publishes here only when there is a command characteristic but no auth characteristic.
        // When auth exists, publishing waits for the read-back check.
        if (commandCharacteristic != null && authCharacteristic == null) {
            publishConnection();
        }
    }
}
