// Stand-in for the colour picker's wheel type (obfuscated name kept for its caller).
package com.b.a.c_2;

public enum a
{
	FLOWER
}
