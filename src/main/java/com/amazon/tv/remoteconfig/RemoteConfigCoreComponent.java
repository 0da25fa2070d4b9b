/*
 * Exposes the factory from which remote config clients are built.
 */
package com.amazon.tv.remoteconfig;

/**
 * Gives the factory of remote config clients, wired by DaggerRemoteConfigCoreComponent.
 */
interface RemoteConfigCoreComponent {

    RemoteConfigClientImpl.Factory getRemoteConfigClientImplFactory();
}
