package com.b.a.a.request;

/**
 * 由RequestSpec.Extended构造的请求
 */
public interface ExtendedRequest {
}
