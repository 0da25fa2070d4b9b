package com.amazon.whisperjoin.provisionableSDK.ble;

import com.amazon.whisperbridge.ble.BleGattCharacteristic;
import com.amazon.whisperbridge.ble.BleGattService;
import com.amazon.whisperbridge.ble.request.BleReadCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleWriteCharacteristicRequest;
import com.amazon.whisperbridge.ble.request.BleWriteDescriptorRequest;
import com.amazon.whisperjoin.common.sharedtypes.ble.StartProvisioningRequest;
import com.amazon.whisperjoin.common.sharedtypes.ble.StartProvisioningResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.WhisperJoinBlePacket;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommand;
import com.amazon.whisperjoin.common.sharedtypes.ble.commands.ProvisioningCommandResponse;
import com.amazon.whisperjoin.common.sharedtypes.ble.events.ProvisionableEventNotification;
import com.amazon.whisperjoin.common.sharedtypes.exceptions.TrustProviderInitializationFailedException;
import com.amazon.whisperjoin.common.sharedtypes.provisioning.ProvisioningStatus;
import com.amazon.whisperjoin.common.sharedtypes.utility.Serializer;
import com.amazon.whisperjoin.common.sharedtypes.utility.WJLog;
import com.amazon.whisperjoin.provisionableSDK.assistants.ProvisionerSessionManager;
import com.amazon.whisperjoin.provisionableSDK.di.ProvisionableSDKDaggerWrapper;
import com.amazon.whisperjoin.provisionableSDK.exceptions.ProvisioningException;
import com.google.common.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Future;

import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.PROVISIONING_COMMAND_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.PROVISIONING_STATUS_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.START_PROVISIONING_REQUEST_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID;
import static com.amazon.whisperjoin.common.sharedtypes.ble.BleConstants.WHISPER_JOIN_UUID;

/**
 * GATT service under WHISPER_JOIN_UUID. Provisioners write a start request, then commands split
 * into chunks. Responses also go out in chunks, and the provisioner pulls each next chunk by
 * writing to the command response characteristic.
 */
public class BleProvisioningService extends BleGattService {
    private static final String TAG = BleProvisioningService.class.getSimpleName();

    ProvisionerSessionManager mProvisioningManager;

    Serializer mSerializer;

    /**
     * Interface for all Provisioning Command type receivers. Implementers of this interface must
     * register with BleProvisioningService in order to receive commands.
     */
    public interface CommandReceiver {
        /**
         * Called when a command is received and successfully assembled.
         * @param command The command
         * @return The response to send back to the provisioner
         */
        ProvisioningCommandResponse onReceivedCommand(ProvisioningCommand command);
    }

    /**
     * At most one receiver per command UUID; registerCommandReceiver rejects duplicates rather
     * than replacing them.
     */
    protected final Map<UUID, CommandReceiver> mCommandReceivers = new HashMap<>();

    // Incoming command packet queue
    private final Queue<WhisperJoinBlePacket> mIncomingCommandPackets = new LinkedList<>();
    /**
     * Holds the chunks of one response only; setProvisioningResponse replaces the contents, and
     * each provisioner write to the command response characteristic publishes the next chunk.
     */
    private final Queue<WhisperJoinBlePacket> mOutgoingResponsePackets = new LinkedList<>();

    /**
     * Construct an instance of BleProvisioningService
     */
    public BleProvisioningService() {
        super(WHISPER_JOIN_UUID);

        // A failed add is only logged; construction and injection still go ahead.
        if ( !addCharacteristics()) {
            WJLog.e(TAG, "Failed to add characteristics to ProvisioningService.");
        }

        // Injection fills mProvisioningManager and mSerializer; every handler below relies on
        // both.
        ProvisionableSDKDaggerWrapper.getMainComponent().inject(this);
    }

