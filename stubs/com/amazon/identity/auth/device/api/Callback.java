/*
 * Stand-in for the sign-in service's callback (com.amazon.identity.auth.device.api.Callback; the
 * sign-in service is not served by any registry). The stand-in answers every call through it.
 */
package com.amazon.identity.auth.device.api;

import android.os.Bundle;

public interface Callback {
    void onSuccess(Bundle result);

    void onError(Bundle error);
}
