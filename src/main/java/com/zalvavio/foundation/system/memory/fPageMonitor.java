package com.zalvavio.foundation.system.memory;

public class fPageMonitor {
}
