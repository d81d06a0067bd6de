/*
 * Builds a simple or an extended request from its matching spec plus a boolean flag.
 */
package com.b.a.a.request;

/**
 * 请求工厂
 */
public interface RequestFactory {

    SimpleRequest create(RequestSpec.Simple params, boolean ch);

    ExtendedRequest create(RequestSpec.Extended params, boolean ch);

}
