/*
 * Declares no request, so a Feign client built from it has no calls.
 */
package com.sollalia.cbac.cbacapiclient.apipackage;

public interface RolesApiControllerApi {
}
