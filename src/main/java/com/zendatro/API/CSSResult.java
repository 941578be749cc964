/*
 * Holds a status and a body in final fields; CSSApi fills them with the HTTP code (-1 on failure)
 * and raw or decoded body.
 */
package com.zendatro.API;

/**
 * 接口结果: 状态码与应答内容
 *
 */
public class CSSResult<T, V> {
	private final T status;
	private final V body;

	public CSSResult(T status, V body) {
		this.status = status;
		this.body = body;
	}

	public T getStatus() {
		return status;
	}

	public V getBody() {
		return body;
	}
}
