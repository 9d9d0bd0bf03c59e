/*
 * Feign interface for the login endpoint: it posts the LoginDto as JSON and decodes the answer
 * into a LoginResultDto.
 */
package com.sollalia.cbac.cbacapiclient.apipackage;

import com.sollalia.cbac.cbacapiclient.Models.LoginDto;
import com.sollalia.cbac.cbacapiclient.Models.LoginResultDto;

import feign.Headers;
import feign.RequestLine;

public interface AuthApiControllerApi {
    @RequestLine("POST /api/auth/login")
    @Headers("Content-Type: application/json")
    LoginResultDto login(LoginDto loginDto);
}
