/*
 * An immutable value that carries one post's name, subject and data. getData and getPayload return
 * the same field, and the name has no getter.
 */
package com.fennevel.ssgen;

/**
 * One post on the EventBus: its channel name, the object it concerns and its data.
 */
public class Notification {

	private final String name;
	private final Object object;
	private final Object data;

	public Notification(String name, Object object, Object data) {
		this.name = name;
		this.object = object;
		this.data = data;
	}

	public Object getObject() {
		return object;
	}

	public Object getData() {
		return data;
	}

	public Object getPayload() {
		return data;
	}

}
