/*
 * Stand-in for the injection framework's client API (not served by any registry here): a key and a value.
 */
package com.guicedee.client.utils;

public record Pair<K, V>(K key, V value)
{
	public static <K, V> Pair<K, V> of(K key, V value)
	{
		return new Pair<>(key, value);
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}
}
