package com.zalvavio.foundation.utils;

public class Base64 {
}
