/*
 * Exposes the account, token and customer-attribute services, together with one Retrofit client
 * per Region.
 */
package com.amazon.tv.remoteconfig.network;

import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.TokenManagement;

import java.util.Map;

import retrofit2.Retrofit;

/**
 * Gives the account services and one Retrofit client per region, wired by DaggerNetworkComponent.
 */
public interface NetworkComponent {

    MAPAccountManager getAccountManager();

    TokenManagement getTokenManagement();

    CustomerAttributeStore getCustomerAttributeStore();

    /**
     * For a Region absent from the map, Map.get returns null, so callers must check.
     */
    Map<Region, Retrofit> getRetrofit();
}
