package com.zalvavio.foundation.utils;

public class fAsciiByteArrayToPrimitiveType {
}
