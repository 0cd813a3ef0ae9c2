/*
 * Plain holder with getters and setters; both fields stay null until set.
 */
package com.melnoro.taojie.struts;

/**
 * A phone contact: display name and number.
 */
public class ContactInfo {

	private String name;
	private String number;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
