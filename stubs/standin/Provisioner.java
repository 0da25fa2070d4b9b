/*
 * Stand-in for a provisioner, the phone or speaker that sets the device up over Bluetooth LE; none
 * can be had here. Under Robolectric it reaches the GATT server the device opened through the
 * Bluetooth shadows (register Provisioner.Bluetooth, Provisioner.Advertiser and
 * Provisioner.GattServer with @Config(shadows = ...)), reads the nonce from its advertisement,
 * writes the start request and commands as the device's transport expects, collects each response
 * from the characteristic's value, receives the event notifications the device sends (the
 * platform's shadow delivers none, so GattServer takes them), runs one of the trust modes
 * and then encrypts commands and decrypts responses with the crypto replacement, as the device
 * does. For authenticated ECDHE its key is signed with the setup service's key the stand-in server
 * holds.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Looper;

import com.amazon.whispercloak.KeyUtils;
import com.amazon.whispercloak.SecureChannelImpl;
import com.amazon.whispercloak.SecureMessage;
import com.amazon.whispercloak.cipher.AesGcmCipher;
import com.amazon.whispercloak.jpake.JPAKESessionKeyNegotiatorImpl;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound1Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound2Payload;
import com.amazon.whispercloak.jpake.ec.ECJPAKERound3Payload;
import com.amazon.whispercloak.signature.SignatureVerifier;
import com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants;
import com.amazon.whisperjoin.common.sharedtypes.ble.StartProvisioningRequest;
import com.amazon.whisperjoin.common.sharedtypes.ble.StartProvisioningResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.WhisperJoinBlePacket;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommands;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEvents;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AesGcmEncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AuthenticatedEcdheKeyExchangeRequest;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.AuthenticatedEcdheKeyExchangeResponse;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.DecryptionFailedException;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionFailedException;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.EncryptionProvider;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.ProvisionableDeviceAuthenticationData;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.UnauthenticatedEcdheKeyExchangeRequest;
import com.amazon.whisperjoin.common.sharedtypes.cryptography.UnauthenticatedEcdheKeyExchangeResponse;
import com.amazon.whisperjoin.common.sharedtypes.protobuf.ProtocolBuffersSerializer;
import com.amazon.whisperjoin.common.sharedtypes.protobuf.provisioning.data.crypto.ProtoJPAKEPayloadSerializer;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.configuration.DataMap;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiConfiguration;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.data.wifi.WifiKeyManagement;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.google.common.reflect.TypeToken;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.spongycastle.asn1.ASN1Encodable;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * One provisioner. {@link #connect()} first, then one trust mode, then {@link #send} commands;
 * {@link #provisionWifi} runs a whole distress session.
 */
public class Provisioner {
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID CLIENT_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String JPAKE_PARTICIPANT_ID = "provisioner";
    private static final long TIMEOUT_MS = 30000;
    /** Where the 3-byte nonce sits in the advertised service data. */
    private static final int NONCE_OFFSET = 10;

    /** Keeps the GATT server the device opens last, for the provisioner to connect to. */
    @Implements(BluetoothManager.class)
    public static class Bluetooth extends ShadowBluetoothManager {
        private static volatile BluetoothGattServer sServer;

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport) {
            return sServer = super.openGattServer(context, callback, transport);
        }

        /** The GATT server the device opened last since {@link #forget()}, or null. */
        public static BluetoothGattServer getLastServer() {
            return sServer;
        }

