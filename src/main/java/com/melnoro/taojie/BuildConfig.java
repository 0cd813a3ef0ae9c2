package com.melnoro.taojie;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