    /**
     * Construct an instance of BleProvisioningService without adding characteristics or
     * injecting dependencies.
     *
     * @param provisioningManager The Provisioning Manager that will handle incoming BLE requests.
     */
    public BleProvisioningService(ProvisionerSessionManager provisioningManager) {
        super(WHISPER_JOIN_UUID);
        // Only the manager is set here; mSerializer stays unset unless assigned by the caller.
        mProvisioningManager = provisioningManager;
    }

    /**
     * Add characteristics to the Provisioning service.
     */
    private boolean addCharacteristics() {
        // &= rather than && so every characteristic is still attempted after an earlier one fails;
        // the result is false if any add failed.
        boolean addSuccess = addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                PROVISIONING_STATUS_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ,
                        BleGattCharacteristic.Properties.NOTIFY)));

        addSuccess &= addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                START_PROVISIONING_REQUEST_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.WRITE)));

        addSuccess &= addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.NOTIFY)));

        addSuccess &= addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                PROVISIONING_COMMAND_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.WRITE)));

        // WRITE is present because a write here is the provisioner's signal to publish the next
        // response chunk.
        addSuccess &= addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.READ,
                        BleGattCharacteristic.Properties.NOTIFY,
                        BleGattCharacteristic.Properties.WRITE)));

        addSuccess &= addBleCharacteristic(BleGattCharacteristic.createCharacteristic(
                PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID,
                EnumSet.of(BleGattCharacteristic.Properties.NOTIFY)));

        return addSuccess;
    }

    /**
     * Register a CommandReceiver. When a command with this UUID is received, the receiver will
     * be notified, allowing it process and act on the value.
     * @param commandUuid The UUID of the command.
     * @param receiver The CommandReceiver
     * @throws IllegalArgumentException if commandUuid is null
     * @throws IllegalArgumentException if a receiver is already registered for commandUuid
     * @throws IllegalArgumentException if receiver is null
     */
    public void registerCommandReceiver(UUID commandUuid, CommandReceiver receiver) {
        // Checks run in this order, so a null receiver for an already registered UUID reports the
        // duplicate rather than the null.
        if (commandUuid == null) {
            throw new IllegalArgumentException("commandUuid cannot be null.");
        } else if (mCommandReceivers.containsKey(commandUuid)) {
            throw new IllegalArgumentException("receiver already registered for commandUuid=" +
                                               commandUuid);
        } else if (receiver == null) {
            throw new IllegalArgumentException("receiver cannot be null.");
        }

        mCommandReceivers.put(commandUuid, receiver);
    }

    /**
     * Unregister a CommandReciever so it will no longer receive notifications when that
     * command type is received.
     * @param commandUuid The UUID of the command.
     * @throws IllegalArgumentException if commandUuid is null
     * @throws IllegalArgumentException if no receiver is registered for commandUuid
     */
    public void unregisterCommandReceiver(UUID commandUuid) {
        if (commandUuid == null) {
            throw new IllegalArgumentException("commandUuid cannot be null.");
        } else if (!mCommandReceivers.containsKey(commandUuid)) {
            throw new IllegalArgumentException("receiver is not registered for commandUuid="
                                               + commandUuid);
        }

        mCommandReceivers.remove(commandUuid);
    }

    // ############################################
    // # BleGattService callbacks                 #
    // ############################################
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCharacteristicReadRequest(BleReadCharacteristicRequest request) {
        UUID characteristicUUID = request.getBleCharacteristic().getUuid();

        // Only the status and command response characteristics are readable; every other read is
        // answered with a failure.
        if (PROVISIONING_STATUS_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            handleReadProvisioningStatus(request);
        } else if (PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            handleReadProvisioningCommandResponse(request);
        } else {
            WJLog.w(TAG, "Read request on unknown characteristic.");
            sendFailureResponse(request);
        }
    }

    /**
     * {@inheritDoc}
     *
     * The Start Provisioning Request, the Provisioning Command, and the Command Response
     * characteristics implement this handler.
     */
    @Override
    protected void onCharacteristicWriteRequest(BleWriteCharacteristicRequest request) {
        UUID characteristicUUID = request.getBleCharacteristic().getUuid();

        if (START_PROVISIONING_REQUEST_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            handleWriteStartProvisioningRequest(request);
        } else if (PROVISIONING_COMMAND_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            handleWriteProvisioningCommandRequest(request);
        } else if (PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID.equals(characteristicUUID)) {
            // Like its reads, only the active provisioner may advance the response queue.
            if (!mProvisioningManager.isActiveProvisioner(request.getBluetoothDevice())) {
                WJLog.e(TAG, "Denying command response write request to non-authorized device!");
                sendFailureResponse(request);
                return;
            }
            // The next chunk, or the cleared value, is published before the write is acked.
            dequeueResponsePacket();

            ackProvisioningCommandRequestResponse(request);
            // The written value is dropped; the write only advances the response queue and is acked.
            WJLog.w(TAG, "Dropping command response characteristic write");
        } else {
            WJLog.w(TAG, "Write request on unknown characteristic.");
            sendFailureResponse(request);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Only the active provisioner may update notifications on the following characteristics:
     * - Provisioning Command Response Characteristic
     * - Provisioning Notification Characteristic
     */
    @Override
    protected void onDescriptorWriteRequest(BleWriteDescriptorRequest request) {
        // Only these two characteristics are guarded. Descriptor writes on the others, such as the
        // start response, pass for any device, which a device needs before it can become the
        // active provisioner.
        UUID characteristicUUID = request.getBleDescriptor().getBluetoothGattDescriptor()
                .getCharacteristic().getUuid();

        if ((PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID.equals(characteristicUUID) ||
             PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID.equals(characteristicUUID)) &&
            !mProvisioningManager.isActiveProvisioner(request.getBluetoothDevice())) {
            WJLog.w(TAG, "Attempt to update notifications on protected characteristics.");
            sendFailureResponse(request);
        } else {
            handleWriteDescriptorRequest(request);
        }
    }

    // ############################################
    // # Notify Provisioner                       #
    // ############################################
    private void updateAndNotifyProvisioner(final UUID characteristicUUID, final byte[] data)
            throws ProvisioningException {
        // Every notification runs on its own new thread.
        Thread updateAndNotifyProvisionerThread = new Thread() {
            @Override
            public void run() {
                // Runs on a new thread, so callers never wait on the Future; a failure or a false
                // result is only logged, never thrown back to the caller.
                Future<Boolean> setCharacteristicDataAndNotifyTask =
                    setCharacteristicDataAndNotify(characteristicUUID, data);
                if (setCharacteristicDataAndNotifyTask != null) {
                    try {
                        // A false result is turned into an exception so it lands in the same log
                        // path as a failed get().
                        if ( ! setCharacteristicDataAndNotifyTask.get()) {
                            throw new ProvisioningException("Ble setCharacteristicDataAndNotify failed to notify...");
                        }
                    } catch (Exception e) {
                        WJLog.e(TAG, "Failed to notify on PROVISIONING_STATE_CHARACTERISTIC_UUID", e);
                    }
                } else {
                    WJLog.e(TAG, "Future Task setCharacteristicDataAndNotify returned null!");
                }
            }
        };
        updateAndNotifyProvisionerThread.start();
    }

    /**
     * Send a provisioning status notification to the provisioner and set the characteristic
     * value to the most recent state.
     * @param status The status to notify the provisioner about. Not Null.
     * @throws ProvisioningException If status is null
     */
    public void onProvisioningStatusChanged(ProvisioningStatus status) throws ProvisioningException {
        // Rejects null before any thread is started or anything is serialized.
        if (status == null) {
            throw new ProvisioningException("status cannot be null.");
        }

        WJLog.i(TAG, "Updating provisioning status to " + status);

        try {
            updateAndNotifyProvisioner(PROVISIONING_STATUS_CHARACTERISTIC_UUID,
                    mSerializer.serialize(status));
        } catch (ProvisioningException e) {
            WJLog.e(TAG, "Failed to notify Provisioner - PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID ", e);
        }
    }

    /**
     * Send an unsolicited notification that the the provisioning information has updated.
     * @param notification The notification. Not Null.
     * @throws IllegalArgumentException If notification is null
     */
    public void onProvisioningUpdated(ProvisionableEventNotification notification) {
        if (notification == null) {
            throw new IllegalArgumentException("notification cannot be null.");
        }

        WJLog.i(TAG, "Sending provisioning notification " + notification);

        try {
            updateAndNotifyProvisioner(PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID,
                    mSerializer.serialize(notification));
        } catch (ProvisioningException e) {
            WJLog.e(TAG, "Failed to notify Provisioner - PROVISIONING_NOTIFICATION_CHARACTERISTIC_UUID ", e);
        }
    }

    // ############################################
    // # Request Handlers                         #
    // ############################################
    /**
     * Read request for the Provisioning Status Characteristic
     * @param request The request
     */
    private void handleReadProvisioningStatus(BleReadCharacteristicRequest request) {
        WJLog.i(TAG, "Handling request to read provisioning status.");

        if (!handleReadCharacteristicRequest(request)) {
            sendFailureResponse(request);
        }
    }

    /**
     * Handles start provisioning requests.
     * @param request The request.
     */
    private void handleWriteStartProvisioningRequest(BleWriteCharacteristicRequest request) {
        WJLog.i(TAG, "Handling request to start provisioning from " + request.getBluetoothDevice() + " [Public MAC]");

        // If the value cannot be deserialized, the write fails and no start response notification
        // is sent.
        StartProvisioningRequest startRequest = mSerializer.deserialize(request.getValue(),
                TypeToken.of(StartProvisioningRequest.class));
        if (startRequest == null) {
            sendFailureResponse(request);
            return;
        }
        // The write is acked, echoing its value, before the state check, so a busy device still
        // acks and then answers through the start response characteristic.
        sendAckResponse(request, request.getValue());

        // Check to see if the provisioning is already in progress or available
        if ( mProvisioningManager.getProvisioningStatus().getProvisioningState() !=
                ProvisioningStatus.State.WAITING_FOR_PROVISIONER) {
            StartProvisioningResponse startProvisioningResponse = new StartProvisioningResponse(
                    startRequest.getRequestID(), (byte) 1);
            setStartProvisioningResponse(startProvisioningResponse);
            return;
        }

        // If we're not busy, try to set up the provisioner session.
        StartProvisioningResponse startProvisioningResponse = new StartProvisioningResponse(
                startRequest.getRequestID(), (byte) 0);
        // Result 0 is notified before onProvisionerConnected runs, so the provisioner receives it
        // even if session setup then fails.
        setStartProvisioningResponse(startProvisioningResponse);

        try {
            mProvisioningManager.onProvisionerConnected(request.getBluetoothDevice());
        } catch (TrustProviderInitializationFailedException e) {
            WJLog.e(TAG, "Failed to initalize TrustProviders for ProvisioningManger", e);
            sendFailureResponse(request);
        } catch (ProvisioningException e) {
            WJLog.e(TAG, "Device handle is null or active provisioner already exist. Error: ", e);
        }
    }

    /**
     * Indicates a response from Provisionable for Start Provisioning Request.
     * @param response the response
     */
    private void setStartProvisioningResponse(final StartProvisioningResponse response) {
        try {
            updateAndNotifyProvisioner(START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID,
                                       mSerializer.serialize(response));
        } catch (ProvisioningException e) {
            WJLog.e(TAG, "Failed to notify Provisioner - START_PROVISIONING_RESPONSE_CHARACTERISTIC_UUID. Error: ", e);
        }
    }

    /**
     * Read request for the Provisioning Command Response Characteristic.
     * @param request The request
     */
    private void handleReadProvisioningCommandResponse(BleReadCharacteristicRequest request) {
        WJLog.i(TAG, "Handling request to read command response.");

        // Command responses are readable only by the active provisioner.
        if (!mProvisioningManager.isActiveProvisioner(request.getBluetoothDevice())) {
            WJLog.e(TAG, "Denying command response read request to non-authorized device!");
            sendFailureResponse(request);
            return;
        }

        if (!handleReadCharacteristicRequest(request)) {
            WJLog.e(TAG, "handle read failed");
            sendFailureResponse(request);
            return;
        }
    }

    /**
     * Removes the top packet (if any) of the outgoing response packet Queue and notifies the
     * provisioner with it on the Provisioning Command Response Characteristic. Clears the
     * characteristic when the queue is empty.
     */
    private void dequeueResponsePacket() {
        WJLog.i(TAG, "Dequeueing command response packet.");

        // With no chunks left, the characteristic value is set to null, marking the end of the
        // response.
        if (mOutgoingResponsePackets.isEmpty()) {
            setCharacteristicData(PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID, null);
            WJLog.i(TAG, "Queue is now empty.");
        } else {
            // remove() cannot throw here because the queue was just checked as non-empty.
            final WhisperJoinBlePacket packet = mOutgoingResponsePackets.remove();

            try {
                updateAndNotifyProvisioner(PROVISIONING_COMMAND_RESPONSE_CHARACTERISTIC_UUID,
                                           mSerializer.serialize(packet));

            } catch (ProvisioningException e) {
                WJLog.e(TAG, "Failed to notify Provisioner on dequeuing response packet. Error: ", e);
            }

            WJLog.i(TAG, "Dequeued chunk " + packet);
        }
    }

    /**
     * Ack a write request to the Provisioning Command Response Characteristic.
     * @param request The write request for this characteristic.
     */
    private void ackProvisioningCommandRequestResponse(BleWriteCharacteristicRequest request) {
        sendAckResponse(request, request.getValue());
    }

    /**
     * Handles Provisioning Command Requests.
     * @param request The request
     */
    private void handleWriteProvisioningCommandRequest(BleWriteCharacteristicRequest request) {
        // Prepared writes are handled by the base service.
        if (request.isPreparedWrite()) {
            // Prepared writes go to the base service and return before any packet parsing; the
            // command is not assembled from them here.
            if (!handlePreparedCharacteristicWrite(request)) {
                WJLog.w(TAG, "could not handle prepared request properly.");
                sendFailureResponse(request);
            }
            return;
        }

        WhisperJoinBlePacket packet = mSerializer.deserialize(request.getValue(),
                                                            TypeToken.of(WhisperJoinBlePacket.class));
        WJLog.i(TAG, "Handling write command packet: " + packet);

        // Since this is not managed by onCharacteristicWriteRequest, the ack type must be
        // handled in this function.
        if (request.isResponseNeeded()) {
            sendAckResponse(request, request.getValue());
        }

        // A device that is not the active provisioner gets code 5, and its packet is never queued.
        if (!mProvisioningManager.isActiveProvisioner(request.getBluetoothDevice())) {
            setProvisioningResponse(new ProvisioningCommandResponse(
                    PROVISIONING_COMMAND_CHARACTERISTIC_UUID,
                    5));
            return;
        }

        // A packet that cannot be read, or does not continue the current sequence, gets code 4
        // and is not queued.
        if (packet == null || !verifyPacket(packet)) {
            setProvisioningResponse(new ProvisioningCommandResponse(
                    PROVISIONING_COMMAND_CHARACTERISTIC_UUID,
                    4));
            return;
        }

        // Only verified packets reach the queue, so it always holds indexes 0..n-1 of a single
        // key.
        mIncomingCommandPackets.add(packet);
        // Intermediate chunks produce no response; only the last chunk triggers assembly and a
        // reply.
        if (packet.hasAdditionalChunks()) {
            // Wait to assemble until the last chunk is sent
            return;
        }

        // Assembly drains the queue, so the next command starts from an empty queue whether or not
        // this one parses.
        ProvisioningCommand command = assembleCommandFromPackets();
        if (command == null) {
            setProvisioningResponse(new ProvisioningCommandResponse(
                    PROVISIONING_COMMAND_CHARACTERISTIC_UUID,
                    3));
            return;
        }

        // Now that we've got the value, process it and create a response
        if ( !mCommandReceivers.containsKey(command.getIdentifier())) {
            setProvisioningResponse(new ProvisioningCommandResponse(
                    PROVISIONING_COMMAND_CHARACTERISTIC_UUID,
                    2));
            return;
        }

        ProvisioningCommandResponse response =
                mCommandReceivers.get(command.getIdentifier()).onReceivedCommand(command);

        setProvisioningResponse(response);
    }

    /**
     * Verify that a packet is part of an ongoing sequence.
     * @param packet The packet
     * @return true if the packet verification succeeded, false otherwise
     */
    private boolean verifyPacket(WhisperJoinBlePacket packet) {
        /*
         * All packets share a single queue.
         *
         * The rules are as follows:
         * 1. If the queue is empty or the current packet's key matches the key of the first
         *    packet in the queue, continue to rule #2. Otherwise, it is invalid.
         * 2. If the packet's index is equal to the size of the queue, it is valid. Otherwise,
         *    it is invalid if it is not the first packet.
         * 3. If the index does not match but is 0, clear the queue and start a new sequence.
         */
        if (mIncomingCommandPackets.isEmpty() ||
            packet.getPacketKey() == mIncomingCommandPackets.peek().getPacketKey()) {
            // Example: the queue holds chunks 0 and 1 of key K, so its size is 2. Chunk 2 of K is
            // accepted. Chunk 1 of K is rejected. Chunk 0 of K discards both and restarts. Any
            // packet with another key is rejected while the queue is non-empty, even at index 0.
            if (packet.getChunkIndex() != mIncomingCommandPackets.size()) {
                WJLog.w(TAG, "Packet verification failed, index mismatch.");
                // Rule #2, invalid packet
                if (packet.getChunkIndex() != 0) {
                    return false;
                }

                // Rule #3, it is a new sequence
                mIncomingCommandPackets.clear();
            }

            // Verification has a side effect: an index-0 restart has already cleared the queue
            // before returning true.
            return true;
        } else {
            WJLog.w(TAG, "Packet verification failed, index mismatch.");
            return false;
        }
    }

    /**
     * Assemble the command packets into a Provisioning Command
     * @return The command
     */
    private ProvisioningCommand assembleCommandFromPackets() {
        try {
            WJLog.i(TAG, "Assembling provisioning command from " + mIncomingCommandPackets.size() + " packets.");

            ByteArrayOutputStream valueOutputStream = new ByteArrayOutputStream();

            while (!mIncomingCommandPackets.isEmpty()) {
                // Payloads are joined in queue order, which verifyPacket keeps equal to chunk
                // index order.
                valueOutputStream.write(mIncomingCommandPackets.remove().getPayload());
            }

            ProvisioningCommand command = mSerializer.deserialize(valueOutputStream.toByteArray(),
                                                                TypeToken.of(ProvisioningCommand.class));

            // Close output streams (noop for ByteArrayOutput stream)
            valueOutputStream.close();

            return command;
        } catch (IOException e) {
            WJLog.e(TAG, "Unexpected IOException in assembleCommandFromPackets();");
            // The caller turns null into response code 3.
            return null;
        }
    }

    /**
     * Set the provisioning response.
     */
    private void setProvisioningResponse(ProvisioningCommandResponse response) {
        WJLog.i(TAG, "Setting response " + response);

        // The serialized response is split into BLE-sized chunks.
        List<WhisperJoinBlePacket> packets =
                WhisperJoinBlePacket.createPackets(mSerializer.serialize(response));

        // Any chunks of an earlier response not yet pulled are discarded; the newest response
        // always wins.
        mOutgoingResponsePackets.clear();
        for (WhisperJoinBlePacket packet : packets) {
            mOutgoingResponsePackets.add(packet);
        }

        // The first chunk is published at once, and each later one after a provisioner write. For
        // 3 chunks: one here, two more on the next two writes, and a fourth write clears the
        // value.
        dequeueResponsePacket();
    }
}