        public static void forget() {
            sServer = null;
        }
    }

    /** Keeps the device's last advertisement, for the provisioner to read as if it scanned. */
    @Implements(BluetoothLeAdvertiser.class)
    public static class Advertiser extends ShadowBluetoothLeAdvertiser {
        private static volatile AdvertiseData sData;
        @RealObject
        private BluetoothLeAdvertiser mAdvertiser;

        @ForType(BluetoothLeAdvertiser.class)
        interface AdvertiserReflector {
            @Direct
            void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
                                  AdvertiseCallback callback);
        }

        @Implementation
        protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseData scanResponse,
                                        AdvertiseCallback callback) {
            sData = data;
            reflector(AdvertiserReflector.class, mAdvertiser).startAdvertising(settings, data, scanResponse, callback);
        }

        /** The data of the device's last advertisement started since {@link #forget()}, or null. */
        public static AdvertiseData getLastData() {
            return sData;
        }

        public static void forget() {
            sData = null;
        }
    }

    /**
     * Receives what the device notifies on its event characteristic, as a subscribed client would,
     * and tells the device each notification was sent.
     */
    @Implements(BluetoothGattServer.class)
    public static class GattServer extends ShadowBluetoothGattServer {
        private static final List<byte[]> sEventNotifications = new ArrayList<>();

        @Implementation
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            // Only values on the provisioning notification characteristic are kept for the
            // provisioner to take. Values notified on any other characteristic are dropped here,
            // while Android's BluetoothGattServer would send them to the connected client.
            if (BleConstants.PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                synchronized (sEventNotifications) {
                    sEventNotifications.add(value);
                }
            }
            // This stub ignores the confirm flag, so it never waits for an indication to be
            // acknowledged. It calls onNotificationSent at once on the caller's thread and always
            // returns SUCCESS. On Android the status can be an error, and the callback comes
            // later, once the Bluetooth stack has sent the value.
            getGattServerCallback().onNotificationSent(device, BluetoothGatt.GATT_SUCCESS);
            return BluetoothStatusCodes.SUCCESS;
        }

        /** Takes the first event notification received that the test accepts, or null. */
        static byte[] takeEventNotification(Predicate<byte[]> accept) {
            synchronized (sEventNotifications) {
                for (Iterator<byte[]> it = sEventNotifications.iterator(); it.hasNext(); ) {
                    byte[] value = it.next();
                    if (accepts(accept, value)) {
                        it.remove();
                        return value;
                    }
                }
                return null;
            }
        }
    }

    private final Serializer mSerializer = new ProtocolBuffersSerializer();
    private final BluetoothGattServer mServer;
    private final ShadowBluetoothGattServer mShadowServer;
    private final BluetoothDevice mDevice;
    private int mRequestId;
    private byte[] mNonce;
    private EncryptionProvider mEncryption;
    private Map<UUID, Integer> mEventTypes;

    /**
     * @param context the device's context; the device must have opened its GATT server
     */
    public Provisioner(Context context) {
        mServer = Bluetooth.sServer;
        if (mServer == null) {
            throw new IllegalStateException("The device opened no GATT server (are Provisioner's shadows registered?)");
        }
        mShadowServer = shadowOf(mServer);
        mDevice = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(ADDRESS);
    }

    /**
     * Connects, reads the nonce from the device's advertisement and writes the start request;
     * once accepted, subscribes to command responses and event notifications.
     *
     * @return the start response's result: 0 accepted, 1 busy
     */
    public int connect() {
        byte[] advertisement = Advertiser.sData.getServiceData().get(BleConstants.WHISPER_JOIN_PARCEL_UUID);
        mNonce = Arrays.copyOfRange(advertisement, NONCE_OFFSET, NONCE_OFFSET + 3);
        synchronized (GattServer.sEventNotifications) {
            GattServer.sEventNotifications.clear();
        }
        mShadowServer.notifyConnection(mDevice);

        final int requestId = ++mRequestId;
        write(BleConstants.START_PROVISIONING_REQUEST_CHARACTERISTIC_UUID,
                mSerializer.serialize(new StartProvisioningRequest(requestId)));
        byte[] value = await(characteristic(BleConstants.START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID),
                v -> read(v, StartProvisioningResponse.class).getRequestID() == requestId);
        int result = read(value, StartProvisioningResponse.class).getResult();
        if (result == 0) {
            subscribe(BleConstants.PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID);
            subscribe(BleConstants.PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID);
        }
        return result;
    }

    public void disconnect() {
        mShadowServer.notifyDisconnection(mDevice);
    }

    /**
     * Authenticated ECDHE: the setup service signs the nonce, the device's key and this
     * provisioner's key; the device answers with its proof under the new session key.
     *
     * @param deviceKeyDer the device's public key the setup service signs for
     * @return the command status
     */
    public int authenticatedEcdhe(byte[] deviceKeyDer) {
        SecureChannelImpl channel = new SecureChannelImpl();
        byte[] ownKey = channel.getDerEncodedPublicKey();
        byte[] signature = StandInServer.signAsSetupService(
                der(new DEROctetString(mNonce), spki(deviceKeyDer), spki(ownKey)));
        ProvisioningCommandResponse response = trust(ProvisioningCommands.AUTHENTICATED_ECDHE_COMMAND_UUID,
                new AuthenticatedEcdheKeyExchangeRequest(ownKey, signature));
        if (response.getStatus() == 0) {
            AuthenticatedEcdheKeyExchangeResponse exchange =
                    read(response.getData(), AuthenticatedEcdheKeyExchangeResponse.class);
            startSession(channel, ownKey, exchange.getDerEncodedPublicKey(), exchange.getProvisionableSecureMessage());
        }
        return response.getStatus();
    }

    /**
     * Unauthenticated ECDHE, with the setup service's signature over the nonce and this
     * provisioner's key when signed.
     *
     * @return the command status
     */
    public int unauthenticatedEcdhe(boolean signed) {
        SecureChannelImpl channel = new SecureChannelImpl();
        byte[] ownKey = channel.getDerEncodedPublicKey();
        byte[] signature = signed
                ? StandInServer.signAsSetupService(der(new DEROctetString(mNonce), spki(ownKey)))
                : null;
        ProvisioningCommandResponse response = trust(ProvisioningCommands.UNAUTHENTICATED_ECDHE_COMMAND_UUID,
                new UnauthenticatedEcdheKeyExchangeRequest(ownKey, signature));
        if (response.getStatus() == 0) {
            UnauthenticatedEcdheKeyExchangeResponse exchange =
                    read(response.getData(), UnauthenticatedEcdheKeyExchangeResponse.class);
            startSession(channel, ownKey, exchange.getDerPublicKey(), exchange.getProvisionableSecureMessage());
        }
        return response.getStatus();
    }

    /**
     * The three EC J-PAKE rounds with the PIN from the device's barcode.
     *
     * @return the status of the first round the device did not accept, or 0
     */
    public int jpake(String pin) {
        JPAKESessionKeyNegotiatorImpl negotiator = new JPAKESessionKeyNegotiatorImpl(JPAKE_PARTICIPANT_ID, pin);
        Serializer serializer = new ProtoJPAKEPayloadSerializer(negotiator.getParticipant().getGroup());
        ProvisioningCommandResponse response = trust(ProvisioningCommands.JPAKE_ROUND1_COMMAND_UUID,
                serializer.serialize(negotiator.createRound1PayloadToSend()));
        if (response.getStatus() != 0) {
            return response.getStatus();
        }
        negotiator.validateRound1PayloadReceived(
                serializer.deserialize(response.getData(), TypeToken.of(ECJPAKERound1Payload.class)));
        response = trust(ProvisioningCommands.JPAKE_ROUND2_COMMAND_UUID,
                serializer.serialize(negotiator.createRound2PayloadToSend()));
        if (response.getStatus() != 0) {
            return response.getStatus();
        }
        negotiator.validateRound2PayloadReceived(
                serializer.deserialize(response.getData(), TypeToken.of(ECJPAKERound2Payload.class)));
        BigInteger keyMaterial = negotiator.computeCommonKeyMaterial();
        response = trust(ProvisioningCommands.JPAKE_ROUND3_COMMAND_UUID,
                serializer.serialize(negotiator.createRound3PayloadToSend(keyMaterial)));
        if (response.getStatus() != 0) {
            return response.getStatus();
        }
        negotiator.validateRound3PayloadReceived(
                serializer.deserialize(response.getData(), TypeToken.of(ECJPAKERound3Payload.class)), keyMaterial);
        mEncryption = new AesGcmEncryptionProvider(new AesGcmCipher(), negotiator.deriveSessionKey(keyMaterial), mSerializer);
        return 0;
    }

    /**
     * Sends a command: the payload serialized (as is if it is a byte array) and, once a trust mode
     * succeeded, encrypted.
     *
     * @param payload the command's data, or null for none
     * @return the device's response, its data decrypted
     */
    public ProvisioningCommandResponse send(UUID command, Object payload) {
        byte[] data = payload == null ? null
                : payload instanceof byte[] ? (byte[]) payload : mSerializer.serialize(payload);
        try {
            if (mEncryption != null && data != null) {
                data = mEncryption.encrypt(data);
            }
            ProvisioningCommandResponse response = exchange(new ProvisioningCommand(command, data));
            if (mEncryption != null && response.getData() != null && response.getData().length > 0) {
                response = new ProvisioningCommandResponse(response.getIdentifier(), response.getStatus(),
                        mEncryption.decrypt(response.getData()));
            }
            return response;
        } catch (EncryptionFailedException | DecryptionFailedException e) {
            throw new IllegalStateException("Session encryption failed", e);
        }
    }

    /**
     * Waits until the device announces an event of the type, then fetches it.
     *
     * @param eventType one of {@link ProvisionableEvents}
     * @return the serialized event object
     */
    public byte[] awaitEvent(UUID eventType) {
        if (mEventTypes == null) {
            mEventTypes = new HashMap<>();
            JsonElement types = JsonParser.parseString(new String(
                    send(ProvisioningCommands.RETRIEVE_SUPPORTED_EVENTS_UUID, null).getData(), StandardCharsets.UTF_8));
            for (Map.Entry<String, JsonElement> type : types.getAsJsonObject().getAsJsonObject("mEventTypes").entrySet()) {
                mEventTypes.put(UUID.fromString(type.getKey()), type.getValue().getAsInt());
            }
        }
        final int typeKey = mEventTypes.get(eventType);
        byte[] value = await(BleConstants.PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID, () -> GattServer
                .takeEventNotification(v -> read(v, ProvisionableEventNotification.class).getEventTypeKey() == typeKey));
        return send(ProvisioningCommands.RETRIEVE_EVENT_OBJECT_UUID,
                read(value, ProvisionableEventNotification.class).getInstanceKey()).getData();
    }

    /**
     * A distress session end to end: connects, authenticated ECDHE, sends an empty configuration,
     * saves the network, completes and waits for the device's verdict, then disconnects.
     *
     * @return true if the device announced that provisioning is done
     */
    public boolean provisionWifi(byte[] deviceKeyDer, String ssid, String passphrase) {
        if (connect() != 0 || authenticatedEcdhe(deviceKeyDer) != 0) {
            disconnect();
            return false;
        }
        boolean done = send(ProvisioningCommands.SET_CONFIGURATION_UUID, new DataMap()).getStatus() == 0
                && send(ProvisioningCommands.SAVE_CONFIGURED_NETWORK_COMMAND_UUID,
                new WifiConfiguration("\"" + ssid + "\"", WifiKeyManagement.WPA_PSK, passphrase)).getStatus() == 0
                && send(ProvisioningCommands.PROVISIONING_COMPLETE_UUID, null).getStatus() == 0
                && awaitEvent(ProvisionableEvents.PROVISIONING_DONE_SUCESS_EVENT_UUID) != null;
        disconnect();
        return done;
    }

    // ############################################
    // # Trust                                    #
    // ############################################
    private ProvisioningCommandResponse trust(UUID command, Object request) {
        mEncryption = null;
        mEventTypes = null;
        return exchange(new ProvisioningCommand(command,
                request instanceof byte[] ? (byte[]) request : mSerializer.serialize(request)));
    }

    /**
     * Takes the session key from the channel and checks the device's proof: its signature over
     * both ephemeral keys, with its certificate's or public key's key.
     */
    private void startSession(SecureChannelImpl channel, byte[] ownKey, byte[] deviceEphemeralKey,
                              SecureMessage proof) {
        try {
            channel.init(deviceEphemeralKey);
            mEncryption = new AesGcmEncryptionProvider(channel, mSerializer);
            if (proof == null) {
                return;
            }
            ProvisionableDeviceAuthenticationData data = read(
                    new AesGcmCipher().decrypt(channel.getSymmetricKey(), proof), ProvisionableDeviceAuthenticationData.class);
            byte[] material = data.getAuthenticationData().get(0);
            KeyUtils keyUtils = new KeyUtils();
            byte[] deviceKey = new String(material, StandardCharsets.UTF_8).startsWith("-----BEGIN")
                    ? keyUtils.getLeafCertificate(keyUtils.getX509CertificateChainFromPemString(
                            new String(material, StandardCharsets.UTF_8))).getPublicKey().getEncoded()
                    : material;
            if (!new SignatureVerifier().isValidSignature(der(spki(ownKey), spki(deviceEphemeralKey)),
                    deviceKey, data.getSignature())) {
                throw new IllegalStateException("The device's proof does not verify");
            }
        } catch (Exception e) {
            mEncryption = null;
            throw new IllegalStateException("Could not start the secure session", e);
        }
    }

    private static ASN1Encodable spki(byte[] derPublicKey) {
        return SubjectPublicKeyInfo.getInstance(derPublicKey);
    }

    private static byte[] der(ASN1Encodable... elements) {
        try {
            return new DERSequence(elements).getEncoded();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ############################################
    // # GATT                                     #
    // ############################################
    /**
     * Writes the command in packets to the command characteristic, then pulls the response's
     * packets from the command response characteristic, one write each, and a last write that
     * clears it.
     */
    private ProvisioningCommandResponse exchange(ProvisioningCommand command) {
        for (WhisperJoinBlePacket packet : WhisperJoinBlePacket.createPackets(mSerializer.serialize(command))) {
            write(BleConstants.PROVISIONING_COMMAND_CHARACTERISTIC_UUID, mSerializer.serialize(packet));
        }
        BluetoothGattCharacteristic responseCharacteristic =
                characteristic(BleConstants.PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID);
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        WhisperJoinBlePacket packet = null;
        do {
            final WhisperJoinBlePacket previous = packet;
            packet = read(await(responseCharacteristic, v -> {
                WhisperJoinBlePacket p = read(v, WhisperJoinBlePacket.class);
                return previous == null ? p.getChunkIndex() == 0
                        : p.getPacketKey() == previous.getPacketKey() && p.getChunkIndex() == previous.getChunkIndex() + 1;
            }), WhisperJoinBlePacket.class);
            response.write(packet.getPayload(), 0, packet.getPayload().length);
            write(BleConstants.PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID, new byte[]{1});
        } while (packet.hasAdditionalChunks());
        return read(response.toByteArray(), ProvisioningCommandResponse.class);
    }

    private BluetoothGattCharacteristic characteristic(UUID uuid) {
        return mServer.getService(BleConstants.WHISPER_JOIN_UUID).getCharacteristic(uuid);
    }

    private void write(UUID characteristic, byte[] value) {
        mShadowServer.notifyOnCharacteristicWriteRequest(mDevice, ++mRequestId, characteristic(characteristic),
                false, true, 0, value);
    }

    private void subscribe(UUID characteristic) {
        BluetoothGattDescriptor descriptor = characteristic(characteristic).getDescriptor(CLIENT_CONFIGURATION_UUID);
        mShadowServer.getGattServerCallback().onDescriptorWriteRequest(mDevice, ++mRequestId, descriptor,
                false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * Waits for the characteristic to hold an accepted value.
     */
    private byte[] await(BluetoothGattCharacteristic characteristic, Predicate<byte[]> accept) {
        return await(characteristic.getUuid(), () -> {
            byte[] value = characteristic.getValue();
            return accepts(accept, value) ? value : null;
        });
    }

    /**
     * Waits until the source gives a value. The device sets notified values on threads of its own
     * and delivers broadcasts on the main looper, which runs meanwhile when this is the main thread.
     */
    private byte[] await(UUID characteristic, Supplier<byte[]> source) {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            byte[] value = source.get();
            if (value != null) {
                return value;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException("Nothing arrived on " + characteristic);
            }
            if (Looper.getMainLooper().isCurrentThread()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static boolean accepts(Predicate<byte[]> accept, byte[] value) {
        try {
            return value != null && accept.test(value);
        } catch (RuntimeException e) {
            // Not (yet) a value of the expected type.
            return false;
        }
    }

    private <T> T read(byte[] value, Class<T> type) {
        T object = mSerializer.deserialize(value, TypeToken.of(type));
        if (object == null) {
            throw new IllegalArgumentException("Not a " + type.getSimpleName());
        }
        return object;
    }
}
