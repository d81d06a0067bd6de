package com.b.a.a.request;

/**
 * 请求参数；其类型决定RequestFactory构造的请求种类
 */
public interface RequestSpec {

    /**
     * 构造SimpleRequest的参数
     */
    interface Simple extends RequestSpec {
    }

    /**
     * 构造ExtendedRequest的参数
     */
    interface Extended extends RequestSpec {
    }
}
