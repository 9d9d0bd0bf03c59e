/*
 * Feign interface that fetches a user's claim contexts: the identifier is expanded into the path,
 * and the JSON reply is decoded into a ClaimContextList.
 */
package com.sollalia.cbac.cbacapiclient.apipackage;

import com.sollalia.cbac.cbacapiclient.Models.ClaimContextList;

import feign.Param;
import feign.RequestLine;

public interface UsersApiControllerApi {
    @RequestLine("GET /api/users/{identifier}/claimcontexts")
    ClaimContextList geUsersClaimContexts(@Param("identifier") String identifier);
}
