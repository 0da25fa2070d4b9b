/*
 * Checks that the shared WhisperJoin types come back unchanged along each path the program sends
 * them: the protocol-buffers Serializer, BLE chunking in WhisperJoinBlePacket, Android Parcels,
 * and conversion to the platform's Wi-Fi configuration and from scan results. throughPackets
 * reproduces the transport's split, per-chunk serialization and rebuild. On the way it asserts
 * each chunk's key, index and continuation flag, and the tests feed it serialized commands and
 * responses. Malformed input to the serializer is expected to give null rather than an exception.
 */
package com.amazon.whisperjoin.common.sharedtypes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.net.wifi.ScanResult;
import android.os.Parcel;

import com.amazon.whisperjoin.common.sharedtypes.ble.WhisperJoinBlePacket;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvent;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.WifiConnectionUpdatedEvent;
import com.amazon.whisperjoin.common.sharedtypes.protobuf.ProtocolBuffersSerializer;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.provisioning.DeviceDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.registration.CBLRegistrationDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConnectionDetails;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.amazon.whisperjoin.common.sharedtypes.radios.SupportedRadios;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.google.common.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// Plain types: the program's own Application is not needed.
@Config(application = Application.class)
public class SharedTypesTest {
    /**
     * One instance serializes and deserializes every value in these tests.
     */
    private final Serializer mSerializer = new ProtocolBuffersSerializer();

    /** Sends bytes as the BLE transport does: split, each chunk serialized, then rebuilt. */
    private byte[] throughPackets(byte[] message, int expectedPackets) {
        // createPackets decides the split, and the caller's expectedPackets pins how many chunks
        // it must make.
        List<WhisperJoinBlePacket> packets = WhisperJoinBlePacket.createPackets(message);
        assertEquals(expectedPackets, packets.size());
        ByteArrayOutputStream rebuilt = new ByteArrayOutputStream();
        for (int i = 0; i < packets.size(); i++) {
            byte[] value = mSerializer.serialize(packets.get(i));
            // 512 bytes is the largest attribute value BLE allows, so every serialized chunk must
            // fit in a single characteristic value.
            assertTrue("packet fits one GATT value", value.length <= 512);
            WhisperJoinBlePacket packet =
                    mSerializer.deserialize(value, TypeToken.of(WhisperJoinBlePacket.class));
            // Every chunk must carry the same key as the first.
            assertEquals(packets.get(0).getPacketKey(), packet.getPacketKey());
            assertEquals(i, packet.getChunkIndex());
            // Only the last chunk reports no more chunks: with 3 chunks, indexes 0 and 1 say true
            // and index 2 says false.
            assertEquals(i < packets.size() - 1, packet.hasAdditionalChunks());
            // Payloads are appended in index order, so the rebuilt bytes equal the message only if
            // the split kept every byte, in order.
            rebuilt.write(packet.getPayload(), 0, packet.getPayload().length);
        }
        return rebuilt.toByteArray();
    }

    @Test
    public void commandResponseAndEventSurviveSerializerAndBlePackets() {
        byte[] data = new byte[700];
        for (int i = 0; i < data.length; i++) {
            // The cast wraps past 127, so index 128 holds -128 and every byte value occurs,
            // negative ones included.
            data[i] = (byte) i;
        }
        byte[] sent = mSerializer.serialize(
                new ProvisioningCommand(ProvisioningCommands.SET_CONFIGURATION_UUID, data));
        ProvisioningCommand command = mSerializer.deserialize(
                throughPackets(sent, (sent.length + 255) / 256),
                TypeToken.of(ProvisioningCommand.class));
        assertEquals(ProvisioningCommands.SET_CONFIGURATION_UUID, command.getIdentifier());
        assertArrayEquals(data, command.getData());

        ProvisioningCommandResponse response = mSerializer.deserialize(
                throughPackets(mSerializer.serialize(new ProvisioningCommandResponse(
                        ProvisioningCommands.GET_DEVICE_DETAILS_UUID, -10)), 1),
                TypeToken.of(ProvisioningCommandResponse.class));
        assertEquals(ProvisioningCommands.GET_DEVICE_DETAILS_UUID, response.getIdentifier());
        assertEquals(-10, response.getStatus());
        // Data left null stays null after the round trip rather than becoming empty.
        assertNull(response.getData());

        // An event goes out as its runtime type and comes back as the type the peer names.
        ProvisionableEvent event = new WifiConnectionUpdatedEvent(new WifiConnectionDetails(
                "\"Home\"", WifiKeyManagement.WPA_PSK, WifiConnectionDetails.State.CONNECTED));
        // The event is serialized through its ProvisionableEvent reference and read back as the
        // concrete type named, without passing through packets.
        WifiConnectionUpdatedEvent received = mSerializer.deserialize(
                mSerializer.serialize(event), TypeToken.of(WifiConnectionUpdatedEvent.class));
        assertEquals(event.getUuid(), received.getUuid());
        assertEquals("\"Home\"", received.getEventData().getSsid());
        assertEquals(WifiConnectionDetails.State.CONNECTED,
                received.getEventData().getConnectionState());
    }

