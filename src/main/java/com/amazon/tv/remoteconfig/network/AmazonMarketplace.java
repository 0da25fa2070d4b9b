/*
 * Lists marketplaces, each pairing a PFM id string with the Region it belongs to, and indexes them
 * by that id in a read-only map built once when the enum class loads. getRegion looks an id up in
 * that map and falls back to NA for anything unlisted.
 */
package com.amazon.tv.remoteconfig.network;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NonNull;

public enum AmazonMarketplace {
    // NA
    US("ATVPDKIKX0DER", Region.NA),
    CA("A2EUQ1WTGCTBG2", Region.NA),
    MX("A1AM78C64UM0Y8", Region.NA),
    BR("A2Q3Y263D00KWC", Region.NA),
    // EU
    UK("A1F83G8C2ARO7P", Region.EU),
    DE("A1PA6795UKMFR9", Region.EU),
    IN("A21TJRUUN4KGV", Region.EU),
    FR("A13V1IB3VIYZZH", Region.EU),
    IT("APJ6JRA9NG5V4", Region.EU),
    ES("A1RKKUPIHCS9HS", Region.EU),
    // FE
    JA("A1VC38T7YXB528", Region.FE),
    AU("A39IBJ37TRP1C6", Region.FE);

    private static final Map<String, AmazonMarketplace> MARKETPLACES;
    static {
        final Map<String, AmazonMarketplace> mapBuilder = new HashMap<>();
        for (AmazonMarketplace marketplace : values()) {
            // A repeated id would let the later constant overwrite the earlier one; the listed ids
            // all differ.
            mapBuilder.put(marketplace.getPfm(), marketplace);
        }
        MARKETPLACES = Collections.unmodifiableMap(mapBuilder);
    }

    @Getter
    private final String pfm;
    @Getter
    private final Region region;

    AmazonMarketplace(String pfm, Region region) {
        this.pfm = pfm;
        this.region = region;
    }

    /**
     * A null id is rejected by the lombok check with a NullPointerException before the lookup; an
     * id absent from the map yields NA.
     */
    static Region getRegion(@NonNull String pfm) {
        final AmazonMarketplace marketplace = MARKETPLACES.get(pfm);
        return (marketplace != null) ? marketplace.getRegion() : Region.NA;
    }
}
