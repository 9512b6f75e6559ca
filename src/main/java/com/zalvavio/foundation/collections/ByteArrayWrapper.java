package com.zalvavio.foundation.collections;

public class ByteArrayWrapper {
}