    @Test
    public void parcelableTypesReadBackWhatTheyWrote() {
        DataMap capabilities = new DataMap();
        // A boolean capability, read back below as the String "true".
        capabilities.putBooleanValue("Connectivity.SupportsCoexistBleWifi", true);
        WifiConnectionDetails lastConnection = new WifiConnectionDetails("\"Home\"",
                WifiKeyManagement.WEP, WifiConnectionDetails.State.CONNECTION_FAILED_AP_NOT_FOUND);

        // All values share one Parcel, so each reader must consume exactly what its writer wrote,
        // or every later read shifts.
        Parcel parcel = Parcel.obtain();
        new ProvisioningCommand(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, new byte[] {1, 2})
                .writeToParcel(parcel, 0);
        new ProvisioningCommandResponse(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, 5)
                .writeToParcel(parcel, 0);
        new DeviceDetails("maker", "model", "serial", "hw", "fw", capabilities, lastConnection,
                "1.0").writeToParcel(parcel, 0);
        // The shorter constructor with null capabilities and a null last connection; read back
        // below, it reports no last connection.
        new DeviceDetails("maker", "model", "serial", "hw", "fw", null, null)
                .writeToParcel(parcel, 0);
        new ProvisioningStatus(ProvisioningStatus.State.AUTHORIZING_PROVISIONER, true)
                .writeToParcel(parcel, 0);
        new CBLRegistrationDetails(CBLRegistrationDetails.State.REGISTRATION_FAILED_OTHER, "no", 401)
                .writeToParcel(parcel, 0);
        parcel.writeTypedList(Arrays.asList(SupportedRadios.BLE, SupportedRadios.UNKNOWN));
        parcel.writeString("end");
        // Reading starts again from the beginning, in the order the values were written.
        parcel.setDataPosition(0);

        ProvisioningCommand command = ProvisioningCommand.CREATOR.createFromParcel(parcel);
        assertEquals(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, command.getIdentifier());
        assertArrayEquals(new byte[] {1, 2}, command.getData());
        ProvisioningCommandResponse response =
                ProvisioningCommandResponse.CREATOR.createFromParcel(parcel);
        assertEquals(5, response.getStatus());
        assertNull(response.getData());
        DeviceDetails details = DeviceDetails.CREATOR.createFromParcel(parcel);
        assertEquals("fw", details.getDeviceFirmwareRevision());
        assertEquals("true", details.getDeviceCapabilitiesMap()
                .getStringValue("Connectivity.SupportsCoexistBleWifi"));
        assertEquals(WifiConnectionDetails.State.CONNECTION_FAILED_AP_NOT_FOUND,
                details.getLastConnectionWifiDetails().getConnectionState());
        assertFalse(DeviceDetails.CREATOR.createFromParcel(parcel).hasLastConnectionWifiDetails());
        assertEquals(ProvisioningStatus.State.AUTHORIZING_PROVISIONER,
                ProvisioningStatus.CREATOR.createFromParcel(parcel).getProvisioningState());
        assertEquals(Integer.valueOf(401),
                CBLRegistrationDetails.CREATOR.createFromParcel(parcel).getHttpCode());
        // writeTypedList and createTypedArrayList pair up, and the list comes back in order,
        // UNKNOWN included.
        assertEquals(Arrays.asList(SupportedRadios.BLE, SupportedRadios.UNKNOWN),
                parcel.createTypedArrayList(SupportedRadios.CREATOR));
        // Reading the final String back intact shows that every earlier read stopped exactly where
        // its write ended.
        assertEquals("end", parcel.readString());
        // recycle returns the Parcel to the pool, so it must not be used afterwards.
        parcel.recycle();
    }

