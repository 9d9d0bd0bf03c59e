/*
 * Holds process-wide caches whose entries expire one hour (3,600,000 ms) after being put; the API
 * filter keys claim lists by "identifier-loginIdentifier".
 */
package com.sollalia.cbac.cbacclient;

import com.sollalia.cbac.cbacapiclient.Models.ClaimContext;

import java.util.List;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class InMemoryHolder {
    public static final PassiveExpiringMap<String,LoginResultCbacDto> UserInfoMap = new PassiveExpiringMap<>(3600000L);
    public static final PassiveExpiringMap<String, List<ClaimContext>> UserClaimsApiMap  = new PassiveExpiringMap<>(3600000L);

}
