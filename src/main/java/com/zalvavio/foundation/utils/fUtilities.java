package com.zalvavio.foundation.utils;

public class fUtilities {
}