    @Test
    public void badBytesGiveNull() {
        TypeToken<ProvisioningCommand> type = TypeToken.of(ProvisioningCommand.class);
        // null input, empty input, JSON text that is no message of this type, and a message cut
        // short all give null rather than an exception.
        assertNull(mSerializer.deserialize(null, type));
        assertNull(mSerializer.deserialize(new byte[0], type));
        assertNull(mSerializer.deserialize(
                "{\"mData\":\"A\"}".getBytes(StandardCharsets.UTF_8), type));
        byte[] whole = mSerializer.serialize(new ProvisioningCommand(
                ProvisioningCommands.GET_CONFIGURATION_UUID, new byte[] {7}));
        // The copy is a valid command minus its last 3 bytes, so the null comes from the missing
        // tail alone.
        assertNull(mSerializer.deserialize(Arrays.copyOf(whole, whole.length - 3), type));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void wifiConfigurationConvertsToPlatformConfiguration() {
        // A WPA passphrase goes into preSharedKey wrapped in double quotes, the form the platform
        // takes for a passphrase.
        android.net.wifi.WifiConfiguration wpa = new WifiConfiguration(
                "\"Home\"", WifiKeyManagement.WPA_PSK, "secret12").toAndroidConfiguration();
        assertEquals("\"Home\"", wpa.SSID);
        assertEquals("\"secret12\"", wpa.preSharedKey);
        assertEquals(WifiKeyManagement.WPA_PSK, WifiKeyManagement.getWifiKeyManagement(wpa));
        // Exactly 64 hex digits are a raw key and pass through unquoted.
        String hexKey = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
        assertEquals(hexKey, new WifiConfiguration("\"Home\"", WifiKeyManagement.WPA_PSK, hexKey)
                .toAndroidConfiguration().preSharedKey);
        android.net.wifi.WifiConfiguration wep = new WifiConfiguration(
                "\"Old\"", WifiKeyManagement.WEP, "abcde").toAndroidConfiguration();
        // A WEP key goes, quoted, into the first key slot.
        assertEquals("\"abcde\"", wep.wepKeys[0]);
        assertEquals(WifiKeyManagement.WEP, WifiKeyManagement.getWifiKeyManagement(wep));
        // An open network needs no key, so null is accepted here.
        assertEquals(WifiKeyManagement.NONE, WifiKeyManagement.getWifiKeyManagement(
                new WifiConfiguration("\"Cafe\"", WifiKeyManagement.NONE, null)
                        .toAndroidConfiguration()));
        // An unsupported key management, or WPA without a key, makes the conversion throw
        // UnsupportedOperationException.
        for (WifiConfiguration unsupported : Arrays.asList(
                new WifiConfiguration("\"Corp\"", WifiKeyManagement.OTHER, "x"),
                new WifiConfiguration("\"Home\"", WifiKeyManagement.WPA_PSK, null))) {
            try {
                unsupported.toAndroidConfiguration();
                fail("converted " + unsupported.getSsid());
            } catch (UnsupportedOperationException expected) {
                // the save command answers -10
            }
        }

        // The capabilities string decides the type: a PSK entry gives WPA_PSK, an EAP entry gives
        // OTHER, and no security entry gives NONE.
        ScanResult scan = new ScanResult();
        scan.capabilities = "[WPA2-PSK-CCMP][ESS]";
        assertEquals(WifiKeyManagement.WPA_PSK, WifiKeyManagement.getWifiKeyManagement(scan));
        scan.capabilities = "[WPA2-EAP-CCMP][ESS]";
        assertEquals(WifiKeyManagement.OTHER, WifiKeyManagement.getWifiKeyManagement(scan));
        scan.capabilities = "[ESS]";
        assertEquals(WifiKeyManagement.NONE, WifiKeyManagement.getWifiKeyManagement(scan));
    }
}
