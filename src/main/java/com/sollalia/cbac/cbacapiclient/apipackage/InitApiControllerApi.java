/*
 * Feign interface that posts an InitDto as JSON to /api/init; with a void return, the reply body
 * is not read.
 */
package com.sollalia.cbac.cbacapiclient.apipackage;

import com.sollalia.cbac.cbacapiclient.Models.InitDto;

import feign.Headers;
import feign.RequestLine;

public interface InitApiControllerApi {
    @RequestLine("POST /api/init")
    @Headers("Content-Type: application/json")
    void initCbac(InitDto initDto);
}
