package com.b.a.a.request;

/**
 * 由RequestSpec.Simple构造的请求
 */
public interface SimpleRequest {
}
