package com.zalvavio.foundation.configuration;

public interface fConfigurationListener {
}
