package com.amazon.whisperjoin.common.sharedtypes.reporting;

import java.util.Map;

/**
 * Reports the milestones of one provisioning to the device setup service.
 */
public interface ProvisionableEventReporter {

    /**
     * Reports that the device joined the network described by {@code wifiNetworkInfo}.
     */
    void reportNetworkedSuccess(Map<String, String> wifiNetworkInfo);

    /**
     * Reports that the device registered, with the given registration status.
     */
    void reportRegisteredSuccess(String registrationStatus);

    /**
     * Reports that the provisioning is done.
     */
    void reportDoneSuccess();
}
