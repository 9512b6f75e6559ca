package com.zalvavio.foundation.utils;

public class fReverseDNSUtility {
}
