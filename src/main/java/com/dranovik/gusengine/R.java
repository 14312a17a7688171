package com.dranovik.gusengine;

public final class R
{
	private R() { }
}
