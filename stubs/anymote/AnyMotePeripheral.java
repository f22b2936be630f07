/* Stand-in for an AnyMote, the Bluetooth LE IR blaster (none can be had here). A plain
 * peripheral: it advertises itself the way the SDK's scanner knows an AnyMote by, offers the GATT
 * layout the SDK reads (service ffa0 with the command characteristic ffa1, the authentication
 * characteristic ffa3 and ffa5), answers the read after a key is written to ffa3 with its
 * verdict, and keeps each IR packet written to ffa1. The radio between it and the app is the
 * host's: under Robolectric a test hands the peripheral's advertisement to the running scans and
 * puts the peripheral at the far end of each GATT link opened to its address. */
package anymote;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnyMotePeripheral {

    public final String address;
    /** The IR packets written to the command characteristic, in order. */
    public final List<byte[]> packets = new CopyOnWriteArrayList<>();
    /** The keys written to the authentication characteristic, in order. */
    public final List<byte[]> keys = new CopyOnWriteArrayList<>();
    /** Whether the blaster accepts the phone's key; a blaster that doesn't know it refuses. */
    public volatile boolean accepting = true;

    public final BluetoothGattService service = new BluetoothGattService(uuid("ffa0"),
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic command = characteristic("ffa1",
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    private final BluetoothGattCharacteristic auth = characteristic("ffa3",
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);

    /** A blaster with this Bluetooth address ("A0:B1:C2:D3:E4:F5"). */
    public AnyMotePeripheral(String address) {
        this.address = address;
        command.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic("ffa5", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private BluetoothGattCharacteristic characteristic(String shortId, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(shortId), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(c);
        return c;
    }

    /**
     * The advertising record: the flags, then maker data that ends with the six bytes of the
     * address backwards and an 'a'.
     */
    public byte[] advertisement() {
        byte[] record = new byte[31];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 12;
        record[4] = (byte) 0xFF;
        String[] bytes = address.split(":");
        for (int i = 0; i < 6; i++) {
            record[14 - i] = (byte) Integer.parseInt(bytes[i], 16);
        }
        record[15] = 'a';
        return record;
    }

    /**
     * The peripheral's end of a GATT link whose central hears through the given callback: each
     * write reaches the peripheral before its confirmation reaches the central.
     */
    public BluetoothGattCallback link(final BluetoothGattCallback central) {
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                central.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                central.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                written(c);
                central.onCharacteristicWrite(gatt, c, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
                central.onCharacteristicRead(gatt, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
                central.onDescriptorWrite(gatt, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                central.onReadRemoteRssi(gatt, rssi, status);
            }
        };
    }

    /**
     * A key of 20 bytes is taken when accepting; what the central reads back is the verdict, its
     * second byte 1 for taken and 0 for refused.
     */
    private void written(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue().clone();
        if (c.getUuid().equals(auth.getUuid())) {
            keys.add(value);
            auth.setValue(new byte[] {0, (byte) (accepting && value.length == 20 ? 1 : 0), 0});
        } else if (c.getUuid().equals(command.getUuid())) {
            packets.add(value);
            System.out.println("AnyMote stand-in got IR packet " + Arrays.toString(value));
        }
    }
}
