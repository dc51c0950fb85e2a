/*
 * Mutable holder; the public value starts as the constructor's argument.
 */
package com.cyvotor.igo.javaclient.androidgo;

/**
 * A slot the engine fills in later, e.g. through SysConfig.setResult.
 */
public class Result<T>
{
	public T value;

	public Result(T value)
	{
		this.value=value;
	}
}
